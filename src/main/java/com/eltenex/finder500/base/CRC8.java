package com.eltenex.finder500.base;

/**
 * Table-driven 8 bit Dallas/Maxim CRC.
 */
public class CRC8 {
    /**
     * Entry i is the CRC of the single byte i starting from 0. Entries are stored as signed bytes,
     * so every read masks with 0xff.
     */
    private static byte[] dscrc_table = new byte[256];

    static {
        int i, j;
        int crc;

        for (i = 0; i < 256; ++i) {
            crc = 0;
            int temp = i;
            for (j = 0; j < 8; ++j) {
                // Bits are fed LSB first. (crc ^ 0x18) >> 1 followed by | 0x80 equals (crc >> 1) ^
                // 0x8C, the reflected form of polynomial 0x31.
                if (((temp ^ crc) & 0x01) == 0x01) {
                    crc = (crc ^ 0x18) >> 1;
                    crc = 0x80 | crc;
                } else {
                    crc >>= 1;
                }
                temp >>= 1;
            }
            dscrc_table[i] = (byte) crc;
        }
    }

    private CRC8() {
    }

    /**
     * Get byte to get CRC for.
     *
     * @return int computed CRC for b
     */
    public static int compute(int b) {
        // Only the low 8 bits of b are used. This is the CRC of one byte from an initial value of
        // 0.
        return (dscrc_table[(b) & 0xff] & 0xff);
    }

    /**
     * Get byte to get CRC for.
     *
     * @return int computed CRC for b
     */
    public static int compute(int b1, int b2) {
        // One update step: extends the CRC b1 by the byte b2. Swapping the arguments gives the
        // same result.
        return (dscrc_table[(b1 ^ b2) & 0xff] & 0xff);
    }

    /**
     * Computes a CRC for a byte array.
     *
     * @param b byte[] Bytes to get CRC for.
     * @return int computed CRC for b
     */
    public static int compute(byte b[]) {
        return compute(b, 0, b.length);
    }

    /**
     * Computes a CRC for a byte array.
     *
     * @param b     byte[] Bytes to get CRC for.
     * @param start int offset within
     *              <code>bytes</code> to start processing>
     * @param len   int number of bytes to process.
     * @return int computed CRC, streamed starting at <code>start</code> index
     * and len bytes long
     */
    public static int compute(byte b[], int start, int len) {
        return compute(b, start, len, 0);
    }

    /**
     * Computes a CRC for a byte array.
     *
     * @param b     byte[] Bytes to get CRC for.
     * @param start int offset within
     *              <code>bytes</code> to start processing>
     * @param len   int number of bytes to process.
     * @param crc   initial CRC value
     * @return int computed CRC, streamed starting at <code>start</code> index
     * and len bytes long
     */
    public static int compute(byte b[], int start, int len, int crc) {
        // start + len must stay inside b or an index exception is thrown. len 0 returns crc & 0xff
        // unchanged.
        for (int i = 0; i < len; i++) {
            int v_index = (crc ^ b[i + start]) & 0xff;
            // Because the register is exactly one byte wide, a table lookup is the whole update
            // and no shift is needed. A sign-extended entry is harmless because the next index is
            // masked.
            crc = dscrc_table[v_index];
        }
        return crc & 0xff;
    }

    /**
     * Computes a CRC for a byte array.
     *
     * @param b   byte[] Bytes to get CRC for.
     * @param crc initial CRC value
     * @return int computed CRC, streamed starting at 0
     * and len bytes long
     */
    public static int compute(byte b[], int crc) {
        // Pass a previous result as crc to continue a CRC across several arrays.
        return compute(b, 0, b.length, crc);
    }

}
