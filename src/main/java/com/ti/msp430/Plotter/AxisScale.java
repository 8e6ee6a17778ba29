package com.ti.msp430.Plotter;

import java.awt.Color;
import java.awt.Font;
import java.text.SimpleDateFormat;

import com.ti.msp430.Plotter.ptplot.Plot;

/**
 * The settings of a plot's left or bottom scale, which the plot paints beside its data area:
 * tick labels, axis label, and this component's font, foreground and background (the strip's
 * fill, when set). Labels are plain numbers ("NORMAL") or, with "USER_DEFINED", the value as
 * seconds since 1970 formatted in local time with a SimpleDateFormat pattern such as "hh:mm:ss".
 */
public class AxisScale extends Plot.Scale {

	private final boolean bottom;
	private volatile boolean userDefined;
	private volatile String pattern = "hh:mm:ss";

	AxisScale(Plot plot, boolean bottom) {
		super(plot, bottom);
		this.bottom = bottom;
		setForeground(Color.BLACK);
		setFont(new Font(Font.DIALOG, Font.PLAIN, 11));
	}

	/** "USER_DEFINED" labels ticks with the date pattern; anything else ("NORMAL") with numbers. */
	public void setScaleFormat(String format) {
		userDefined = "USER_DEFINED".equalsIgnoreCase(format);
		plot.setTimeTicks(bottom, userDefined);
	}

	/** The SimpleDateFormat pattern of the "USER_DEFINED" format. */
	public void setUserDefinedStr(String pattern) {
		this.pattern = pattern;
		repaint();
	}

	/** The minimum of this axis's set range: what it shows while not auto-ranged. */
	public void setManMin(double min) {
		if (bottom) plot.setXBottom(min);
		else plot.setYBottom(min);
	}

	void setLabel(String label) {
		this.label = label == null ? "" : label;
		repaint();
	}

	@Override
	protected String format(double value, double step) {
		if (userDefined) {
			return new SimpleDateFormat(step < 1 ? pattern + ".SSS" : pattern).format(Math.round(value * 1000));
		}
		if (Math.abs(value) < step * 1e-6) value = 0;
		int decimals = Math.max(0, (int) Math.ceil(-Math.log10(step) - 1e-9));
		if (Math.abs(value) >= 1e7 || decimals > 6) return String.format("%.3g", value);
		return String.format("%." + decimals + "f", value);
	}
}
