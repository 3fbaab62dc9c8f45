/*
 * Records one spectrum check result: it keeps the current in mA and converts the highest and
 * lowest of the device's average spectrum levels with level*50+30, cast to int, then reports their
 * difference and the minimum as text.
 */
package com.eltenex.finder500.reports;

import com.eltenex.finder500.base.DrhdDevice;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CheckReportSpectrumRangeItem extends CheckReportItem {

    private int maxAverage;
    private int minAverage;
    private int amperage;

    public CheckReportSpectrumRangeItem(int testID, DrhdDevice device, int amperage){
        super(testID);

        this.amperage = amperage;

        List<Float> averageSpectrum = device.getSpectrumInfo().getAvgLevels();
        // The average list must not be empty, or Collections.max throws; a level of 0.5 gives
        // 0.5*50+30 = 55, and a level of 0.33 gives 46.5, which the cast truncates to 46.
        this.maxAverage = (int) ((Collections.max(averageSpectrum))*50.0F + 30.0F);

        this.minAverage =(int)((Collections.min(averageSpectrum))*50.0F + 30.0F);
    }

    public int avgRange(){
        return maxAverage - minAverage;
    }

    public int getMinAverage(){
        return minAverage;
    }

    public String getReportResults(){
        return String.format(Locale.getDefault(), "Range %ddB, from %ddB, %dmA", avgRange(), minAverage, amperage);
    }
}
