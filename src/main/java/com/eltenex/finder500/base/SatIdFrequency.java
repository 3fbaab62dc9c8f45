package com.eltenex.finder500.base;

/**
 * A frequency seen during satellite identification and its state: 101 carrier, 102 demod lock,
 * 103 no carrier, 104 was carrier, 105 was locked.
 */
public class SatIdFrequency {
    private final int frequency;
    private int state;

    public SatIdFrequency(int frequency, int state) {
        this.frequency = frequency;
        this.state = state;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
