/*
 * Process-wide tone generator that plays an endless looping sine burst and changes its pitch by
 * changing the AudioTrack playback rate. getInstance builds the one track. setSound, pause and
 * resume start or stop it. The two frequency setters map a level or signal reading onto a rate. A
 * rate that rises with the input gives a higher pitch.
 */
package com.eltenex.finder500.base;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class Beeper {
    private static final String TAG = "Beeper";
    /**
     * Lazily created on the first getInstance call and kept for the life of the process.
     */
    private static Beeper instance;
    private boolean sound;
    private AudioTrack track = null;

    public static Beeper getInstance() {
        if (instance == null) {
            instance = new Beeper();
        }
        return instance;
    }

    private Beeper() {
        final int SOUND_POINTS = 8820;
        final int BYTES_PER_SAMPLE = 2;
        short samples[] = new short[SOUND_POINTS];
        double max = 32767;
        // samples per sine period
        double period = 44100.0 / 1760;

        // stereo: both channels of a frame get the same sample
        for (int i = 0; i < samples.length; i += BYTES_PER_SAMPLE) {
            // The sine argument uses the array index i, not the frame index. One cycle therefore
            // spans about 12.5 stereo frames, which is roughly 3520 Hz at 44100 Hz.
            samples[i] = samples[i + 1] = (short) (Math.sin(i * (2 * Math.PI) / period) * max);
        }
        // Static buffer of 8820 16-bit values, or 17640 bytes. As stereo that is 4410 frames, 0.1
        // s at 44100 Hz.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, SOUND_POINTS * BYTES_PER_SAMPLE, AudioTrack.MODE_STATIC);
        track.write(samples, 0, SOUND_POINTS);
        // Loop points are in frames: 8820 / 2 = 4410 covers the whole buffer, and -1 repeats it
        // forever.
        track.setLoopPoints(0, SOUND_POINTS / 2, -1);
        track.setPlaybackRate(1);
        // The sound field is still false at this point, so playback first starts through
        // setSound(true).
        if (isSound()) {
            track.play();
        }
    }

    private boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
        Log.d(TAG, "sound -> " + sound);
        if (track == null || track.getState() == AudioTrack.STATE_UNINITIALIZED) return;
        if (sound) {
            track.play();
        } else {
            track.pause();
        }
    }

    public void setSpectrumBeeperFrequency(int level) {
        // The rate goes up one semitone for each 1/0.177 ≈ 5.65 level steps. Level 0 gives 44100 /
        // 2^3.75 ≈ 3278, and level 254 gives about 44000.
        int rate = (int) (44100D / Math.pow(2d, (45d - ((double) level) * 0.177) / 12d));
        track.setPlaybackRate(rate);
    }

    public void setSignalFrequency(float f) {
        // The rate rises one semitone per 1/2.143 ≈ 0.47 units of f. f = 0 gives about 3278, and f
        // = 21 gives about 44100.
        int rate = (int) (44100D / Math.pow(2d, (45d - ((double) f) * 2.143) / 12d));
        track.setPlaybackRate(rate);
    }

    public void pause() {
        if (track == null || track.getState() == AudioTrack.STATE_UNINITIALIZED) {
            return;
        }
        track.pause();
    }

    public void resume() {
        if (track == null || track.getState() == AudioTrack.STATE_UNINITIALIZED) {
            return;
        }
        // Resume only restarts playback if sound is enabled, so a muted beeper stays silent after
        // pause and resume.
        if (sound) {
            track.play();
        }
    }

}
