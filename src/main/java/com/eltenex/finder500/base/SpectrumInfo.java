/*
 * Turns analyzer packets into a spectrum of normalized levels and keeps a running max, min,
 * modified moving average and a fixed one-in-ten average for each bin. dispatchPacket writes raw
 * samples into updateBuffer, then update scales them into levels, copyMaxMin folds them into the
 * derived lists, and the listener is told. setSpectrumNumPackets sizes every list and the buffer
 * together, so they must be reallocated as a group. A reference level of -1 starts a background
 * task that steps refLevel until the spectrum sits inside a target band.
 */
package com.eltenex.finder500.base;

import android.os.AsyncTask;

import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Decodes the spectrum packets coming from the analyzer module and keeps the
 * current, max, min and average levels of the spectrum. A listener is notified
 * whenever the levels or the reference level change.
 */
public class SpectrumInfo{
	public static final String TAG = "SpectrumInfoN";
	private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
	/**
	 * Starts at -1 so the first non-negative peak always replaces it.
	 */
	private float spectrumMaxLevel = -1;
	private long spectrumMaxTime = -1;
	private float spectrumMinLevel = Float.MAX_VALUE;
	/**
	 * Far in the past, so the first update with showMin enabled resets the min window.
	 */
	private long spectrumMinTime = -100000;
	private boolean autoRefLevel;
	private SpectrumInfoListener listener;
	private short[] updateBuffer;
	private List<Float> levels;
	private List<Float> maxLevels;
	private List<Float> minLevels;
	private List<Float> avgLevels;
	private List<Float> avg10Levels;
	private float mma = 1;
	private boolean showSpectrum;
	private boolean showMax;
	private boolean showMin;
	private boolean showAvg;
	/**
	 * Window in milliseconds after which the max and min holds are cleared and restarted from the
	 * current levels.
	 */
	private int maxSpectrumDelay;
	private int refLevel;
	private boolean inverse;
	private boolean refLevelCal;
	private int spectrumNumPackets;
	private boolean isFirst;
	private int firstPacketCounter;

	/**
	 * The field starts at 0, so passing 3 does not hit the early return and allocates 300 bins.
	 */
	private SpectrumInfo() {
		setSpectrumNumPackets(3);

		isFirst = true;
		firstPacketCounter = 0;
	}

	static SpectrumInfo createSpectrumInfo() {
		return new SpectrumInfo();
	}

	public int getSize() {
		// Each packet fills 100 slots, so 3 packets give 300 bins.
		return spectrumNumPackets * 100;
	}

	void setSpectrumInfoListener(SpectrumInfoListener listener) {
		this.listener = listener;
	}

	/**
	 * While isFirst is set, avg10Levels is not touched. With 3 packets the counter goes 0→1→2→3
	 * over three calls, and the fourth call clears isFirst, so averaging starts on the fifth call.
	 */
	private void copyMaxMin(List <Float> levelsMax, List <Float> levelsMin, List <Float> levels) {
		int TotalPeaks = levels.size();

		ListIterator <Float> iter4Spec = levels.listIterator();
		ListIterator <Float> iter4Max = levelsMax.listIterator();
		ListIterator <Float> iter4Min = levelsMin.listIterator();
		ListIterator <Float> iter4Avg = avgLevels.listIterator();
		ListIterator <Float> iter4Avg10= avg10Levels.listIterator();

		if(isFirst){
			for (int i = 0; i < TotalPeaks; i++)
			{
				Float value = iter4Spec.next();

				// During the first packets both max and min are seeded with the larger value
				iter4Max.set(Math.max(value, iter4Max.next()));
				iter4Min.set(Math.max(value, iter4Min.next()));
			}

			// seed the average with the current levels
			Collections.copy(avgLevels, this.levels);

			if(firstPacketCounter < spectrumNumPackets)
				firstPacketCounter++;
			else
				isFirst = false;
		}else{
			for (int i = 0; i < TotalPeaks; i++)
			{
				Float value = iter4Spec.next();

				// Calculates the maximum and the minimum to each segment with the new spectrum values
				iter4Max.set(Math.max(value, iter4Max.next()));
				iter4Min.set(Math.min(value, iter4Min.next()));


				// MMA , AKA Modified Moving Average.
				iter4Avg.set((value + (mma - 1) * iter4Avg.next()) / mma);

				// Moving average with a fixed weight of 1/10
				iter4Avg10.set((value + iter4Avg10.next() * 9.0f) / 10.0f);
			}
		}
	}

	public List<Float> getLevels() {
		return levels;
	}

	public List<Float> getMaxLevels() {
		return maxLevels;
	}

	public List<Float> getMinLevels() {
		return minLevels;
	}

	public List<Float> getAvgLevels() {
		return avgLevels;
	}

