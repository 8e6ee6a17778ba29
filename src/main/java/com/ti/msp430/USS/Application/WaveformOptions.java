package com.ti.msp430.USS.Application;

import com.ti.msp430.USS.DesignCenter.DesignCenter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Modal "Graph Options" dialog of the waveform graphs: per graph, custom Y bounds (on or off, min
 * and max) and the mean trace; for all graphs, the minutes shown and the samples used for the
 * statistics. OK applies the values to the waveform panel and closes; Cancel closes and changes
 * nothing.
 */
public class WaveformOptions extends JDialog {

	/** Graph names, in the index order of WaveformPanel's custom bounds (0, 1, 2). */
	static final String[] GRAPHS = {"Absolute TOF", "Delta TOF", "Volume Flow Rate"};

	final JCheckBox[] customBounds = new JCheckBox[3];
	final JSpinner[] minBounds = new JSpinner[3];
	final JSpinner[] maxBounds = new JSpinner[3];
	final JCheckBox[] means = new JCheckBox[3];
	final JSpinner minutes;
	final JSpinner samples;
	final JButton okButton = new JButton("OK");
	final JButton cancelButton = new JButton("Cancel");
	private final WaveformPanel panel;

	/** Opens the dialog over the main frame for the application's waveform panel. */
	public static void showOptions() {
		WaveformOptions options = new WaveformOptions(Application.appinstance().getWaveformPanel());
		options.setLocationRelativeTo(DesignCenter.getFrame());
		// Modal: returns once the dialog is closed.
		options.setVisible(true);
	}

	/** Builds the dialog, filled with the panel's current settings. */
	WaveformOptions(WaveformPanel panel) {
		super(DesignCenter.getFrame(), "Graph Options", true);
		this.panel = panel;
		boolean[] custom = {panel.isCustomBoundsAbsTOF(), panel.isCustomBoundsDeltaTOF(), panel.isCustomBoundsVolumeFlowRate()};
		boolean[] mean = {panel.getPlotAbsTOFMean(), panel.getPlotDeltaTOFMean(), panel.getPlotVolumeFlowRateMean()};
		// Absolute TOF min and max, then Delta TOF, then Volume Flow Rate
		ArrayList<Double> bounds = panel.getCustomBounds();

		JPanel form = new JPanel(new GridLayout(0, 5, 8, 4));
		form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		for (String heading : new String[] {"Graph", "Custom Y bounds", "Y min", "Y max", "Mean trace"}) {
			form.add(new JLabel(heading));
		}
		for (int i = 0; i < 3; i++) {
			customBounds[i] = new JCheckBox("", custom[i]);
			minBounds[i] = spinner(new SpinnerNumberModel(bounds.get(2 * i).doubleValue(), -1e9, 1e9, 1.0));
			maxBounds[i] = spinner(new SpinnerNumberModel(bounds.get(2 * i + 1).doubleValue(), -1e9, 1e9, 1.0));
			means[i] = new JCheckBox("", mean[i]);
			form.add(new JLabel(GRAPHS[i]));
			form.add(customBounds[i]);
			form.add(minBounds[i]);
			form.add(maxBounds[i]);
			form.add(means[i]);
		}
		// Points older than 60 minutes are dropped, so no more can be shown.
		minutes = spinner(new SpinnerNumberModel(Math.max(0.5, Math.min(60, panel.getMinutesToDisplay())), 0.5, 60, 0.5));
		samples = spinner(new SpinnerNumberModel(Math.max(1, Math.min(100000, panel.getNumberSamplesStats())), 1, 100000, 10));
		form.add(new JLabel("Minutes shown"));
		form.add(minutes);
		form.add(new JLabel("Samples for statistics"));
		form.add(samples);
		form.add(new JLabel());

		JPanel buttons = new JPanel(new FlowLayout());
		buttons.add(okButton);
		buttons.add(cancelButton);
		okButton.addActionListener(e -> {
			if (apply()) dispose();
		});
		cancelButton.addActionListener(e -> dispose());
		getRootPane().setDefaultButton(okButton);

		add(form, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		pack();
	}

	/** A spinner sized for about eight digits, whatever its model's limits. */
	private static JSpinner spinner(SpinnerNumberModel model) {
		JSpinner spinner = new JSpinner(model);
		((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(8);
		return spinner;
	}

	private static double value(JSpinner spinner) {
		try {
			spinner.commitEdit();
		} catch (ParseException e) {
			// The text is not a number: the spinner keeps its last valid value.
		}
		return ((Number) spinner.getValue()).doubleValue();
	}

	/**
	 * Applies the dialog's values to the panel. Returns false, changing nothing, when a graph with
	 * custom bounds has a Y min that is not below its Y max.
	 */
	private boolean apply() {
		double[] min = new double[3], max = new double[3];
		for (int i = 0; i < 3; i++) {
			min[i] = value(minBounds[i]);
			max[i] = value(maxBounds[i]);
			if (customBounds[i].isSelected() && min[i] >= max[i]) {
				JOptionPane.showMessageDialog(this, GRAPHS[i] + ": Y min must be below Y max.");
				return false;
			}
		}
		for (int i = 0; i < 3; i++) {
			if (customBounds[i].isSelected()) panel.setCustomBounds(i, min[i], max[i]);
			else panel.disableCustomBounds(i);
		}
		// Changing the minutes rescans the extremes, so that is done only on a change.
		double shown = value(minutes);
		if (shown != panel.getMinutesToDisplay()) panel.setNumMinutesToDisplay(shown);
		panel.setNumberSamplesStats((int) value(samples));
		panel.setPlotAbsTOFMean(means[0].isSelected());
		panel.setPlotDeltaTOFMean(means[1].isSelected());
		panel.setPlotVolumeFlowRateMean(means[2].isSelected());
		return true;
	}
}
