/*
 * Wireless port whose transponder frequency is 1000 times the converter's IF units. getMinFreq,
 * getMaxFreq and setIntermediateFreq multiply by 1000, and getIntermediateFreq divides back down.
 * Frequency changes on the transponder reach checkFrequencyChange through BasePort's listener.
 * Once loadTransponders has enabled showTransponders, that method names the current transponder
 * after the band entry covering its IF. State is persisted under wireless preference keys, and
 * isReadyForLock always answers false.
 */
package com.eltenex.finder500.base.ports;

import android.content.Context;

import com.eltenex.base.BaseBand;
import com.eltenex.base.BaseTransponder;
import com.eltenex.base.WirelessTransponder;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.BaseXmlParser;
import com.eltenex.parsers.WirelessXmlParser;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class WirelessPort extends BasePort
{
	/**
	 * Read from preferences in loadTransponders; until then it is false and no names are looked
	 * up.
	 */
	private boolean showTransponders;

	public static WirelessPort createPort()
	{
		return new WirelessPort();
	}

	private WirelessPort()
	{
		restoreConverter();
		WirelessTransponder transponder = WirelessTransponder.createWirelessTransponder();
		setTransponder(transponder);
	}

	@Override
	public int getMinIf()
	{
		return converter.getMinIf();
	}

	@Override
	public int getMaxIf()
	{
		return converter.getMaxIf();
	}

	@Override
	public int getMinFreq()
	{
		return converter.getMinIf() * 1000;
	}

	@Override
	public int getMaxFreq()
	{
		return converter.getMaxIf() * 1000;
	}

	@Override
	public int getIntermediateFreq()
	{
		// Integer division truncates, so 1805600 becomes 1805.
		return getFrequency() / 1000;
	}

	@Override
	public void setFrequency(int freq)
	{
        getTransponder().setFrequency(freq);
    }

    @Override
    public void setIntermediateFreq(int freq)
    {
        WirelessTransponder transponder = getTransponder();
        // The name is cleared before the new frequency is written, and the IF is scaled up, so 900
        // is stored as 900000. Neither clamping nor an equality check is applied.
        transponder.setName("");
        transponder.setFrequency(freq*1000);
    }

	@Override
	public void storeSpan(int span)
	{
		preferenceHelper.setSpanWrl(span);
	}

	@Override
	public void restoreSpan()
	{
		int span = preferenceHelper.getSpanWrl();
		setRdaMode(span > 0);
		setSpan(Math.abs(span));
	}

	@Override
	public WirelessTransponder getTransponder()
	{
		return (WirelessTransponder) super.getTransponder();
	}

	@Override
	void checkFrequencyChange()
	{
		if(!showTransponders)
		{
			return;
		}
		WirelessTransponder transponder = getTransponder();
		// getTransponders returns entries already scaled down by 1000, so covers is tested in the
		// same units as this IF. The first covering entry wins, and with no match the name becomes
		// empty.
		int f = getIntermediateFreq();
		String name = "";
		for(BaseTransponder i : getTransponders())
		{
			if(i.covers(f))
			{
				name = ((WirelessTransponder)i).getName();
				break;
			}
		}
		transponder.setName(name);
	}

	@Override
	public void loadTransponders(final Context context)
	{
		final int selected = preferenceHelper.getEditorSelectedWrl();
		// The flag is read before the selection check, so it is updated even when no band is
		// loaded.
		showTransponders = preferenceHelper.getShowTransponders();
		if(selected < 0)
		{
			return;
		}

		final WirelessXmlParser parser = new WirelessXmlParser(context);
		parser.setParserListener(new BaseXmlParser.ParserListener() {
			@Override
			public void onParsed(ArrayList bandsList)
			{
				BaseBand band;
				// The band index is the selection divided by 1000.
				band = (BaseBand) bandsList.get(selected/1000);
				setTranspondersList(band);
			}
		});
		parser.fetchXml();
	}

	@Override
	public CopyOnWriteArrayList<BaseTransponder> getTransponders()
	{
		CopyOnWriteArrayList<BaseTransponder> list = new CopyOnWriteArrayList<>();

		for(BaseTransponder i : transpondersList)
		{
			// Each call builds new transponders in IF units, copying bandwidth and name.
			WirelessTransponder transponder = WirelessTransponder.createWirelessTransponder();
			transponder.setFrequency(i.getFrequency() / 1000);
			transponder.setBandwidth(((WirelessTransponder)i).getBandwidth());
            transponder.setName(((WirelessTransponder)i).getName());
            list.add(transponder);
		}
		return list;
	}

	@Override
	public Constants.WorkMode getWorkingMode()
	{
		return Constants.WorkMode.WM_WRL;
	}

	@Override
	public void storeTransponder(BaseTransponder transponder)
	{
		preferenceHelper.setWrlTransponder((WirelessTransponder)transponder);
	}

	@Override
	public WirelessTransponder restoreTransponder()
	{
		WirelessTransponder transponder = preferenceHelper.getWrlTransponder();
		if(transponder == null)
		{
			transponder = WirelessTransponder.createWirelessTransponder();
		}
		return transponder;
	}

	@Override
	public boolean isCompatible(BaseTransponder transponder)
	{
		// The frequency is scaled down by 1000 before the range check, to match the converter's
		// units.
		return transponder instanceof WirelessTransponder && converter.isContain(transponder.getFrequency()/1000);
	}

	@Override
	public void storeConverter(Converter converter)
	{
		// Stores the port's current converter; storeToPreferences passes that same converter.
		preferenceHelper.setWrlConverter(getConverter());
		preferenceHelper.setWirelessPower(getPowerMode());
	}

	@Override
	public void restoreConverter()
	{
		Converter converter = preferenceHelper.getWrlConverter();
		if(converter == null)
		{
			// When no converter has been stored, a default descriptor is used.
			converter = Converter.createBandDescriptor(0, 0, 250, 2250, 2);
		}
		setConverter(converter);
		setPowerMode(preferenceHelper.getWirelessPower());
	}

	@Override
	public void storeSelectionInfo(int selectedItem)
	{
		preferenceHelper.setEditorSelectedWrl(selectedItem);
	}
	
    @Override
    public String getPortInfo(String powerModeName)
    {
	    return String.format(Locale.getDefault(), " GSM %s", powerModeName);
    }

	@Override
	public boolean isReadyForLock()
	{
		// Always false, so this port never reports readiness to lock.
		return false;
	}

	@Override
	public void lostCarrier()
	{
		// Stab
	}
}
