/*
 * Abstract transponder holding a frequency, two optional listeners, Gson serialization and a
 * coverage test. Subclasses define bandwidth, emptiness, sameness, XML and info text.
 */
package com.eltenex.base;

import com.google.gson.Gson;

import java.io.Serializable;

public abstract class BaseTransponder implements Serializable{

    private TransponderListener listener;
    private FrequencyListener frequencyListener;
    private int frequency;

    public void setTransponderListener(TransponderListener l){
        this.listener=l;
    }

    public void setFrequencyListener(FrequencyListener l){
        this.frequencyListener =l;
    }

    BaseTransponder(){frequency=0;}
    public BaseTransponder(int frequency){
        this.frequency=frequency;
    }

    /**
     * A package-private hook that lets subclasses notify the transponder listener after a change.
     */
    void updateInfo(){
        if (listener!=null) listener.onTransponderUpdated();
    }

    public abstract String toXmlString();

    public int getFrequency(){return frequency;}

    public void setFrequency(int frequency){
        // Setting the current value returns early, so the listener is not fired.
        if (this.frequency==frequency) return;

        // Non-positive values are clamped to 0; for example, -5 is stored as 0.
        this.frequency=frequency<=0 ? 0 : frequency;

        if (this.frequencyListener !=null) this.frequencyListener.onFrequencyChanged();
    }

    public abstract boolean isSame(BaseTransponder t);

    public String serialize(){
        // Serializes the fields of the runtime subclass, not just the base class.
        return new Gson().toJson(this);
    }

    public abstract void resetSomeParameters();

    public abstract String toInfoString(int displayFrequency);

    public boolean isCircular(){
        return false;
    }

    public abstract float getBandwidthMhz();
    public abstract boolean isEmpty();

    public boolean covers(int freq){
        // The test is strict: with frequency 500 and a bandwidth of 8 MHz, 503 gives |500-503| = 3
        // < 4, which is covered, while 504 gives 4 < 4, which is not.
        return (Math.abs(getFrequency()-freq)<(getBandwidthMhz()/2));
    }

    public interface TransponderListener{
        void onTransponderUpdated();
    }

    public interface FrequencyListener{
        void onFrequencyChanged();
    }
}
