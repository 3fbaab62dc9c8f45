package com.eltenex.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the phone's audio output where the app's Beeper needs it: Robolectric's AudioTrack
 * shadow takes no 16-bit sample writes, so a MODE_STATIC track never gets its data and pause()
 * throws. This one takes them as a device does. It is registered for every test in
 * robolectric.properties, since the Beeper's track is process-wide.
 */
@Implements(AudioTrack.class)
public class ShadowStaticAudioTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        return sizeInShorts;
    }
}
