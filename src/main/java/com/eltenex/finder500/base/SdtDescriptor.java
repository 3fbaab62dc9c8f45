/*
 * Parses a service descriptor made of a type code, a length-prefixed provider name, a
 * length-prefixed service name, two SID bytes and a byte whose low bit marks a paid service. Each
 * field is read in its own try block with a running index. A short or malformed array therefore
 * leaves earlier fields set and replaces the failing one with placeholder text. Names pass through
 * decode_A2_string, which picks a character set from a leading selector byte. toString and
 * toShortString build display labels from the non-empty fields.
 */
package com.eltenex.finder500.base;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Arrays;
import java.util.Locale;

public class SdtDescriptor {
    public static final String TAG = "SdtDescriptor";
    private String service_name;
    private String service_provider_name;
    private String service_type;
    private String SID;
    private Boolean paided;

    public SdtDescriptor() {
        service_name = "";
        service_provider_name = "";
        service_type = "";
        SID = "";
        paided = false;
    }

    public SdtDescriptor(byte[] value) {

        // Type codes map to labels: 6 falls through to Mosaic, 25 to HDTV, and any unlisted code
        // becomes Data.
        switch (value[0]) {
            case 1:
                setService_type("TV");
                break;
            case 2:
            case 7:
            case 10:
                setService_type("Radio");
                break;
            case 3:
                setService_type("Teletext");
                break;
            case 4:
            case 5:
                setService_type("NVOD");
                break;
            case 6:

            case 11:
                setService_type("Mosaic");
                break;
            case 25:

            case 17:
                setService_type("HDTV");
                break;
            case 22:
                setService_type("SDTV");
                break;
            default:
                setService_type("Data");
        }
        String service_name = "";
        String service_provider_name = "";
        try {
            // value[1] is a signed byte, so a length of 0x80 or more is negative and leaves the
            // provider name empty. Arrays.copyOfRange pads with zero bytes when the range runs
            // past the end of the array.
            int cnt = value[1];
            if (cnt > 0) {
                service_provider_name = decode_A2_string(Arrays.copyOfRange(value, 2, 2 + cnt));
            }
        } catch (RuntimeException e) {
            // Any runtime failure, including one thrown inside decode_A2_string, is replaced by
            // placeholder text, and finally stores whichever name resulted.
            service_provider_name = "provider name error";
            ThrowableExtension.printStackTrace(e);
        } finally {
            setService_provider_name(service_provider_name);
        }

        // idx points at the service-name length byte, so a provider length of 3 gives idx 5.
        int idx = 2 + value[1];
        // if the service name length can't be read, the provider name length is used to skip on
        int len = value[1];
        try {
            len = value[idx];
            if (len > 0) {
                service_name = decode_A2_string(Arrays.copyOfRange(value, idx + 1, idx + len + 1));
            }
        } catch (RuntimeException e) {
            service_name = "service name error";
            ThrowableExtension.printStackTrace(e);
        } finally {
            setService_name(service_name);
        }

        // Continuing the example, a service-name length of 4 gives idx 5 + 4 + 1 = 10. SID is then
        // value[10..11] and the paid flag byte is value[12].
        idx = idx + len + 1;
        try {
            // The two bytes become four hex digits, e.g. 0x12 0x34 gives "1234"; if the array ends
            // first, SID becomes "??".
            SID = String.format("%02X", value[idx]) + String.format("%02X", value[idx + 1]);
        } catch (RuntimeException e) {
            SID = "??";
            ThrowableExtension.printStackTrace(e);
        }

        idx += 2; // SID len

        try {
            // Only bit 0 of the byte after SID marks the service as paid, and a missing byte
            // leaves it false.
            paided = (value[idx] & 0x01) == 0x01;
        } catch (Exception e) {
            paided = false;
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * A first byte below 0x20 selects the character table and is not decoded as text; otherwise
     * each byte becomes the char of its unsigned value, as in ISO-8859-1. An empty array gives "".
     */
    String decode_A2_string(byte[] value) {
        StringBuilder result = new StringBuilder();
        if (value.length == 0) return result.toString();
        // A.2 Selection of character table
        if ((value[0] & 0xFF) < 0x20) {
            int begin = 1;
            String charset = "ISO-8859-15";
            // Selector codes without a case, such as 0x08, keep ISO-8859-15 and skip one byte.
            switch (value[0]) {
                case 0x01:
                    charset = "ISO-8859-5";
                    begin = 1;
                    break;
                case 0x02:
                    charset = "ISO-8859-6";
                    begin = 1;

                    break;
                case 0x03:
                    charset = "ISO-8859-7";
                    begin = 1;

                    break;
                case 0x04:
                    charset = "ISO-8859-8";
                    begin = 1;

                    break;
                case 0x05:
                    charset = "ISO-8859-9";
                    begin = 1;

                    break;
                case 0x06:
                case 0x07:
                    charset = "ISO-8859-11";
                    begin = 1;
                    break;
                case 0x09:
                    charset = "ISO-8859-13";
                    begin = 1;
                    break;
                case 0x10:
                    // The 0x10 form carries the table in the next two bytes: 0x00 followed by n in
                    // 1-9 selects ISO-8859-n and text starts at offset 3. Any other pair falls
                    // back to ISO-8859-15 from offset 1. A one-byte array throws
                    // ArrayIndexOutOfBoundsException here, which the constructor catches.
                    if (value[1] == 0x00) {
                        if (value[2] > 0 && value[2] < 10) {
                            charset = String.format(Locale.US, "ISO-8859-%d", value[2]);
                            begin = 3;
                        }
                    }
                    break;
                case 0x15:
                    charset = "UTF-8";
                    begin = 1;
                    break;
                default:
            }
            // Charset.forName throws UnsupportedCharsetException when the platform lacks the named
            // charset, and the constructor's catch turns that into placeholder text.
            Charset cs = Charset.forName(charset);
            CharsetDecoder decoder = cs.newDecoder();

            // Wrapping from begin skips the selector bytes, so a lone selector byte yields an
            // empty buffer and an empty string.
            ByteBuffer bb = ByteBuffer.wrap(value, begin, value.length - begin);

            try {
                // A new decoder reports malformed or unmappable input, so such bytes throw
                // CharacterCodingException. The result then stays empty rather than partly
                // decoded.
                result = new StringBuilder(decoder.decode(bb).toString());
            } catch (CharacterCodingException e) {
                ThrowableExtension.printStackTrace(e);
            }
        } else {
            for (byte v : value) result.append((char) (v & 0xFF));
        }

        return result.toString();
    }

    public String getService_type() {
        return service_type;
    }

    public void setService_type(String service_type) {
        this.service_type = service_type;
    }

    public String getService_provider_name() {
        return service_provider_name;
    }

    public void setService_provider_name(String service_provider_name) {
        this.service_provider_name = service_provider_name;
    }

    public String getService_name() {
        return service_name;
    }

    public void setService_name(String service_name) {
        this.service_name = service_name;
    }

    public String getSID() {
        return SID;
    }

    public Boolean getPaided() {
        return paided;
    }

    @Override
    public String toString() {
        // A paid service is marked both before and after, e.g. "$ [1234][TV][Prov] Name [$]".
        String result = "";
        if (getPaided()) result += "$ ";
        if (!SID.isEmpty()) result += "[" + getSID() + "]";
        if (!service_type.isEmpty()) result += "[" + getService_type() + "]";
        if (!service_provider_name.isEmpty())
            result += "[" + getService_provider_name() + "] ";
        if (!service_name.isEmpty()) result += getService_name();
        if (getPaided()) result += " [$]";
        return result;
    }

    public String toShortString() {
        String result = "";
        // Unlike toString, the type is unbracketed, and SID and the leading $ are left out.
        if (!service_type.isEmpty()) result = getService_type() + " ";
        if (!service_provider_name.isEmpty())
            result += "[" + getService_provider_name() + "] ";
        if (!service_name.isEmpty()) result += getService_name();
        if (getPaided()) result += " [$]";
        return result;
    }
}
