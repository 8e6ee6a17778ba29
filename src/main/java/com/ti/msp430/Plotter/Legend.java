package com.ti.msp430.Plotter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The legend of a GenericPlotter: a heading label (its first child) and below it each trace's
 * name beside a line in the trace's colour.
 */
public class Legend extends JPanel {

	private final GenericPlotter owner;
	private volatile boolean blank;

	Legend(GenericPlotter owner) {
		super(new BorderLayout());
		this.owner = owner;
		setBackground(Color.WHITE);
		setPreferredSize(new Dimension(90, 100));
		add(new JLabel(" Traces"), BorderLayout.NORTH);
	}

	/**
	 * Blanks the legend: heading and traces are no longer drawn, but it keeps its place right of
	 * the plot (GenericPlotter.init(false, ...) takes it out of the layout instead).
	 */
	public void hideLegend() {
		blank = true;
		for (Component c : getComponents()) c.setVisible(false);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (blank) return;
		FontMetrics fm = g.getFontMetrics();
		int y = (getComponentCount() > 0 ? getComponent(0).getHeight() : 0) + fm.getHeight();
		List<String> names = owner.traceNames();
		for (int i = 0; i < names.size(); i++, y += fm.getHeight() + 2) {
			g.setColor(owner.getPlotter().graphArea.getPlot().getColor(i));
			g.fillRect(4, y - fm.getAscent() / 2 - 1, 16, 3);
			g.setColor(getForeground());
			g.drawString(names.get(i), 24, y);
		}
	}
}
