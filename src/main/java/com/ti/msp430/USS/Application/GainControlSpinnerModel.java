package com.ti.msp430.USS.Application;

import javax.swing.SpinnerListModel;

/**
 * Spinner model for the capture gain: a list of display strings such as "-6.0 db", each a gain in
 * dB with one decimal, a space and "db".
 */
public class GainControlSpinnerModel extends SpinnerListModel {

	/** The programmable gains offered, in dB, ascending. */
	public static final String[] captureGainsDisplayed = { "-6.0 db", "-4.5 db", "-3.0 db", "-1.5 db",
			"0.0 db", "1.0 db", "2.5 db", "4.0 db", "6.0 db", "8.0 db", "10.0 db", "12.0 db", "14.0 db",
			"16.0 db", "18.0 db", "20.0 db", "22.5 db", "25.0 db", "27.5 db", "30.0 db" };

	/** Gain selected by {@link #resetValue()}, in dB. */
	public static final float DEFAULT_GAIN = 10.0f;

	public GainControlSpinnerModel(String[] gains) {
		super(gains);
	}

	/** Selects the default gain, 10.0 dB. */
	public void resetValue() {
		setFloatValue(DEFAULT_GAIN);
	}

	/**
	 * Selects the entry whose gain equals value.
	 * @return whether such an entry exists; if not, the selection is unchanged
	 */
	public boolean setFloatValue(float value) {
		for (Object entry : getList()) {
			if (getDoubleValue((String) entry).floatValue() == value) {
				setValue(entry);
				return true;
			}
		}
		return false;
	}

	/** The gain in dB of a display string: the number before its first space. */
	public Double getDoubleValue(String display) {
		return Double.valueOf(display.trim().split(" ")[0]);
	}
}
