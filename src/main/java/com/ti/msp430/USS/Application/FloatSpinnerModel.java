package com.ti.msp430.USS.Application;

import javax.swing.SpinnerNumberModel;

/**
 * A SpinnerNumberModel whose value, bounds and step are Floats, so the spinner's value reads back
 * as a Float.
 */
public class FloatSpinnerModel extends SpinnerNumberModel {

	public FloatSpinnerModel(Float value, Float min, Float max, Float step) {
		super(value, min, max, step);
	}
}