	/**
	 * The max and min holds and the peak are taken from the previous frame's levels, because the
	 * new samples are written only after these checks.
	 */
	private void update(short[] levels) {
		float spectrumMax;
		Float levelMax;
		Float levelMin;

		// if it is time to reset the max value then do it
		if ((System.currentTimeMillis() - spectrumMaxTime) > maxSpectrumDelay) {
			spectrumMaxLevel = -1;
			spectrumMaxTime = System.currentTimeMillis();
			Collections.copy(maxLevels, this.levels);
		}

		// extract the max value from the spectrum sample
		if (!this.levels.isEmpty()) {
			levelMax = Collections.max(this.levels);
			levelMin = Collections.min(this.levels);
			spectrumMax = levelMax;
		} else {
			levelMax = 0f;
			levelMin = 0f;
			spectrumMax = 0f;
		}

		// check if max is bigger than max hold max and set new max if needed
		if (spectrumMax > spectrumMaxLevel) {
			spectrumMaxLevel = spectrumMax;
			spectrumMaxTime = System.currentTimeMillis();
		}
		if (levelMax > 0) {
			// With a max of 0.8 and a min of 0.2 this gives 153.
			int renderableLevel = (int) ((levelMax - levelMin) * 255);
			if (listener != null) {
				listener.onMaxLevelChanged(renderableLevel);
			}
		}

		// do the same for min if required
		if (showMin) {
			if ((System.currentTimeMillis() - spectrumMinTime) > maxSpectrumDelay) {
				spectrumMinLevel = Float.MAX_VALUE;
				spectrumMinTime = System.currentTimeMillis();
				Collections.copy(minLevels, this.levels);
			}
			if (levelMin < spectrumMinLevel) {
				spectrumMinLevel = levelMin;
				spectrumMinTime = System.currentTimeMillis();
			}
		}

		// The loop is bounded by this.levels, which has the same length as updateBuffer because
		// both come from getSize.
		for (int i = 0; i < this.levels.size(); i++) {
			float updateLevel = (float) levels[i] / Constants.SPECTRUM_MAX_LEVEL;
			this.levels.set(i, updateLevel);
		}

		copyMaxMin(maxLevels, minLevels, this.levels);

		if (listener != null) {
			listener.onLevelUpdated();
		}
	}

	void dispatchPacket(byte[] hidDataPacket) {
		// The low nibble of byte 1 selects the packet slot. For example, 0x21 gives offset 100.
		int offset = ((hidDataPacket[1] & 0xf) * 100);

		switch (hidDataPacket[1] & 0xff) {
		case 32:
		case 33:
		case 34:
			// 16-bit big-endian samples, each written to two adjacent slots
			if ((offset + 100) <= updateBuffer.length) {
				// Reads 50 big-endian pairs from bytes 2 to 101 and duplicates each pair's value,
				// so one packet still covers 100 bins.
				for (int a = 0; a < 100; a = a + 2) {
					int highByte = (hidDataPacket[a + 2] & 0xff);
					int lowByte = (hidDataPacket[a + 3] & 0xff);

					updateBuffer[offset + a] = (short) ((256 * highByte) + lowByte);
					updateBuffer[offset + a + 1] = (short) ((256 * highByte) + lowByte);
				}
			}

			update(updateBuffer);
			break;

		case 0:
		case 1:
		case 2:
		case 128:
		case 129:
		case 130:
		case 131:
		case 132:
		case 133:
		case 134:
		case 135:
		case 136:
		case 137:
		case 138:
		case 139:
			// 8-bit samples
			if ((offset + 100) <= updateBuffer.length) {
				for (int a = 0; a < 100; a = a + 1) {
					updateBuffer[offset + a] = (short) (hidDataPacket[a + 2] & 0xff);
				}
			}

		//////======= fall through =======>>>> //////
		default:
			update(updateBuffer);
			break;
		}
	}

	private void setMaxSpectrumDelay(int maxSpectrumDelay) {
		this.maxSpectrumDelay = maxSpectrumDelay;
	}

	public void setMma(float mma) {
		this.mma = Math.max(1, mma);
	}

	private void whatToShow(boolean showSpectrum, boolean showMax, boolean showMin, boolean showAvg) {
		this.showSpectrum = showSpectrum;
		this.showMax = showMax;
		this.showMin = showMin;
		this.showAvg = showAvg;
	}

	public boolean isShowMax() {
		return showMax;
	}

	public boolean isShowMin() {
		return showMin;
	}

	public boolean isShowAvg() {
		return showAvg;
	}

	public boolean isShowSpectrum() {
		return showSpectrum;
	}

	public int getRefLevel() {
		return refLevel;
	}

	public void setRefLevel(int refLevel) {
		// -1 leaves refLevel unchanged and starts AutoLevelTask. The listener receives the current
		// level with auto set to true.
		if (refLevel == -1) {
			new AutoLevelTask().execute();
		} else {
			if (refLevel < Constants.REFL_MIN) {
				this.refLevel = Constants.REFL_MIN;
			} else if (refLevel > Constants.REFL_MAX) {
				this.refLevel = Constants.REFL_MAX;
			} else {
				this.refLevel = refLevel;
			}

		}

		if (listener != null) {
			listener.onRefLevelChanged(this.refLevel, refLevel == -1);
		}
	}

