package com.eltenex.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.eltenex.finder500.base.CRC8;
import com.eltenex.finder500.helpers.PreferenceHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the signal meter (a device): a plain stand-in, no real meter behind it, written from
 * the app's own protocol code (BluetoothService, DrhdDevice, HardwareInfo, SpectrumInfo, SignalInfo,
 * SdsDescriptor, SdtDescriptor, Constellation, CRC8). {@link #pair()} shows it to the app as a
 * bonded device; the app's insecure RFCOMM socket (via {@link ShadowMeterDevice}, register it with
 * {@code @Config(shadows = Meter.ShadowMeterDevice.class)}) is a ShadowBluetoothSocket whose two
 * pipes one thread serves: it reads the app's 0x3D commands, keeps the state they set and answers
 * with 104-byte frames computed from that state and from the carriers at its input.
 */
public class Meter {
    public static final String ADDRESS = "00:1B:35:00:05:00";
    public static final String NAME = "Meter stand-in";
    private static final byte SOH = 1, EOT = 4, ACK = 6, NAK = 0x15;
    /** Span codes as DrhdDevice.spanCode builds them: wide (and non-RDA) spans, narrow RDA spans. */
    private static final int[] WIDE = {2000, 1600, 1200, 800, 700, 600, 300, 100};
    private static final int[] NARROW = {54, 54, 28, 16, 8, 8, 8, 8};
    /** Terrestrial bandwidth codes 0..4 in MHz (1.7 MHz is not modelled). */
    private static final int[] BW = {8, 7, 6, 5, 0, 0, 0, 0};
    /** SignalInfo's counts -> dBuV table, read backwards for the satellite power field. */
    private static final double[] REG = {0, 406, 460, 540, 652, 774, 877, 1062, 1248, 1450, 1726, 1919,
            2070, 2348, 2458, 2827, 3181, 3724, 3998, 4032, 4064};
    private static final double[] PWR = {130, 114.75, 112.75, 109.75, 105.75, 101.75, 96.75, 91.75,
            86.75, 81.75, 76.75, 71.75, 66.75, 61.75, 56.75, 51.75, 46.75, 41.75, 36.75, 36, 35};
    static volatile Meter current;

    /**
     * A signal at the meter's input. All carriers use FEC 3/4; DVB-S2 ones are 8PSK, the others QPSK.
     * The minimum C/N for error-free reception follows the app's tables for that FEC.
     */
    public static class Carrier {
        public final boolean sat;
        /** MHz the meter tunes: the IF for a satellite carrier, the channel for a terrestrial one. */
        public final int freq;
        /** Symbol rate in kS/s (satellite) or bandwidth in MHz (terrestrial). */
        public final int rate;
        public float level;
        public boolean gen2;
        /** Downlink MHz for the satellite delivery descriptor. */
        public int downlink;
        /** Orbital position in 0.1 degree, east positive, west negative. */
        public int position;
        public boolean vertical = true;
        /** DiSEqC port (1..16) behind which the carrier sits; 0 = not behind a switch. */
        public int port;
        public final String network;
        public final String[] services;

        private Carrier(boolean sat, int freq, int rate, float level, String network, String[] services) {
            this.sat = sat;
            this.freq = freq;
            this.downlink = freq;
            this.rate = rate;
            this.level = level;
            this.network = network;
            this.services = services;
        }

        public static Carrier sat(int ifMhz, int srKs, float level, int position, String network, String... services) {
            Carrier c = new Carrier(true, ifMhz, srKs, level, network, services);
            c.position = position;
            return c;
        }

        public static Carrier ter(int mhz, int bwMhz, float level, String network, String... services) {
            return new Carrier(false, mhz, bwMhz, level, network, services);
        }

        float width() {
            return sat ? rate * 1.35f / 1000 : rate;
        }

        float need() {
            return sat ? (gen2 ? 7.9f : 5.5f) : (gen2 ? 4.1f : 5.9f);
        }
    }

