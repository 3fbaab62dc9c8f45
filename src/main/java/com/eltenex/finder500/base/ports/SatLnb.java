/*
 * Models a satellite port behind an LNB, translating between a transponder's real frequency and
 * the intermediate frequency by adding or subtracting lof according to the converter type. The
 * power mode packs two bits: +2 sets the voltage high (any mode above 3), and +1 sets the tone22k
 * bit, so 2 is low voltage without tone and 5 is high voltage with tone. Once a transponder
 * exists, setting a converter or a transponder re-detects lof. setLof then runs checkPower, which
 * for UN_KU and CIR_KU aligns the power bits with the transponder's polarization and band. Span,
 * transponder, converter and power are persisted under satellite preference keys.
 */
package com.eltenex.finder500.base.ports;

import android.content.Context;

import com.eltenex.base.BaseBand;
import com.eltenex.base.BaseTransponder;
import com.eltenex.base.Polarization;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.BaseXmlParser;
import com.eltenex.parsers.SatelliteXmlParser;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class SatLnb extends BasePort
{
	private static final String TAG = "SatLnb";
	private int lof;

	private SatLnb()
	{
		// restoreConverter runs before any transponder exists, so setConverter skips lof detection
		// and setPowerMode stops right after storing the mode; the following setTransponder does
		// both.
		restoreConverter();
		final Transponder transponder = Transponder.createTransponder();
		transponder.setFrequency((getMinFreq() + getMaxFreq())/2);
		setTransponder(transponder);
	}

	public static SatLnb createPort()
	{
		return new SatLnb();
	}

	private void setTone22k(boolean tone22k)
	{
		// Only modes 2 to 5 are touched. Setting the tone bit moves 2 to 3 or 4 to 5, and clearing
		// it moves 3 to 2 or 5 to 4. The listener is notified even when the bit already matched.
		switch(powerMode)
		{
			case 2:
			case 4:
				if(tone22k)
				{
					powerMode += 1;
				}
				if(listener != null)
				{
					listener.onParametersChanged();
				}
				break;
			case 3:
			case 5:
				if(!tone22k)
				{
					powerMode -= 1;
				}
				if(listener != null)
				{
					listener.onParametersChanged();
				}
				break;
		}
	}

	public boolean isvHigh()
	{
		return powerMode > 3;
	}

	private void setvHigh(boolean vHigh)
	{
		if(vHigh == isvHigh())
		{
			return;
		}

		// Adding or removing 2 flips the voltage bit and keeps the tone bit, so 3 becomes 5.
		if(vHigh)
		{
			if(!isvHigh())
			{
				powerMode += 2;
			}
		} else
		{
			if(isvHigh())
			{
				powerMode -= 2;
			}
		}
		if(listener != null)
		{
			listener.onParametersChanged();
		}
	}

	@Override
	public int getLof()
	{
		return lof;
	}

	@Override
	public void setConverter(Converter converter)
	{
		super.setConverter(converter);
		// Span is the IF width, so 950–2150 gives 1200, and widths over 100 turn rdaMode on first,
		// so setSpan stores the span with that sign. lof is set only once a transponder exists,
		// which is not yet true during construction.
		final int span = converter.getMaxIf() - converter.getMinIf();
		setRdaMode(span > 100);
		setSpan(span);
		final Transponder transponder = getTransponder();
		if(transponder != null)
		{
			setLof(converter.detectLof(transponder.getFrequency()));
		}
	}

	private void setLof(int lof)
	{
		if(this.lof != lof)
		{
			this.lof = lof;
		}
		// checkPower runs even when lof is unchanged, so every call resyncs the power bits with
		// the transponder.
		checkPower();
	}

	@Override
	public void setPowerMode(int powerMode)
	{
		if(this.powerMode == powerMode)
		{
			return;
		}

		int oldPower = this.powerMode;
		int oldFreq = getIntermediateFreq();

		// A stored -1 is read as mode 2. During construction the transponder is null, so the
		// method stops here without corrections or notification.
		this.powerMode = (powerMode==-1) ? 2 : powerMode;
		Transponder transponder = getTransponder();
		if(transponder == null)
		{
			return;
		}
		// Corrections
		if(converter.getType() == Converter.Type.UN_KU)
		{
			// For UN_KU the mode decides both polarization and lof. Modes 2 and 3 need a
			// polarization that is not vHigh and modes 4 and 5 need one that is, so the
			// polarization value is stepped by one toward the wanted side.
			transponder.resetSomeParameters();
			switch(powerMode)
			{
				case 2:
				case 3:
					if(transponder.getPolarization().isvHigh())
					{
						transponder.setPolarization(transponder.getPolarization().getValue() + 1);
					}
					break;
				case 4:
				case 5:
					if(!transponder.getPolarization().isvHigh())
					{
						transponder.setPolarization(transponder.getPolarization().getValue() - 1);
					}
					break;
				default:
					break;
			}

			// Tone modes 3 and 5 take the converter's high frequency as lof, and the others take
			// the low one. Re-applying oldFreq keeps the IF and recomputes the real frequency. For
			// example, IF 1200 with lof moving from 9750 to 10600 moves the real frequency from
			// 10950 to 11800.
			lof = (powerMode==3 || powerMode==5) ? converter.getHighFreq() : converter.getLowFreq();
			setIntermediateFreq(oldFreq);
		} else
		{
			// A step of exactly 2 means only the voltage bit changed, and that resets part of the
			// transponder's parameters.
			if(Math.abs(powerMode - oldPower) == 2)
			{
				if(getTransponder() != null)
				{
					getTransponder().resetSomeParameters();
				}
			}
		}

		if(listener != null)
		{
			listener.onParametersChanged();
		}
	}

	@Override
	public int getPowerMode()
	{
		return powerMode;
	}

	private void set_Lof(int lof)
	{
		int oldF = getFrequency();
		this.lof = lof;

		int ndf;
		if(converter.getType() == Converter.Type.UN_C)
		{
			if(this.lof == 5750)
			{
				ndf = getIntermediateFreq() + 600;
			} else
			{
				ndf = getIntermediateFreq() - 600;
			}
		} else
		{
			ndf = lof>0 & lof<7000 ? lof - oldF:oldF - lof;
			ndf = StrictMath.min(StrictMath.max(ndf, converter.getMinIf()), converter.getMaxIf());
		}

		setIntermediateFreq(ndf);
		setSpan(getSpan());
	}

	@Override
	public int getIntermediateFreq()
	{
		Transponder transponder = getTransponder();
		if(transponder == null)
		{
			return 0;
		}

		return calcIntermediateFrequency(transponder.getFrequency());
	}

	@Override
	public void setIntermediateFreq(int freq)
	{
		// The equality test uses the value as given; only after it is the value clamped into the
		// converter's IF range.
		if(getIntermediateFreq() == freq)
		{
			return;
		}
		freq = Math.max(converter.getMinIf(), Math.min(converter.getMaxIf(), freq));

		Transponder transponder = getTransponder();
		if(converter.getType() == Converter.Type.UN_C)
		{
			// For UN_C the IF picks lof: below 1550 takes the low frequency, otherwise the high
			// one. This has to happen before calcRealFrequency uses lof.
			setLof((freq < 1550) ? converter.getLowFreq() : converter.getHighFreq());
		}
		transponder.setFrequency(calcRealFrequency(freq));
		transponder.resetSomeParameters();

		if(listener != null)
		{
			listener.onIntermediateFrequencyChanged();
		}
	}

	@Override
	public void setFrequency(int freq)
	{
	}

	@Override
	void checkFrequencyChange()
	{
		return;
	}

	@Override
	public Transponder getTransponder()
	{
		return (Transponder)super.getTransponder();
	}

	@Override
	public void setTransponder(BaseTransponder transponder)
	{
		super.setTransponder(transponder);
		// This runs even when super returned early for the same transponder, so every call
		// re-derives lof and the power bits from the current frequency.
		setLof(converter.detectLof(getTransponder().getFrequency()));
	}

	@Override
	public void loadTransponders(final Context context)
	{
		final int selected = preferenceHelper.getEditorSelectedSat();
		if(selected < 0)
		{
			return;
		}
		final SatelliteXmlParser parser = new SatelliteXmlParser(context);
		parser.setParserListener(new BaseXmlParser.ParserListener() {
			@Override
			public void onParsed(ArrayList bandsList)
			{
				BaseBand band;
				// The stored selection keeps the band index in its thousands, so 2015 selects band
				// 2. An index past the end of the parsed list falls back to band 0.
				int index = selected/1000;
				if(index >= bandsList.size())
				{
					index = 0;
				}
				band = (BaseBand) bandsList.get(index);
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
			// Returns new Transponder objects built from the stored ones. Only entries on the same
			// voltage side as the current power mode have their frequency turned into an IF; the
			// rest keep their real frequency.
			Transponder item = (Transponder) i;

			Polarization polarization = item.getPolarization();
			Transponder transponder = new Transponder(item);
			if(isvHigh() == polarization.isvHigh())
			{
				transponder.setFrequency(calcIntermediateFrequency(item.getFrequency()));
			}
			list.add(transponder);
		}
		return list;
	}

	@Override
	public Constants.WorkMode getWorkingMode()
	{
		return Constants.WorkMode.WM_SAT;
	}

	private int calcRealFrequency(int freq)
	{
		switch (getType())
		{
			case CIR_C:
			case SI_S:
			case SI_C:
			case UN_C:
				// The listed types count down from lof; every other type adds the IF to lof.
				return lof - freq;
			default:
				return lof + freq;
		}
	}

	private int calcIntermediateFrequency(int freq)
	{
		switch (getType())
		{
			case CIR_C:
			case SI_S:
			case SI_C:
			case UN_C:
				// For these types the IF is lof minus the real frequency, so lof 5150 and 3900
				// give 1250. Ku and Ka types subtract lof instead, and any other type passes the
				// frequency through unchanged.
				return lof - freq;
			case CIR_KU:
			case SI_KA:
			case UN_KU:
			case SI_KU:
				return freq - lof;
			default:
				return freq;
		}
	}


	@Override
	public int getMinFreq()
	{
		return converter.getMinFreq();
	}

	@Override
	public int getMaxFreq()
	{
		return converter.getMaxFreq();
	}

	@Override
	public void storeSpan(int span)
	{
		preferenceHelper.setSpan(span);
	}

	@Override
	public void restoreSpan()
	{
		int span = preferenceHelper.getSpan();
		// The sign written through storeSpan restores rdaMode, and the magnitude becomes the span.
		setRdaMode(span > 0);
		setSpan(Math.abs(span));
	}

	@Override
	public void storeTransponder(BaseTransponder transponder)
	{
		preferenceHelper.setSatTransponder((Transponder)transponder);
	}

	@Override
	public BaseTransponder restoreTransponder()
	{
		Transponder transponder = preferenceHelper.getSatTransponder();
		if(transponder == null)
		{
			transponder = Transponder.createTransponder();
		}
		return transponder;
	}

	@Override
	public boolean isCompatible(BaseTransponder transponder)
	{
		// The check uses the real frequency, not the IF.
		return transponder instanceof Transponder && converter.isContain(transponder.getFrequency());
	}

	@Override
	public void storeConverter(Converter converter)
	{

		preferenceHelper.setSatConverter(converter);
		preferenceHelper.setSatPower(getPowerMode());
	}


	@Override
	public void restoreConverter()
	{
		Converter converter = preferenceHelper.getSatConverter();
		if(converter == null)
		{
			// When no converter has been stored, a default descriptor is used.
			converter = Converter.createBandDescriptor(0, 0, 950, 2150, 0);
		}
		// setConverter runs first because setPowerMode reads the converter type. It stores the
		// converter's width as the span, so the stored span is put back for restoreSpan.
		final int span = preferenceHelper.getSpan();
		setConverter(converter);
		storeSpan(span);
		setPowerMode(preferenceHelper.getSatPower());
	}

	@Override
	public void lostCarrier()
	{
		if(getTransponder() != null)
		{
			getTransponder().lostCarrier();
		}
	}

	@Override
	public void storeSelectionInfo(int selectedItem)
	{
		preferenceHelper.setEditorSelectedSat(selectedItem);
	}

	@Override
	public boolean isReadyForLock()
	{
		// A transponder must be set; the lock decision is left to it.
		return getTransponder().readyForLock();
	}

	@Override
	public String getPortInfo(String powerModeName)
	{
		int lof = getLof();
		// A lof of 0 is shown as "IF", otherwise the value; for example, 9750 and "H" give " SAT
		// LOF:9750 H".
		return String.format(Locale.getDefault(), " SAT %s %s", lof == 0 ? "IF" : "LOF:" + lof, powerModeName);
	}

	private void checkPower()
	{
		// UN_KU sets the voltage bit from the polarization and the tone bit from the converter's
		// high-band test. CIR_KU sets only the voltage bit, and other types leave the mode
		// unchanged.
		if(converter.getType() == Converter.Type.UN_KU)
		{
			setvHigh(getTransponder().getPolarization().isvHigh());
			setTone22k(converter.isHighBand(getTransponder().getFrequency()));
		} else if(converter.getType() == Converter.Type.CIR_KU)
		{
			setvHigh(getTransponder().getPolarization().isvHigh());
		}
	}
}