	public boolean isRefLevelCal() {
		return refLevelCal;
	}

	private void setRefLevelCal(boolean refLevelCal) {
		this.refLevelCal = refLevelCal;
	}

	/**
	 * The working mode chooses which stored reference level to apply; any other mode keeps the
	 * current one.
	 */
	void restorePreferences() {
		setMaxSpectrumDelay(preferenceHelper.getMaxSpectrumDelay());
		switch (preferenceHelper.getWorkingMode()) {
		case WM_SAT:
			setRefLevel(preferenceHelper.getRefLevel());
			break;
		case WM_TER:
			setRefLevel(preferenceHelper.getRefLevelTer());

			break;
		case WM_WRL:
			setRefLevel(preferenceHelper.getRefLevelWrl());
			break;
		default:
			break;
		}
		setRefLevelCal(preferenceHelper.getRefLevelCal());
		// The lists are reallocated, and their history lost, only when the packet count changes.
		setSpectrumNumPackets(preferenceHelper.getSpectrumNumPackets());
		whatToShow(preferenceHelper.getShowSpectrumLevels(), preferenceHelper.getShowSpectrumMax(),
				preferenceHelper.getShowSpectrumMin(), preferenceHelper.getShowSpectrumAvg());
		setMma(preferenceHelper.getSpectrumMma());
	}

	/**
	 * Zeroes all five lists, including minLevels, and restarts the warm-up phase. Collections.copy
	 * works here because all lists share one size.
	 */
	public void reset() {
		Collections.fill(levels, (float) 0);

		Collections.copy(maxLevels, levels);
		Collections.copy(minLevels, levels);
		Collections.copy(avgLevels, levels);
		Collections.copy(avg10Levels, levels);

		isFirst = true;
		firstPacketCounter = 0;

		if (listener != null) {
			listener.onLevelUpdated();
			listener.onMaxLevelChanged(0);
		}

	}

	/**
	 * Returning early when the count is unchanged keeps the accumulated levels.
	 */
	private void setSpectrumNumPackets(int spectrumNumPackets) {
		if (spectrumNumPackets == this.spectrumNumPackets)
			return;

		this.spectrumNumPackets = spectrumNumPackets;

		int size = getSize();

		// AutoLevelTask reads levels from a background thread, and these wrappers synchronize each
		// single call.
		levels = Collections.synchronizedList(new ArrayList<Float>(size));
		maxLevels = Collections.synchronizedList(new ArrayList<Float>(size));
		minLevels = Collections.synchronizedList(new ArrayList<Float>(size));
		avgLevels = Collections.synchronizedList(new ArrayList<Float>(size));
		avg10Levels= Collections.synchronizedList(new ArrayList<Float>(size));

		for (int i = 0; i < size; i++) {
			levels.add((float) 0);
			maxLevels.add((float) 0);
			// Min bins start at Float.MAX_VALUE.
			minLevels.add(Float.MAX_VALUE);
			avgLevels.add((float) 0);
			avg10Levels.add((float) 0);
		}

		updateBuffer = new short[size];
	}

	/**
	 * A one-element sublist makes this the index of the first bin holding the maximum. For [0.1,
	 * 0.5, 0.5] it returns 1.
	 */
	public int getMaxAvgIndex() {
		Float max = Collections.max(avg10Levels);
		List <Float> maxList = Collections.synchronizedList(new ArrayList<Float>(1));

		maxList.add(max);

		return Collections.indexOfSubList(avg10Levels, maxList);
	}

	public boolean isInverse() {
		return inverse;
	}

	public void setInverse(boolean inverse) {
		this.inverse = inverse;
	}

	/**
	 * Lowers the level while the spectrum is low (min < 0.3 and max < 0.75) and raises it while
	 * min > 0.4 or max > 0.85. It stops inside the band or when it reaches a limit, and publishes
	 * each step.
	 */
	private class AutoLevelTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			autoRefLevel = true;

			while (autoRefLevel) {
				Float min = Collections.min(levels);
				Float max = Collections.max(levels);

				int newRefLevel = refLevel;

				if (min < 0.3 && max < 0.75) {
					newRefLevel -= Constants.REFL_STEP;
					if (newRefLevel <= Constants.REFL_MIN) {
						newRefLevel = Constants.REFL_MIN;
						autoRefLevel = false;
					}
				} else if (min > 0.4 || max > 0.85) {
					newRefLevel += Constants.REFL_STEP;
					if (newRefLevel >= Constants.REFL_MAX) {
						newRefLevel = Constants.REFL_MAX;
						autoRefLevel = false;
					}
				} else {
					autoRefLevel = false;
				}

				publishProgress(newRefLevel);

				try {
					// Waits so that new packets can refresh levels before the next decision.
					Thread.sleep(780L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread. Going through setRefLevel clamps the step and notifies the
			// listener with auto set to false.
			setRefLevel(values[0]);
		}
	}

	public static interface SpectrumInfoListener {
		void onLevelUpdated();
		void onRefLevelChanged(int refLevel, boolean auto);
		void onMaxLevelChanged(int level);
	}
}
