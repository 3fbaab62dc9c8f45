/*
 * Terrestrial TV port in which the tuned frequency and the intermediate frequency are the same
 * number. The min and max frequency are the converter's IF limits, and getIntermediateFreq reads
 * the multiplex frequency directly. The constructor restores the converter and power before it
 * installs a fresh multiplex. Span, transponder, converter and power are kept under terrestrial
 * preference keys, and transponders come from the terrestrial XML band chosen in the editor.
 */
package com.eltenex.finder500.base.ports;

import android.content.Context;

import com.eltenex.base.BaseBand;
import com.eltenex.base.BaseTransponder;
import com.eltenex.base.Multiplex;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.BaseXmlParser;
import com.eltenex.parsers.TerrestrialXmlParser;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class TerrestrialPort extends BasePort
{
	public static TerrestrialPort createPort()
	{
		return new TerrestrialPort();
	}

	private TerrestrialPort()
	{
		// The converter has to be in place before setTransponder, which checks compatibility
		// against its range.
		restoreConverter();
		setTransponder(Multiplex.createMultiplex());
	}

	@Override
	public void setIntermediateFreq(int freq)
	{
		if(freq == getIntermediateFreq())
		{
			return;
		}
		Multiplex transponder = getTransponder();
		// A hand-set frequency detaches the multiplex from any channel: channel 0, and system and
		// bandwidth -1, are written before the frequency. The value is not clamped here.
		transponder.setChannel(0);
		transponder.setSystem((byte) -1);
		transponder.setBandwidth(-1);
		transponder.setFrequency(freq);
	}

	@Override
	public int getIntermediateFreq()
	{
		// The IF is the multiplex frequency itself, with no conversion.
		return getTransponder().getFrequency();
	}

	@Override
	public void setFrequency(int freq)
	{
		getTransponder().setFrequency(freq);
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
		return converter.getMinIf();
	}

	@Override
	public int getMaxFreq()
	{
		return converter.getMaxIf();
	}

	@Override
	public void storeSpan(int span)
	{
		preferenceHelper.setSpanTer(span);
	}

	@Override
	public void restoreSpan()
	{
		int span = preferenceHelper.getSpanTer();
		setRdaMode(span > 0);
		// A positive stored span means rdaMode is on, and the magnitude becomes the span.
		setSpan(Math.abs(span));
	}

	@Override
	public Multiplex getTransponder()
	{
		return (Multiplex) super.getTransponder();
	}

	@Override
	void checkFrequencyChange()
	{
		//Stab
	}

	@Override
	public void lostCarrier()
	{
		// Stab
	}

	@Override
	public void loadTransponders(final Context context)
	{
		final int selected = preferenceHelper.getEditorSelectedTer();
		if(selected < 0)
		{
			return;
		}
		TerrestrialXmlParser parser = new TerrestrialXmlParser(context);
		parser.setParserListener(new BaseXmlParser.ParserListener() {
			@Override
			public void onParsed(ArrayList bandsList)
			{
				BaseBand band;
				// The band index is the selection divided by 1000, so 3007 picks band 3.
				band = (BaseBand)bandsList.get(selected/1000);
				setTranspondersList(band);
			}
		});
		parser.fetchXml();
	}

	@Override
	public CopyOnWriteArrayList<BaseTransponder> getTransponders()
	{
		// Returns the shared list itself, not a copy, with frequencies left as stored.
		return transpondersList;
	}

	@Override
	public Constants.WorkMode getWorkingMode()
	{
		return Constants.WorkMode.WM_TER;
	}

	@Override
	public void storeTransponder(BaseTransponder transponder)
	{
		preferenceHelper.setTerTransponder((Multiplex)transponder);
	}

	@Override
	public Multiplex restoreTransponder()
	{
		Multiplex transponder = preferenceHelper.getTerTransponder();
		if(transponder == null)
		{
			transponder = Multiplex.createMultiplex();
		}
		return transponder;
	}

	@Override
	public boolean isCompatible(BaseTransponder transponder)
	{
		return transponder instanceof Multiplex && converter.isContain(transponder.getFrequency());
	}

	@Override
	public void storeConverter(Converter converter)
	{
		preferenceHelper.setTerConverter(converter);
		preferenceHelper.setTerrestrialPower(getPowerMode());
	}

	@Override
	public void restoreConverter()
	{
		Converter converter = preferenceHelper.getTerConverter();
		if(converter == null)
		{
			// When no converter has been stored, a default descriptor is used.
			converter = Converter.createBandDescriptor(0, 0, 250, 950, 1);
		}
		setConverter(converter);
		// BasePort's setPowerMode maps a stored -1 to mode 0.
		setPowerMode(preferenceHelper.getTerrestrialPower());
	}

	@Override
	public void storeSelectionInfo(int selectedItem)
	{
		preferenceHelper.setEditorSelectedTer(selectedItem);
	}

    @Override
    public boolean isReadyForLock()
    {
        // Ready as soon as the multiplex is not empty.
        return !getTransponder().isEmpty();
    }

	@Override
	public String getPortInfo(String powerModeName)
	{
		// Yields " TV " followed by the power mode name.
		return String.format(Locale.getDefault(), " TV %s", powerModeName);
	}
}
