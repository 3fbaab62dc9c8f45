/*
 * Tracks link quality from timestamps of received packets and errors, kept in two deques limited
 * to the last DELAY milliseconds. registerPacket and registerError each record the gap since the
 * previous registration and stamp lastRegisterTime. registerPacket appends to packets and prunes
 * both deques, while registerError appends to errors or, for -1, clears both. getBtq and toString
 * turn the current counts into a percentage and, in debug mode, a packets-per-second figure.
 */
package com.eltenex.finder500.base;

import com.eltenex.finder500.helpers.PreferenceHelper;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Locale;

public class PacketStatistics {
    private static final int DELAY = 5000; //ms
    private long lastPacketInterval;
    private long lastRegisterTime;
    private ArrayDeque<Long> packets;
    private ArrayDeque<Long> errors;
    private static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

    PacketStatistics() {
        packets = new ArrayDeque<>();
        errors = new ArrayDeque<>();
        lastRegisterTime = System.currentTimeMillis();
    }

    public void registerPacket(byte b) {
        // dropOld measures age against lastRegisterTime, so the timestamp must be updated before
        // pruning.
        lastPacketInterval = System.currentTimeMillis() - lastRegisterTime;
        lastRegisterTime = System.currentTimeMillis();
        packets.add(lastRegisterTime);
        // Entries more than DELAY older than the newest are dropped, so the deques hold only the
        // last 5 seconds of packets and errors.
        dropOld(packets);
        dropOld(errors);
    }

    /** Drops the entries more than DELAY older than the newest registration. */
    private void dropOld(ArrayDeque<Long> times) {
        for (Iterator<Long> l = times.iterator(); l.hasNext();) {
            if (lastRegisterTime - l.next() > DELAY) {
                l.remove();
            }
        }
    }

    public void registerError(int diff) {
        lastPacketInterval = System.currentTimeMillis() - lastRegisterTime;
        lastRegisterTime = System.currentTimeMillis();
        // A diff of -1 empties both windows, so toString reports Err until the next packet. Any
        // other value records one error and prunes only the error window.
        if (diff == -1) {
            errors.clear();
            packets.clear();
        } else {
            errors.add(lastRegisterTime);
            dropOld(errors);
        }
    }

    private int getErrorPackets() {
        return errors.size();
    }

    private int getPackets() {
        return packets.size();
    }

    int getBtq() {
        // With 2 errors and 40 packets this gives 100 - 200/40 = 95. More errors than packets
        // would go negative, so max clamps it to 0. toString calls this only when packets is
        // non-empty.
        return Math.round(Math.max(0, 100.0f - (float) (100 * getErrorPackets()) / (getPackets())));
    }

    private long getLastPacketInterval() {
        return lastPacketInterval;
    }

    @Override
    public String toString() {
        if (0 == packets.size()) {
            return " BTQ:Err";
        } else {
            if (preferenceHelper.getDebugMode()) {
                // PPS averages the window: 40 packets over DELAY/1000 = 5 seconds gives 8.
                return String.format(Locale.getDefault(), " BTQ:%d%% PPS:%d", getBtq(), getPackets() / (DELAY / 1000));
            }
            return String.format(Locale.getDefault(), " BTQ:%d%%", getBtq());
        }
    }
}