    // What the meter is: hardware info it reports.
    public volatile int hardVersion = 0x81;
    public volatile int softVersion = 100;
    public volatile int batteryMv = 8000;
    public volatile float psuV = 12f;
    /** Current drawn from the LNB output while it is powered. */
    public volatile int lnbMa = 0;
    /** More current a test jig draws from the powered LNB output behind each DiSEqC port (1..16). */
    public final int[] portMa = new int[17];
    /** Noise floor at the input, dBuV; C/N = carrier level - noise. */
    public volatile float noise = 45f;
    public final byte[] id = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0};
    public final List<Carrier> carriers = new CopyOnWriteArrayList<>();

    // State the app's commands set.
    public volatile int mode = -1, power, freq, rate, bw, span, spanStart, ref, port = 1;
    public volatile boolean gen2;
    public volatile byte[] diseqc;
    /** Frames go out with a wrong checksum while set. */
    public volatile boolean badSums;
    /** MHz added to the frequency satellite info frames echo, as a meter not yet retuned would report. */
    public volatile int echoShift;
    /** Each frame goes out in two halves a moment apart, as a serial link may deliver it. */
    public volatile boolean splitFrames;

    /** Firmware image received by XModem, and blocks that failed their checks. */
    public volatile byte[] firmware;
    public volatile int blockErrors;
    /** Coming XModem blocks that arrive damaged by the line: each is answered with NAK. */
    public volatile int noisyBlocks;

    private final Random random = new Random(1);
    private int sdt;
    private volatile boolean running;
    private volatile BluetoothSocket socket;
    private PipedInputStream in;
    private PipedOutputStream out;

    /** Enables the adapter and bonds the meter to it. */
    public static Meter pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        return current = new Meter();
    }

    /** Stores the meter's address for auto-connect, as a run before this one left it. */
    public Meter remember() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceHelper preferences = PreferenceHelper.getInstance();
        preferences.setVersionHash(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        preferences.setMacAddress(ADDRESS);
        return this;
    }

    public Meter with(Carrier carrier) {
        carriers.add(carrier);
        return this;
    }

    /**
     * The link breaks: the meter stops, its pipe ends close, so the app's reads and writes fail; the
     * main looper is idled a little so the app's last messages land in this test.
     */
    public void drop() throws Exception {
        running = false;
        if (in != null) in.close();
        if (out != null) out.close();
        await(() -> false, 200);
    }

    /** Idles the main looper while the app's threads run, until the condition holds or time is up. */
    public static boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
        }
    }

    /** Hands the app a socket wired to the meter, or one that fails to connect for other addresses. */
    @Implements(BluetoothDevice.class)
    public static class ShadowMeterDevice extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            Meter meter = current;
            if (meter != null && ADDRESS.equals(device.getAddress())) meter.attach(socket);
            else shadowOf(socket).setConnectException(new IOException("no answer"));
            return socket;
        }
    }

    private void attach(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        this.socket = socket;
        in = shadow.getOutputStreamSink();
        out = shadow.getInputStreamFeeder();
        running = true;
        Thread thread = new Thread(() -> serve(socket), "meter");
        thread.setDaemon(true);
        thread.start();
    }

    private boolean linked(BluetoothSocket socket) {
        return running && this.socket == socket && socket.isConnected();
    }

    private void serve(BluetoothSocket socket) {
        try {
            for (int i = 0; i < 500 && !socket.isConnected(); i++) Thread.sleep(10);
            send(hardwareFrame());
            byte[] cmd = new byte[16];
            int len = 0;
            long quiet = System.currentTimeMillis();
            while (linked(socket)) {
                if (in.available() == 0) {
                    Thread.sleep(10);
                    if (System.currentTimeMillis() - quiet > 1000) {
                        send(hardwareFrame());
                        quiet = System.currentTimeMillis();
                    }
                    continue;
                }
                quiet = System.currentTimeMillis();
                byte b = (byte) in.read();
                if (len == 0 && b != 0x3D) continue;
                cmd[len++] = b;
                while (len > 1) {
                    int need = length(cmd[1]), skip = need;
                    if (need > len) break;
                    if (need < 0 || CRC8.compute(cmd, 0, need - 1) != (cmd[need - 1] & 0xFF)) {
                        for (skip = 1; skip < len && cmd[skip] != 0x3D; skip++) ;
                    } else if (handle(Arrays.copyOf(cmd, need))) {
                        return;
                    }
                    System.arraycopy(cmd, skip, cmd, 0, len -= skip);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The link is gone.
        }
    }

    /** Command length from byte 1's mode nibble (DrhdDevice.PacketRunnable, DiseqcBaseHelper). */
    private static int length(byte b1) {
        int n = (b1 & 0x0F) >> 1;
        switch ((b1 & 0xF0) >> 4) {
            case 0: return 8;
            case 3: return 4;
            case 5: return n + 2 + (n % 2 == 0 ? 2 : 1);
            case 1: case 4: case 6: case 7: case 8: case 9: return 6;
            default: return -1;
        }
    }

    /** Applies one command and answers it; true once a firmware upload has ended the session. */
    private boolean handle(byte[] c) throws IOException, InterruptedException {
        int m = (c[1] & 0xF0) >> 4;
        mode = m;
        switch (m) {
            case 0:
                power = (c[2] & 0xE0) >> 5;
                gen2 = (c[2] & 0x10) != 0;
                freq = u16(c, 3);
                rate = u16(c, 5);
                satellite(true);
                break;
            case 1:
                power = (c[2] & 0x60) >> 5;
                gen2 = (c[2] & 0x10) != 0;
                bw = BW[(c[1] & 3) | ((c[2] & 0x80) >> 5)];
                freq = u16(c, 3);
                terrestrial();
                break;
            case 3:
                if (c[2] == 2) {
                    upload();
                    return true;
                }
                break;
            case 4:
                power = (c[2] & 0xE0) >> 5;
                freq = u16(c, 3);
                satellite(false);
                break;
            case 5:
                diseqc = Arrays.copyOfRange(c, 2, 2 + ((c[1] & 0x0F) >> 1));
                if (diseqc.length > 3) port = diseqc[2] == 0x38 ? ((diseqc[3] & 0x0C) >> 2) + 1 : (diseqc[3] & 0x0F) + 1;
                break;
            default:
                spectrum(c, m);
        }
        send(hardwareFrame());
        return false;
    }

    private byte[] hardwareFrame() {
        byte[] f = frame(0x0D);
        float lnbV = power >= 4 ? 19f : power >= 2 ? 14f : power == 1 ? 5f : 0f;
        put16(f, 2, Math.round(batteryMv * 1024 / 11673.6f));
        put16(f, 4, lnbV == 0 ? 0 : Math.round((lnbV * 10 + 3.3f) * 1024 / 206.848f));
        put16(f, 6, Math.round(psuV * 10 * 1024 / 206.848f));
        put16(f, 8, lnbV == 0 ? 0 : (int) Math.ceil((lnbMa + portMa[port]) * 13 * 1024 * 0.05 / (40.96 * 20)));
        f[10] = (byte) (psuV > 9 && batteryMv < 8400 ? 1 : 0);
        f[11] = (byte) hardVersion;
        put16(f, 12, softVersion);
        System.arraycopy(id, 0, f, 14, 8);
        return f;
    }

    private void spectrum(byte[] c, int m) throws IOException {
        power = (c[2] & 0xE0) >> 5;
        int code = (c[3] & 0xE0) >> 5;
        if (m == 7 || m == 9) {
            ref = ((c[1] & 3) << 5) | (c[2] & 0x1F);
        } else {
            ref = 110 - 5 * (c[2] & 0x1F);
            code |= (c[1] & 3) << 3;
        }
        int k = m >= 8 ? (code - 3) & 7 : code & 7;
        span = m == 6 && code >= 8 ? NARROW[k] : WIDE[k];
        int f0 = ((c[3] & 0x1F) << 8) | (c[4] & 0xFF);
        spanStart = span > 100 ? f0 : f0 - span / 2;
        for (int s = 0; s < 3; s++) {
            byte[] f = frame(0x80 + s);
            for (int i = 0; i < 100; i++) {
                float level = levelAt(spanStart + span * (s * 100 + i) / 300f, span / 600f);
                f[2 + i] = (byte) Math.max(0, Math.min(254, Math.round((level - ref + 50) * 254 / 50)));
            }
            send(f);
        }
    }

    private boolean seen(Carrier c) {
        return c.port == 0 || c.port == port;
    }

    private float levelAt(float f, float halfBin) {
        float level = noise;
        for (Carrier c : carriers)
            if (seen(c) && Math.abs(f - c.freq) <= Math.max(c.width() / 2, halfBin)) level = Math.max(level, c.level);
        return level;
    }

    /** Info frame 0x05/0x06, plus measures 0x07/0x08 in mode 0; mode 4 (sat-id) finds the carrier itself. */
    private void satellite(boolean measures) throws IOException {
        Carrier c = null;
        for (Carrier k : carriers) {
            float d = Math.abs(k.freq - freq);
            if (k.sat && seen(k) && (measures ? d * 8000 < k.rate && Math.abs(k.rate - rate) * 20 <= k.rate : d < k.width() / 2)) c = k;
        }
        boolean lock = c != null, s2 = lock ? c.gen2 : gen2;
        float cn = lock ? c.level - noise : 0;
        byte[] f = frame(s2 ? 6 : 5);
        snrS(f, s2, lock, cn);
        int offset = lock ? Math.round((c.freq - freq) * 65536 / 96f) : 0;
        int sr = lock ? (int) Math.ceil(c.rate * 65536 / 96000.0) : 0;
        f[7] = (byte) offset;
        f[8] = (byte) (offset >> 8);
        put16(f, 9, (freq + echoShift) | (lock ? 0x8000 : 0));
        f[11] = (byte) sr;
        f[12] = (byte) (sr >> 8);
        f[13] = (byte) (lock ? 1 : 0);
        if (lock) descriptors(f, 14, c);
        send(f);
        if (!measures) return;
        byte[] g = frame(s2 ? 8 : 7);
        snrS(g, s2, lock, cn);
        put16(g, 5, counts(lock ? c.level : levelAt(freq, 0)));
        int errors = errors(lock, cn, lock ? c.need() : 0);
        if (s2) {
            g[7] = 0x46;
            int frames = lock ? (int) (c.rate * 1000L * 9 / 4 / 48408) : 0;
            g[8] = (byte) (frames >> 16);
            put16(g, 9, frames);
            put16(g, 11, errors);
            put16(g, 13, errors / 100);
        } else {
            g[3] = 0x20;
            g[7] = 0x40;
            put16(g, 10, errors / 100);
        }
        g[21] = (byte) (lock ? 1 : 0);
        constellation(g, s2 ? 8 : 4, lock, cn);
        send(g);
    }

    /** Info frame 0x04 (T2) or 0x0B (T) and measures 0x03 or 0x0A. */
    private void terrestrial() throws IOException {
        Carrier c = null;
        for (Carrier k : carriers) if (!k.sat && seen(k) && k.freq == freq && k.rate == bw) c = k;
        boolean lock = c != null, t2 = lock ? c.gen2 : gen2;
        float cn = lock ? c.level - noise : 0;
        int snr = lock ? (int) Math.max(1, Math.min(0xFFFF, Math.round(65536 / Math.pow(10, (cn - 2) / 10)))) : 0xFFFF;
        byte[] f = frame(t2 ? 4 : 0x0B);
        put16(f, 2, snr);
        put16(f, t2 ? 10 : 11, freq);
        if (!t2) f[5] = 2 << 3;
        f[13] = (byte) (lock ? 1 : 0);
        if (lock) descriptors(f, 14, c);
        send(f);
        byte[] g = frame(t2 ? 3 : 0x0A);
        put16(g, 2, snr);
        int agc = Math.round(((lock ? c.level : levelAt(freq, 0)) + 12.7272f) / 0.14545f) << 6;
        int errors = errors(lock, cn, lock ? c.need() : 0);
        if (t2) {
            put16(g, 5, agc);
            put16(g, 8, errors);
            g[10] = 3;
            g[12] = 3 << 2;
        } else {
            put16(g, 4, agc);
            put16(g, 7, errors);
            put16(g, 9, 1000);
        }
        g[21] = (byte) (lock ? 1 : 0);
        constellation(g, 4, lock, cn);
        send(g);
    }

    private static void snrS(byte[] f, boolean s2, boolean lock, float cn) {
        if (!lock) return;
        if (s2) {
            int n = (int) Math.max(1, Math.min(16383, Math.round(8192 / Math.pow(10, cn / 10))));
            f[2] = 64;
            f[3] = (byte) ((n == 1024 ? 1025 : n) >> 6);
            f[4] = (byte) ((n == 1024 ? 1025 : n) & 0x3F);
        } else {
            f[2] = (byte) Math.min(255, Math.round(8 * Math.pow(10, cn / 10)));
        }
    }

    private static int errors(boolean lock, float cn, float need) {
        return !lock || cn < need ? (int) Math.min(0xFFFF, Math.pow(10, 2 + need - cn)) : 0;
    }

    private static int counts(float level) {
        for (int i = 1; i < REG.length; i++)
            if (level >= PWR[i]) {
                int c = (int) Math.round(REG[i - 1] + (PWR[i - 1] - level) * (REG[i] - REG[i - 1]) / (PWR[i - 1] - PWR[i]));
                return (c >> 5) << 8 | (c & 0x1F);
            }
        return (4064 >> 5) << 8;
    }

    /** 40 I/Q pairs around the ideal points (QPSK or 8PSK), spread by the C/N; noise when unlocked. */
    private void constellation(byte[] f, int points, boolean lock, float cn) {
        double sigma = lock ? Math.sqrt(1600 / Math.pow(10, cn / 10)) : 40, r = lock ? 40 * Math.sqrt(2) : 0;
        for (int i = 0; i < 40; i++) {
            double a = Math.PI / 4 + 2 * Math.PI * random.nextInt(points) / points;
            f[22 + 2 * i] = (byte) Math.max(0, Math.min(255, Math.round(128 + r * Math.sin(a) + sigma * random.nextGaussian())));
            f[23 + 2 * i] = (byte) Math.max(0, Math.min(255, Math.round(128 + r * Math.cos(a) + sigma * random.nextGaussian())));
        }
    }

    /** Delivery (satellite only), network name and one service per frame, in turn; a 0x00 ends them. */
    private void descriptors(byte[] f, int p, Carrier c) {
        byte[] network = c.network.getBytes(StandardCharsets.ISO_8859_1);
        if (c.sat) {
            f[p++] = 0x43;
            f[p++] = 11;
            p = bcd(f, p, c.downlink * 100L, 4);
            p = bcd(f, p, Math.abs(c.position), 2);
            f[p++] = (byte) ((c.position > 0 ? 0x80 : 0) | (c.vertical ? 0x20 : 0) | (c.gen2 ? 6 : 1));
            p = bcd(f, p, c.rate * 100L + 3, 4);
        }
        f[p++] = 0x40;
        f[p++] = (byte) network.length;
        System.arraycopy(network, 0, f, p, network.length);
        p += network.length;
        if (c.services.length == 0) return;
        int i = sdt++ % c.services.length;
        byte[] name = c.services[i].getBytes(StandardCharsets.ISO_8859_1);
        if (p + 8 + network.length + name.length > 101) return;
        f[p++] = 0x48;
        f[p++] = (byte) (3 + network.length + name.length);
        f[p++] = 1;
        f[p++] = (byte) network.length;
        System.arraycopy(network, 0, f, p, network.length);
        p += network.length;
        f[p++] = (byte) name.length;
        System.arraycopy(name, 0, f, p, name.length);
        put16(f, p + name.length, i + 1);
    }

    /** 0xFF request, then an XModem receive (8-bit sum); a matching image becomes the new software. */
    private void upload() throws IOException, InterruptedException {
        byte[] request = frame(0xFF);
        request[2] = (byte) hardVersion;
        send(request);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        int blk = 1;
        for (long wake = 0; ; ) {
            if (in.available() == 0) {
                if (!linked(socket)) return;
                if (System.currentTimeMillis() >= wake) {
                    // NAK invites the sender; after a silent second the last answer is repeated.
                    write(blk == 1 ? NAK : ACK);
                    wake = System.currentTimeMillis() + 1000;
                }
                Thread.sleep(10);
                continue;
            }
            int b = in.read();
            if (b == EOT && blk > 1) break;
            if (b != SOH) continue;
            byte[] block = new byte[131];
            for (int i = 0; i < block.length; i++) {
                while (in.available() == 0) {
                    if (!linked(socket)) return;
                    Thread.sleep(5);
                }
                block[i] = (byte) in.read();
            }
            wake = System.currentTimeMillis() + 1000;
            if (noisyBlocks > 0) {
                noisyBlocks--;
                write(NAK);
                continue;
            }
            byte sum = 0;
            for (int i = 2; i < 130; i++) sum += block[i];
            if (block[0] == (byte) blk && block[1] == (byte) ~blk && block[130] == sum) {
                image.write(block, 2, 128);
                blk++;
            } else {
                blockErrors++;
            }
            write(ACK);
        }
        write(ACK);
        firmware = image.toByteArray();
        for (File file : new File("src/main/assets/bin").listFiles()) {
            String[] name = file.getName().split("[_.]");
            if (name.length != 4 || !name[1].equals(String.valueOf(hardVersion))) continue;
            byte[] bundled = Files.readAllBytes(file.toPath());
            int n = (bundled.length + 127) / 128 * 128;
            byte[] padded = Arrays.copyOf(bundled, n);
            Arrays.fill(padded, bundled.length, n, (byte) 0x1A);
            if (blockErrors == 0 && Arrays.equals(padded, firmware)) softVersion = Integer.parseInt(name[2]);
        }
    }

    private static byte[] frame(int type) {
        byte[] f = new byte[104];
        f[0] = (byte) 0xFE;
        f[1] = (byte) type;
        return f;
    }

    /** One whole frame per write (or two halves), with the big-endian 16-bit sum of bytes 0..101 at 102..103. */
    private void send(byte[] f) throws IOException {
        int sum = 0;
        for (int i = 0; i < 102; i++) sum += f[i] & 0xFF;
        put16(f, 102, badSums ? sum + 1 : sum);
        if (splitFrames) {
            out.write(f, 0, 52);
            out.flush();
            LockSupport.parkNanos(100_000_000L);
        }
        out.write(f, splitFrames ? 52 : 0, splitFrames ? 52 : 104);
        out.flush();
    }

    private void write(byte b) throws IOException {
        out.write(b);
        out.flush();
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    private static void put16(byte[] b, int i, int v) {
        b[i] = (byte) (v >> 8);
        b[i + 1] = (byte) v;
    }

    private static int bcd(byte[] b, int p, long v, int bytes) {
        for (int i = bytes - 1; i >= 0; i--, v /= 100) b[p + i] = (byte) ((v % 100 / 10) << 4 | v % 10);
        return p + bytes;
    }
}
