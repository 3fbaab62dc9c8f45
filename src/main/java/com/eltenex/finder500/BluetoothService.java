/*
 * Manages one Bluetooth RFCOMM serial link to a device and passes its traffic to a UI Handler.
 * connect() starts a ConnectThread that opens the socket and hands it to connected(), which starts
 * a ConnectedThread. Each change of mState is posted to the Handler as MESSAGE_STATE_CHANGE, and
 * synchronized service methods guard both thread fields and mState. The ConnectedThread reads
 * 104-byte frames that start with 0xfe, checks their 16-bit sums and forwards them, optionally
 * recording them through PacketLogger. It also runs XModem transfers: sendFile uploads a file in
 * an AsyncTask that takes over the input stream while a flag pauses the frame reader, and receive
 * writes incoming blocks taken from the shared frame buffer to a file.
 */
package com.eltenex.finder500;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eltenex.finder500.base.PacketLogger;
import com.eltenex.finder500.interfaces.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BluetoothService {

    private static final String TAG = "BluetoothXModemService";

    /**
     * The standard Bluetooth Serial Port Profile UUID; ConnectThread opens an insecure RFCOMM
     * socket with it, so this side does not require an authenticated link.
     */
    private static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    /**
     * At most one of each is current; both are replaced or cleared only under the service lock.
     * connectionFailed and connectionLost compare against them to ignore reports from threads that
     * were already replaced.
     */
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private PacketLogger packetLogger;
    /**
     * Read and written only inside synchronized code; the send paths read it together with
     * mConnectedThread under the same lock.
     */
    private int mState;
    private boolean useFallback;
    private BluetoothSocket sockFallback;
    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    /**
     * Set by start(), which only cancels both threads; no listening socket is opened here.
     */
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device
    /**
     * Sent by receive() as arg1 of MESSAGE_STATE_CHANGE, with the received block count in arg2;
     * setState is never called with it.
     */
    public static final int STATE_RECEIVE = 4;
    public static final int STATE_XMODEM_DONE = 5;
    public static final int STATE_CONNECTION_LOST = 6;
    public static final int STATE_CONNECTION_FAILED = 7;

    /**
     * PacketLogger shares this Handler. getDefaultAdapter returns null on a device without
     * Bluetooth.
     */
    public BluetoothService(Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
        packetLogger = new PacketLogger(mHandler);

    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Each change reaches the UI as MESSAGE_STATE_CHANGE, with the new state in arg1 and -1 in
     * arg2. Because this runs under the lock, the messages arrive in the order the transitions
     * happen.
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized void start() {
        cancelThreads();
        setState(STATE_LISTEN);
    }


    /**
     * Any attempt or link in progress is torn down first, so only the newest attempt survives
     * repeated calls. The state is set after the thread starts. The thread's failure report also
     * needs the lock, so it cannot take effect before this method returns.
     */
    public synchronized void connect(BluetoothDevice device) {
        Log.d(TAG, "Attemt to connect from service->connect" + device.getAddress());
        cancelThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Called from ConnectThread.run after that thread has cleared mConnectThread, so cancelThreads
     * here closes only an older ConnectedThread, not the socket that was just opened. The UI gets
     * the device name and MAC before the CONNECTED state change.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice
            device) {

        cancelThreads();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        bundle.putString("device_mac", device.getAddress());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * Does nothing unless the state is CONNECTED. The thread is taken under the lock and used
     * outside it.
     */
    public void sendFile(FileInputStream fis) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.sendFile(fis);
    }
    /**
     * Writes the whole array one byte at a time on the caller's thread. The thread reference is
     * captured under the lock, so the slow write does not hold the service lock.
     */
    public void send_packet(byte[] data){
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.send_packet(data);
    }

    /**
     * Not synchronized itself; every caller in this class holds the service lock. Closing the
     * sockets makes blocked connect and read calls in those threads throw, and that is how the
     * threads stop.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;

        }
    }

    private synchronized void connectionFailed(ConnectThread thread) {
        if (thread != mConnectThread) return;
        cancelThreads();
        setState(STATE_CONNECTION_FAILED);

    }

    /**
     * Only the current link's thread reports its loss; an old one, whose socket stop() or
     * connect() closed, must not end the link that replaced it. connectionFailed does the same.
     */
    private synchronized void connectionLost(ConnectedThread thread) {
        if (thread != mConnectedThread) return;
        cancelThreads();
        setState(STATE_CONNECTION_LOST);

    }

    /**
     * Holds the outgoing socket until a successful connect hands it to connected().
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final
        BluetoothDevice mmDevice;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmp = null;

            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice


            try {
                tmp = device.createInsecureRfcommSocketToServiceRecord(
                        MY_UUID_INSECURE);
            } catch (IOException e) {
                Log.e(TAG, "Socket create() failed", e);
            }
            mmSocket = tmp;

        }


        public void run() {
            setName("ConnectThread");
            // Discovery is stopped first because an ongoing scan slows RFCOMM connects.
            mAdapter.cancelDiscovery();
            try {
                Thread.sleep(500);

                mmSocket.connect();
            } catch (IOException connectException) {
                // Any connect failure, including cancel() closing the socket from another thread,
                // closes the socket and reports to the service. connectionFailed drops the report
                // if this thread is no longer current.
                try {
                    mmSocket.close();
                } catch (IOException closeException) {
                    Log.e(TAG, "unable to close() socket during connection failure",
                            closeException);
                }
                BluetoothService.this.connectionFailed(this);
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared first so that the cancelThreads call inside connected() does not close this
            // socket, which now passes to the new ConnectedThread.
            synchronized (BluetoothService.this) {
                mConnectThread = null;
            }
            connected(mmSocket, mmDevice);
        }


        /**
         * Closing the socket makes a blocked connect() in run throw IOException.
         */
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect bt socket failed", e);
            }
        }
    }

    /**
     * Flips the PacketLogger recording state and returns the new state; for example, it returns
     * true right after recording starts.
     */
    public boolean toggleRecord() {
        if (packetLogger.isActive()) {
            packetLogger.stopRecording();
        } else {
            packetLogger.startRecording();
        }

        return packetLogger.isActive();
    }

    /**
     * Recording is stopped first so the log is complete before it is read. Nothing is read when no
     * log exists.
     */
    public void readFromLog(){
        if (packetLogger.isActive()) {
            packetLogger.stopRecording();
        }

        if(packetLogger.isLogExist()) {
            packetLogger.readLogFile();
        }
    }

    /**
     * Only sets the upload's cancel flag. The upload stops before its next send attempt and ends
     * with result 4.
     */
    public void cancelUpload(){
        if (mConnectedThread!=null && mConnectedThread.task!=null){
            mConnectedThread.task.cancel();
        };
    }
    /**
     * Owns the connected socket and its streams. The run loop and a running UploaderTask both read
     * mmInStream, so xModemStarted decides which one reads: while it is true, the loop only
     * sleeps.
     */
    private class ConnectedThread extends Thread {


        /**
         * Set by sendFile and cleared in onPostExecute. While it is true, run() leaves the input
         * stream to the upload.
         */
        private  boolean xModemStarted = false;
        /**
         * The upload in progress, if any; cancel() and cancelUpload reach it through this field.
         */
        private  UploaderTask task = null;

        private final BluetoothSocket mmSocket;
        private final
        InputStream mmInStream;
        private final
        OutputStream mmOutStream;
        //XModem
        private static final byte ACK = 0x06;
        private static final byte NAK = 0x15;
        private static final byte EOT = 0x04;
        private static final byte SOH = 0x01;
        private static final byte CPMEOF = 0x1a;
        /**
         * Size of one XModem data block in bytes; uploads pad and receives store blocks of this
         * size.
         */
        private static final int SECSIZE = 128;
        private static final int MAXERRORS = 20;
        /**
         * Number of one-second NAK prompts receive() sends before it gives up.
         */
        private static final int SENTIMOUT = 30;
        /**
         * The uploader accepts this byte, like NAK, as the receiver's signal to start.
         */
        private static final byte FSN= 'C';
        /**
         * One frame: a 0xfe marker, a type byte, the payload, and a big-endian 16-bit sum in bytes
         * 102 and 103. receive() polls buffer[0], which run() fills from the socket.
         */
        byte[] buffer = new byte[104];
        byte lockCount;
        /**
         * Hash of the last accepted type 0x0d frame; it starts at 0.
         */
        private int oldHash0D;
        int bytes;
        long packetTime=0;

        ConnectedThread(BluetoothSocket socket) {
            Log.d(TAG, "create ConnectedThread ");
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);

            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            lockCount = 0;
            oldHash0D= 0;
        }

        public void run() {

            Log.i(TAG, "BEGIN mConnectedThread");
            packetTime= System.currentTimeMillis();

            while (true) {

                try  // Read.
                {
                    if (!xModemStarted) {
                        // A read returns whatever is available, up to 104 bytes. Data whose first
                        // byte is not 0xfe is not forwarded and is overwritten by the next read.
                        bytes = mmInStream.read(buffer);
                        // A frame may come in over several reads; the rest of it is read before it
                        // is checked.
                        while (buffer[0] == (byte) 0xfe && bytes > 0 && bytes < buffer.length) {
                            // For example, if the first read returns 60 bytes, this asks for the
                            // remaining 44 at offset 60. The loop stops at 104 bytes or at the end
                            // of the stream.
                            int more = mmInStream.read(buffer, bytes, buffer.length - bytes);
                            if (more < 0) break;
                            bytes += more;
                        }
                        if (buffer[0] == (byte) 0xfe) {
                            // Masked so that types 0x80 and above compare as positive ints in the
                            // switch.
                            int packetType = (0xff & buffer[1]);

                            Bundle msgBundle = new Bundle();
                            switch (packetType) {

                                // These types share one path. A frame with a good sum is logged if
                                // recording is on and forwarded as a 104-byte copy, with its type
                                // under "packetCounter". A bad sum sends only "err_pc" = 1.
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 0xa:
                                case 0xb:
                                case 0xc:
                                case 0x20:
                                case 0x21:
                                case 0x22:
                                case 0x80:
                                case 0x81:
                                case 0x82:
                                case 0x83:
                                case 0x84:
                                case 0x85:
                                case 0x86:
                                case 0x87:
                                case 0x88:
                                case 0x89:
                                case 0x8a:
                                case 0x8b:
                                case 0xe:
                                case 0xf:


                                    if (checkSumOk(buffer)) {

                                        if (packetLogger.isActive()) {
                                            packetLogger.logPacket(Arrays.copyOfRange(buffer, 0, 104));
                                        }
                                        msgBundle.putByteArray("buffer", Arrays.copyOfRange(buffer, 0, 104));
                                        msgBundle.putInt("packetCounter", packetType);

                                    } else {
                                        msgBundle.putInt("err_pc", 1);
                                    }

                                    Message msg = mHandler.obtainMessage(Constants.MESSAGE_BUFFER);

                                    msg.setData(msgBundle);
                                    mHandler.sendMessage(msg);
                                    // Clearing the marker keeps this frame from being handled
                                    // again when the next read brings no new data.
                                    buffer[0] = 0;


                                    break;

                                case 0x0d:
                                    // Type 0x0d frames are de-duplicated. The hash of the whole
                                    // buffer is compared with the last accepted one, and an
                                    // identical repeat still sends a message, but with an empty
                                    // bundle.
                                    int code = Arrays.hashCode(buffer);

                                    if (code != oldHash0D) {

                                        if (checkSumOk(buffer)) {
                                            // The hash is stored only after the sum checks out, so
                                            // a corrupt frame does not block a later good copy of
                                            // the same frame.
                                            oldHash0D = code;
                                            msgBundle.putByteArray("buffer", Arrays.copyOf(buffer, 104));
                                            msgBundle.putInt("packetCounter", packetType);
                                            if (packetLogger.isActive()) {
                                                packetLogger.logPacket(Arrays.copyOf(buffer, 104));
                                            }

                                        } else {
                                            msgBundle.putInt("err_pc", 1);
                                        }
                                    }
                                    Message msg1 = mHandler.obtainMessage(Constants.MESSAGE_BUFFER);

                                    msg1.setData(msgBundle);
                                    mHandler.sendMessage(msg1);
                                    buffer[0] = 0;
                                    break;

                                // Only the first three bytes of a type 0xff frame are forwarded,
                                // with no checksum test, and then the whole buffer is zeroed.
                                case 0xff:
                                    msgBundle.putByteArray("buffer", Arrays.copyOf(buffer, 3));
                                    Log.d(TAG, "run: Pre_0xFF" + Arrays.toString(Arrays.copyOf(buffer, 3)));
                                    Message msg2 = mHandler.obtainMessage(Constants.MESSAGE_BUFFER);

                                    msg2.setData(msgBundle);
                                    mHandler.sendMessage(msg2);
                                    Arrays.fill(buffer, (byte) 0);
                                    break;
                                // Unknown types send nothing.
                                default:

                            }
                        }

                    }
                    // The 10 ms pause also sets the polling rate while an upload owns the stream.
                    sleep(10);
                }

                catch (IOException e) {
                    Log.e(TAG, "disconnected", e);
                    connectionLost(this);
                 break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Sum of the first 102 bytes must match the big-endian 16-bit value in bytes 102-103
        private boolean checkSumOk(byte[] buffer) {
            int calcSum = 0;
            for (int i = 0; i < 102; i++) {
                calcSum += buffer[i] & 0xff;
            }

            // For example, bytes 0 to 101 that sum to 0x1234 need byte 102 = 0x12 and byte 103 =
            // 0x34. The largest possible sum, 102 × 255 = 26010, is below 0x8000, so a received
            // value with its top bit set becomes a negative short and never matches.
            short receivedSum = (short) (((buffer[102] & 0xff) << 8) + (buffer[103] & 0xff));
            // Mismatches are logged only for type 0x0d frames.
            if (calcSum != receivedSum && buffer[1] == 0x0d) {

                Log.d(TAG, String.format("Checksum error -----> calc: %X  rec: %X", calcSum, receivedSum));

            }

            return calcSum == receivedSum;
        }

        private void send_packet(byte[] packet) {
            for (byte b : packet) {
                write(b);
            }

        }

        /**
         * A failed write reports the link as lost, but the caller keeps going. Later bytes of the
         * same packet then fail too, and connectionLost ignores those reports once this thread has
         * been cleared.
         */
        void write(byte b) {
            try {
                if (mmOutStream != null)
                    mmOutStream.write(b);
            } catch (IOException e) {
                connectionLost(this);
                Log.e(TAG, "Exception during write", e);
            }
        }

        /**
         * Stops a running upload through its flag, then closes both streams and the socket so that
         * a blocked read in run() throws and the loop exits.
         */
        public void cancel() {
            if (task!=null){task.cancel();}
            try {
                mmInStream.close();
                mmOutStream.close();
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

         void sendFile(FileInputStream fis)  {
            // task is cleared when an upload ends, so a call during an upload is ignored.
            if (task==null){
                task = new UploaderTask();
                // The flag is set before execute, so run() starts no new read once the upload
                // begins pulling bytes.
                if (!xModemStarted) {
                    xModemStarted = true;
                    task.execute(fis);
                }
            }

        }

        /**
         * Receives a file by XModem on a new thread. It never reads the socket itself: it waits
         * for run() to place bytes in buffer and checks buffer[0]. It prompts with a NAK each
         * second, up to SENTIMOUT times, and returns if nothing arrives.
         */
        public void receive(final String sdPath, final String filename) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        buffer[0] = 0;

                        FileOutputStream fos = new FileOutputStream(new File(sdPath, filename));
                        BufferedOutputStream out = new BufferedOutputStream(fos);
                        Log.d(TAG, "Remote has 30 seconds...");
                        int i = 0;
                        while (buffer[0] == 0 && i < SENTIMOUT) {

                            write(NAK);

                            TimeUnit.SECONDS.sleep(1);
                            Log.d(TAG, (int) buffer[0] + " " + i);
                            i++;


                            if (i == SENTIMOUT) {
                                Log.d(TAG, "Timeout");
                                return;
                            }

                        }

                        Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
                        Bundle msgbundle = new Bundle();
                        //send to toast
                        msgbundle.putString("toast", "Receiving started");
                        msg.setData(msgbundle);
                        mHandler.sendMessage(msg);


                        int delayCount;
                        // A good block does not reset this count, so errors add up over the whole
                        // transfer, and the 20th error ends it.
                        char errorCount = 0;


                        // Kept as a byte so it wraps at 256, like the one-byte block number on the
                        // wire.
                        byte blocknr = 1;
                        int progress = 1;

                        while (true) {

                            // Waits up to about one second, in 1 ms steps, for run() to put a
                            // nonzero byte at buffer[0].
                            delayCount = 0;
                            do {
                                TimeUnit.MILLISECONDS.sleep(1);
                                delayCount++;
                            } while (delayCount < 1000 && buffer[0] == 0);

                            // End of transmission: the file is closed, then three ACKs are sent.
                            if (buffer[0] == EOT) {
                                out.close();
                                buffer[0] = 0;
                                write(ACK);
                                write(ACK);
                                write(ACK);
                                msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
                                msgbundle.putString("toast", "Receiving complete");
                                msg.setData(msgbundle);
                                mHandler.sendMessage(msg);

                                Log.d(TAG, "Receive Completed.");
                                // all done
                                break;

                            } else if (buffer[0] == SOH) {
                                // Byte 2 must be the bitwise complement of byte 1; for example,
                                // block 1 comes with 0xFE.
                                if (buffer[1] != (byte) ~buffer[2]) {

                                    Log.d(TAG, "Blockcounts not ~");
                                    errorCount++;
                                    write(NAK);

                                    if (errorCount == MAXERRORS) {
                                        out.close();
                                        Log.d(TAG, "XModem: too many read errors, aborting transfer");
                                        buffer[0] = 0;
                                        break;
                                    }
                                } else {
                                    // Any block number other than the expected one, including a
                                    // repeat of the previous block, is refused with NAK.
                                    if (buffer[1] != blocknr) {
                                        Log.d(TAG, "Wrong blocknumber: expected " + blocknr + " received " + buffer[1]);
                                        errorCount++;
                                        write(NAK);

                                        if (errorCount == MAXERRORS) {
                                            out.close();
                                            Log.d(TAG, "XModem: too many read errors, aborting transfer");
                                            buffer[0] = 0;
                                            break;
                                        }

                                    } else {
                                        // The 128 data bytes after the 3-byte header are added
                                        // into one wrapping byte. For example, 128 bytes of 0x1A
                                        // sum to 3328 = 13 × 256, so the check byte must be 0x00.
                                        byte check = 0;
                                        for (char c = 0; c < SECSIZE; c++) {
                                            check += buffer[c + 3];
                                        }

                                        if (check == buffer[SECSIZE + 3]) {
                                            try {
                                                out.write(buffer, 3, 128);
                                                Log.d(TAG, "packet " + blocknr + " " + buffer[1] + " " + buffer[2] + " delayTime -> " + delayCount);

                                                write(ACK);
                                                buffer[0] = 0;
                                                // Progress goes out once every 12 blocks, with the
                                                // running block count in arg2.
                                                if (blocknr % 12 == 0) {

                                                    mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, STATE_RECEIVE, progress).sendToTarget();
                                                }
                                                blocknr++;
                                                progress++;

                                            } catch (IOException e) {
                                                Log.d(TAG, "XModem write failed, blocknumber " + blocknr);
                                            }
                                        } else {
                                            Log.d(TAG, "Bad checksum");
                                            errorCount++;
                                            write(NAK);

                                            if (errorCount == MAXERRORS) {
                                                out.close();
                                                Log.d(TAG, "XModem: too many read errors, aborting transfer");
                                                buffer[0] = 0;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Any other first byte, including none at all after the one-second
                                // wait, counts as an error and is answered with NAK.
                                Log.d(TAG, " Not SOH ");
                                errorCount++;
                                write(NAK);

                                if (errorCount == MAXERRORS) {
                                    out.close();
                                    Log.d(TAG, "XModem: too many read errors, aborting transfer");
                                    buffer[0] = 0;
                                    break;
                                }
                            }
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
         /**
          * Sends a file by XModem in 128-byte blocks with a one-byte sum. Its result, posted by
          * onPostExecute, is 0 for done, 1 for too many retries, 2 for an I/O failure, 3 if
          * interrupted and 4 if canceled.
          */
         class UploaderTask extends AsyncTask<FileInputStream, Integer, Integer> {
            /*
                       AsyncTask<TypesOfParameters> parameters are:
                       TypeOfParameter 1 = list of things for which we want to run the execute method
                       TypeOfParameter 2 = task progress units, like for %completed
                       TypeOfParameter 3 = return for doInBackground

                       */
            private boolean canceled = false;

            public void cancel() {
                canceled = true;
            }

            @Override
            protected void onPreExecute() {
                Log.d(TAG, "onPreExecute: ");
                // Tells the UI that an upload is starting, before doInBackground runs.
                mHandler.obtainMessage(Constants.MESSAGE_PROGRESS_START).sendToTarget();
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                // The percentage is sent in arg1.
                mHandler.obtainMessage(Constants.MESSAGE_PROGRESS_CHANGE, progress[0], 0).sendToTarget();
            }

            @Override
            protected void onPostExecute(Integer uploaderReturnedInt) {
                // Clearing both fields here, on the UI thread, returns the input stream to run()
                // and lets the next sendFile start an upload.
                mHandler.obtainMessage(Constants.MESSAGE_PROGRESS_STOP, uploaderReturnedInt, 0, null).sendToTarget();
                xModemStarted = false;
                task = null;
            }

            @Override
            protected Integer doInBackground(FileInputStream... params) {
                try {
                    FileInputStream fis = params[0];
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    byte[] inBuffer = new byte[SECSIZE];
                    byte[] outBuffer = new byte[3];
                    int percent;
                    // The length is capped by what available() reports. blocks counts only whole
                    // 128-byte blocks and is used only for the percentage.
                    long filelength = fis.getChannel().size();
                    filelength = Math.min(filelength, fis.available());
                    long blocks = filelength / SECSIZE;
                    boolean gotend;
                    int byteRead;
                    int errorCount;
                    int blocknr = 1;
                    // Waits for the receiver's start signal, NAK or 'C'. Each read blocks until a
                    // byte arrives, and after 30 further tries the upload goes ahead whatever the
                    // last byte was.
                    int answer = mmInStream.read();
                    int cnt = 0;

                    while (answer != NAK && answer != FSN && cnt < 30) {
                        TimeUnit.SECONDS.sleep(1);
                        answer = mmInStream.read();
                        cnt++;
                    }

                    Log.d(TAG, "doInBackground: first answer attempt= " + answer + " delay=" + cnt);

                    byteRead = bis.read(inBuffer);
                    outBuffer[0] = SOH;

                    while (byteRead > 0) {
                        // A short last block is padded with CPMEOF. For example, a 1000-byte file
                        // ends in block 8 with 104 data bytes and 24 padding bytes.
                        for (; byteRead < SECSIZE; byteRead++) {
                            inBuffer[byteRead] = CPMEOF;
                        }
                        // The block number is sent modulo 256 with its complement; for example,
                        // block 257 goes out as 0x01 and 0xFE.
                        outBuffer[1] = (byte) blocknr;
                        outBuffer[2] = (byte) (~blocknr);
                        // Data bytes are summed into one wrapping byte; for example, 128 bytes of
                        // 0x02 give 256, which is sent as 0x00.
                        byte bcc = 0;
                        for (int i = 0; i < SECSIZE; i++) {
                            bcc += inBuffer[i];
                        }

                        // buffer to write
                        gotend = false;
                        errorCount = 0;
                        while (!gotend && (errorCount < MAXERRORS)) {
                            if (canceled) {
                                return 4;
                            }
                            // Each attempt, including each resend, waits 100 ms first.
                            TimeUnit.MILLISECONDS.sleep(100);

                            send_packet(outBuffer);
                            send_packet(inBuffer);
                            write(bcc);

                            cnt = 0;
                            // Zero bytes are skipped, for up to 5000 reads with 10 ms pauses. Any
                            // nonzero byte, or -1 at the end of the stream, ends the wait.
                            do {
                                TimeUnit.MILLISECONDS.sleep(10);
                                cnt++;

                                answer = mmInStream.read();
                                Log.d(TAG, "doInBackground: answer=" + answer);
                            } while (!(cnt >= 5000 || answer != 0));

                            Log.d(TAG, "doInBackground: answer=" + answer + " errorCount=" + errorCount);

                            // Bytes other than ACK and NAK are read past. NAK or end of stream
                            // counts as an error, and the block is sent again.
                            while (answer != -1 && answer != ACK && answer != NAK) {

                                answer = mmInStream.read();

                                Log.d(TAG, "doInBackground: answer buffer = " + answer);

                            }

                            if (answer == ACK) {
                                Log.d(TAG, "doInBackground: correct answer");
                                gotend = true;


                            } else {
                                errorCount++;
                            }
                        }
                        // A block that got no ACK in MAXERRORS tries ends the upload with result
                        // 1.
                        if (errorCount == MAXERRORS) {
                            Log.d(TAG, "doInBackground:  too many errors caught, abandoning transfer");
                            return 1;
                        }
                        //update dialog here
                        percent = blocks > 0 ? (int) (blocknr * 100 / blocks) : 100;
                        this.publishProgress(percent);
                        byteRead = bis.read(inBuffer);
                        blocknr++;
                    }

                    // EOT is repeated until the byte read back is ACK; any other reply causes
                    // another EOT.
                    gotend = false;
                    while (!gotend) {
                        write(EOT);
                        answer = mmInStream.read();
                        gotend = answer == ACK;

                    }
                    Log.d(TAG, "doInBackground: Transmission complete.");

                } catch (IOException e) {
                    // A stream failure reports the link as lost and ends the upload with result 2.
                    connectionLost(ConnectedThread.this);
                    e.printStackTrace();
                    return 2;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return 3;
                }

                return 0;
            }

        }

    }

}
