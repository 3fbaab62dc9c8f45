/*
 * Holds the tuning state that every port kind shares: one current transponder, a converter that
 * gives the frequency limits, a power mode, a span with its rdaMode flag, and one listener that
 * receives all change events. Subclasses supply the band-specific arithmetic and the preference
 * keys through the abstract store and restore methods. storeToPreferences and
 * restoreFromPreferences call those methods in a fixed order: converter, then transponder, then
 * span. setTransponder hooks the transponder's own listeners so that its updates and frequency
 * changes reach the port listener. Most getters dereference converter or transponder, so both must
 * be set before they are used.
 */
package com.eltenex.finder500.base.ports;

import android.content.Context;

import com.eltenex.base.BaseBand;
import com.eltenex.base.BaseTransponder;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BasePort implements Serializable
{
	final String TAG = getClass().getSimpleName();

	/**
	 * Static, so every port instance reads and writes the same helper.
	 */
	static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
	/**
	 * setTranspondersList replaces the whole contents when a band is loaded; the copy-on-write
	 * list lets readers keep iterating over the previous contents meanwhile.
	 */
	final CopyOnWriteArrayList<BaseTransponder> transpondersList = new CopyOnWriteArrayList<>();
	int powerMode = 0;
	BasePortListener listener = null;
	private boolean rdaMode;
	private int span = 1200;

	@SuppressWarnings("WeakerAccess")
	public interface BasePortListener
	{
		void onIntermediateFrequencyChanged();

		void onParametersChanged();

		void onTransponderUpdated();

		void onSpanUpdated();

		void onIncompatibleTransponder(BaseTransponder transponder);
	}

	public void setPortListener(BasePortListener listener)
	{
		this.listener = listener;
	}

	public Converter.Type getType()
	{
		return converter.getType();
	}

	@SuppressWarnings("WeakerAccess")
	public abstract int getMinFreq();

	@SuppressWarnings("WeakerAccess")
	public abstract int getMaxFreq();

	private BaseTransponder transponder = null;
	Converter converter = null;

	public abstract Constants.WorkMode getWorkingMode();

	public abstract void loadTransponders(Context context);

	public abstract CopyOnWriteArrayList<BaseTransponder> getTransponders();

	BasePort()
	{

	}

	public int getLof()
	{
		return 0;
	}

	public int getFrequency()
	{
		return transponder.getFrequency();
	}

	public abstract void setFrequency(int freq);

	public abstract int getIntermediateFreq();

	public abstract void setIntermediateFreq(int freq);

	public void setPowerMode(int powerMode)
	{
		// The comparison happens before -1 is mapped to 0, so asking for -1 while already at 0
		// still notifies the listener.
		if(this.powerMode == powerMode)
		{
			return;
		}
		this.powerMode = (powerMode==-1) ? 0 : powerMode;
		if(listener != null)
		{
			listener.onParametersChanged();
		}
	}

	public int getPowerMode()
	{
		return powerMode;
	}

	public int getMinIf()
	{
		return converter.getMinIf();
	}

	public int getMaxIf()
	{
		return converter.getMaxIf();
	}

	public void storeToPreferences()
	{
		storeConverter(getConverter());
		storeTransponder(getTransponder());
		// The span is stored signed: positive when rdaMode is on and negative when it is off. So
		// 1200 with rdaMode off is saved as -1200, and one stored number carries both values.
		storeSpan(getSpan() * (isRdaMode() ? 1 : -1));
	}

	public void restoreFromPreferences()
	{
		restoreConverter();
		// restoreConverter must run first, because setTransponder checks compatibility against the
		// converter's range.
		setTransponder(restoreTransponder());
		restoreSpan();
	}

	public int getSpan()
	{
		return span;
	}

	public void setSpan(int span)
	{
		this.span = span;
		// Each change is written to preferences at once, signed by the current rdaMode, so when
		// both change, setRdaMode has to be called before setSpan.
		storeSpan(span * (isRdaMode() ? 1 : -1));
		if(listener != null)
		{
			listener.onSpanUpdated();
		}
	}

	public Converter getConverter()
	{
		return converter;
	}

	public void setConverter(Converter converter)
	{
		this.converter = converter;
	}

	public BaseTransponder getTransponder()
	{
		return transponder;
	}

	public void setTransponder(BaseTransponder transponder)
	{
		if(transponder.isSame(getTransponder()))
		{
			return;
		}

		// An incompatible transponder is not rejected. It is moved to the middle of the port's
		// range (limits 250 and 950 give 600), has part of its parameters reset, and is then
		// adopted.
		if(!isCompatible(transponder))
		{
			transponder.setFrequency((getMinFreq() + getMaxFreq()) / 2);
			transponder.resetSomeParameters();
		}

		this.transponder = transponder;
		this.transponder.setTransponderListener(new BaseTransponder.TransponderListener() {
			@Override
			public void onTransponderUpdated()
			{
				if(listener != null)
				{
					listener.onTransponderUpdated();
				}
			}
		});

		// On a frequency change, the subclass reacts through checkFrequencyChange first, and only
		// then is the listener told that the intermediate frequency changed.
		this.transponder.setFrequencyListener(new BaseTransponder.FrequencyListener() {
			@Override
			public void onFrequencyChanged()
			{
				checkFrequencyChange();
				if(listener != null)
				{
					listener.onIntermediateFrequencyChanged();
				}
			}
		});

		if(listener != null)
		{
			listener.onTransponderUpdated();
		}
	}

	void setTranspondersList(BaseBand band)
	{
		transpondersList.clear();
		transpondersList.addAll(band.getTransponders());
		if(listener != null)
		{
			listener.onParametersChanged();
		}
	}

	public boolean isReverse()
	{
		// These are the types for which SatLnb computes the intermediate frequency as lof minus
		// the real frequency, so the IF falls as the real frequency rises.
		switch(getType())
		{
			case UN_C:
			case SI_C:
			case CIR_C:
			case SI_S:
				return true;
			default: return false;
		}
	}

	public boolean isRdaMode()
	{
		return rdaMode;
	}

	public void setRdaMode(boolean rdaMode)
	{
		this.rdaMode = rdaMode;
	}

	public abstract boolean isCompatible(BaseTransponder transponder);

	public abstract void storeConverter(Converter converter);

	public abstract void restoreConverter();

	public abstract void storeSpan(int span);

	public abstract void restoreSpan();

	public abstract void storeSelectionInfo(int selection);

	public abstract void storeTransponder(BaseTransponder transponder);

	public abstract BaseTransponder restoreTransponder();

	abstract void checkFrequencyChange();

	public abstract boolean isReadyForLock();

	public abstract String getPortInfo(String powerModeName);

	public abstract void lostCarrier();

	public int getMaxSpan()
	{
		// Width of the whole tunable range; for example, limits 250 and 950 give 700.
		return Math.abs(getMaxFreq() - getMinFreq());
	}
}
