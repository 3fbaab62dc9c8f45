/*
 * Records raw packets as text lines in drhd_log.txt in the Download folder of external storage,
 * and can replay that file to a Handler. Recording runs between startRecording and stopRecording,
 * with one line per logPacket call. Replay runs on its own thread and posts each line back as a
 * byte buffer.
 */
package com.eltenex.finder500.base;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eltenex.finder500.interfaces.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PacketLogger {

    private static final String TAG = "Logger";
    private final String FILENAME_SD = "drhd_log.txt";
    private BufferedWriter logWriter = null;
    private File logFile;
    private boolean active;
    private Handler handler;

    public PacketLogger(Handler handler) {

        logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                "Download" + File.separator + FILENAME_SD);
        active = false;
        this.handler = handler;
    }

    public void startRecording(){
        active = true;
        try {
            // The file is opened without append, so each recording replaces the previous log.
            logWriter = new BufferedWriter(new FileWriter(logFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Log file is created");
    }

    public void stopRecording(){
        active = false;
        // Returns early when no writer was ever opened.
        if (logWriter == null) return;
        try {
            logWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void logPacket(byte[] buffer){
        // Packets are dropped without notice until startRecording has opened a writer.
        if(logWriter == null)return;

        try {
            logWriter.write(Util.bytesToHex(buffer));
            logWriter.write("\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isActive() {
        return active;
    }

    public boolean isLogExist(){
        // True only when the log file exists and can be read.
        return logFile.exists()&logFile.canRead();
    }

    public void readLogFile(){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Replay parses each line as two hex digits per byte, so 0A1F becomes {0x0A,
                // 0x1F}; an odd trailing digit is ignored.
                try (BufferedReader logReader = new BufferedReader(new FileReader(logFile))) {
                    while (true){
                        String line = logReader.readLine();
                        if (line==null)break;
                        byte[] buf = new byte[line.length()/2];
                        for (int i=0; i<buf.length; i++) {
                            buf[i] = (byte) (Short.valueOf(line.substring(2 * i, 2 * (i + 1)), 16) & 0xFF);
                        }
                        // Each buffer reaches the handler as MESSAGE_BUFFER, with its bytes under
                        // the key buffer. A 50 ms pause follows every line, so replay sends at
                        // most about 20 packets per second.
                        Message msg = handler.obtainMessage(Constants.MESSAGE_BUFFER);
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("buffer", buf);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(runnable).start();
    }
}
