package com.ti.msp430.USS.Application;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Timing diagram of one measurement cycle on the Configuration tab: the upstream (UPS) pulse
 * train, the UPS-DNS gap, the downstream (DNS) pulse train and the DNS-UPS gap. ConfigPanel feeds
 * it through the setters (ConfigPanel.updateTimingPanel).
 */
public class TimingDiagramPanel extends JPanel implements ChangeListener {

	/* Pixel widths a pulse train or a gap spans at the low and high end of its range */
	private static final int MARGIN = 20;
	private static final int MIN_TRAIN_WIDTH = 60;
	private static final int MAX_TRAIN_WIDTH = 240;
	private static final int MIN_GAP_WIDTH = 60;
	private static final int MAX_GAP_WIDTH = 130;

	private int minPulses = 1;
	private int maxPulses = 1;
	private int numPulses = 1;
	private int minUPSGap;
	private int maxUPSGap;
	private int upsGap;
	private int dnsGap;
	private boolean isWaterMode = true;
	private String upsGapText = "";
	private String dnsGapText = "";

	public TimingDiagramPanel(Dimension size) {
		setPreferredSize(size);
		setBackground(Color.WHITE);
	}

	/**
	 * One of the pulse or gap spinners changed. The event does not say which value is meant, so the
	 * enclosing ConfigPanel is asked to pass all of them again.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		ConfigPanel panel = (ConfigPanel) SwingUtilities.getAncestorOfClass(ConfigPanel.class, this);
		if (panel != null) {
			panel.updateTimingPanel();
		}
	}

	public void setMinPulses(int min) { minPulses = min; }

	public void setMaxPulses(int max) { maxPulses = max; }

	public void setNumPulses(int num) { numPulses = num; }

	public void setMinUPSGap(int min) { minUPSGap = min; }

	public void setMaxUPSGap(int max) { maxUPSGap = max; }

	/** Sets both gaps; both are drawn against the UPS-DNS gap range. */
	public void setUPSGap(int ups, int dns, boolean isWaterMode) {
		upsGap = ups;
		dnsGap = dns;
		this.isWaterMode = isWaterMode;
		repaint();
	}

	/** Sets the captions (with units) written under the two gaps. */
	public void setUPSDNSGapText(String upsLabel, String dnsLabel) {
		upsGapText = upsLabel;
		dnsGapText = dnsLabel;
		repaint();
	}

	/** Maps value within [min, max] to [lo, hi], clamping values outside the range. */
	private static double scale(int value, int min, int max, int lo, int hi) {
		double f = (max > min) ? (value - min) / (double) (max - min) : 0;
		return lo + Math.max(0, Math.min(1, f)) * (hi - lo);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int high = getHeight() / 4 + 10;
		int low = getHeight() / 2 + 10;
		int n = Math.max(1, Math.max(minPulses, Math.min(numPulses, maxPulses)));
		// The train widens with the count, but less than the count grows, so each pulse narrows.
		double trainWidth = scale(n, minPulses, maxPulses, MIN_TRAIN_WIDTH, MAX_TRAIN_WIDTH);
		double upsWidth = scale(upsGap, minUPSGap, maxUPSGap, MIN_GAP_WIDTH, MAX_GAP_WIDTH);
		double dnsWidth = scale(dnsGap, minUPSGap, maxUPSGap, MIN_GAP_WIDTH, MAX_GAP_WIDTH);

		g2.setColor(Color.DARK_GRAY);
		g2.drawString("Measurement cycle (" + (isWaterMode ? "water" : "gas") + ")", MARGIN, 15);

		double x = MARGIN;
		x = drawTrain(g2, x, trainWidth, n, high, low, "UPS", new Color(0, 90, 200));
		x = drawGap(g2, x, upsWidth, low, upsGapText, upsGap, low + 40);
		x = drawTrain(g2, x, trainWidth, n, high, low, "DNS", new Color(0, 150, 70));
		drawGap(g2, x, dnsWidth, low, dnsGapText, dnsGap, low + 60);
		g2.dispose();
	}

	/** Draws n square pulses in width pixels from x, with a caption above; returns the end x. */
	private double drawTrain(Graphics2D g2, double x, double width, int n, int high, int low, String name, Color color) {
		double period = width / n;
		Path2D.Double wave = new Path2D.Double();
		wave.moveTo(x, low);
		for (int i = 0; i < n; i++) {
			double start = x + i * period;
			wave.lineTo(start, high);
			wave.lineTo(start + period / 2, high);
			wave.lineTo(start + period / 2, low);
			wave.lineTo(start + period, low);
		}
		g2.setColor(color);
		g2.draw(wave);
		drawCentered(g2, name + ": " + n + (n == 1 ? " pulse" : " pulses"), x + width / 2, high - 8);
		return x + width;
	}

	/** Draws an idle line width pixels long with a dimension bar and its caption; returns the end x. */
	private double drawGap(Graphics2D g2, double x, double width, int low, String text, int value, int textY) {
		int x0 = (int) Math.round(x);
		int x1 = (int) Math.round(x + width);
		g2.setColor(Color.BLACK);
		g2.drawLine(x0, low, x1, low);
		g2.setColor(Color.GRAY);
		g2.drawLine(x0, low + 15, x1, low + 15);
		g2.drawLine(x0, low + 10, x0, low + 20);
		g2.drawLine(x1, low + 10, x1, low + 20);
		g2.drawLine((x0 + x1) / 2, low + 15, (x0 + x1) / 2, textY - 12);
		g2.setColor(Color.DARK_GRAY);
		drawCentered(g2, (text == null || text.isEmpty()) ? "" + value : text + ": " + value, (x0 + x1) / 2.0, textY);
		return x + width;
	}

	/** Draws text centred on cx, kept inside the panel. */
	private void drawCentered(Graphics2D g2, String text, double cx, int y) {
		int w = g2.getFontMetrics().stringWidth(text);
		int left = (int) Math.round(cx - w / 2.0);
		left = Math.max(2, Math.min(left, getWidth() - w - 2));
		g2.drawString(text, left, y);
	}
}
