package com.ti.msp430.USS.Application;

import com.ti.msp430.Plotter.GenericPlotter;
import com.ti.msp430.USS.HidEvents.USSADCEvent;
import com.ti.msp430.USS.HidEvents.USSADCEventListener;
import com.ti.msp430.USS.HidEvents.USSADCQueue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * The ADC Capture tab: asks the board for captures of the raw UPS and DNS ADC waveforms, one at a
 * time or continuously, plots them over the sample index and saves them. A capture arrives as a
 * start packet, the UPS and DNS sample packets and a stop packet.
 */
public class ADCPanel extends JPanel implements Runnable, WindowListener, USSADCEventListener, ActionListener {
	private static final long serialVersionUID = 1L;
	private static final int UPS = 0xA0;

	/** Whether captures repeat until turned off. */
	public boolean contCaptureOn = false;
	/** True from the capture request until the stop packet. */
	public AtomicBoolean acceptingADCEvents = new AtomicBoolean(false);

	private final GenericPlotter adcPlotter;
	private final JButton captureButton;
	private final JButton contCaptureButton;
	private final JButton saveButton;

	private ArrayList<USSADCEvent> capture = new ArrayList<USSADCEvent>();
	private ArrayList<USSADCEvent> lastCapture;
	private final int[] numSamples = new int[2];
	private final double[] maxValues = new double[2];
	private File contLogFile;
	/** The continuous-capture log the capture in flight goes to, or null */
	private File captureLog;
	private File lastSaveDirectory;

	public ADCPanel() {
		setLayout(new FlowLayout(FlowLayout.LEADING, 10, 6));
		USSADCQueue.addListener(this);

		JPanel controlPanel = new JPanel();
		controlPanel.setPreferredSize(new Dimension(825, 60));
		controlPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Control Panel"));
		controlPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 12, 3));
		captureButton = new JButton("Capture");
		contCaptureButton = new JButton("Continuous Capture");
		saveButton = new JButton("Save Capture");
		for (JButton button : new JButton[] { captureButton, contCaptureButton, saveButton }) {
			button.setPreferredSize(new Dimension(190, 28));
			button.setEnabled(false);
			button.addActionListener(this);
			controlPanel.add(button);
		}
		add(controlPanel);

		adcPlotter = new GenericPlotter("ADCPlotter", 5000);
		adcPlotter.init(false, false, false);
		adcPlotter.setPreferredSize(new Dimension(815, 610));
		adcPlotter.getLegend().hideLegend();
		adcPlotter.setCurrentTitle("ADC Capture (UPS red, DNS blue)");
		adcPlotter.setTitleFont("helvetica-BOLD-15");
		adcPlotter.getPlotter().setXLabel("Sample Index");
		adcPlotter.getPlotter().setYLabel("ADC Value");
		adcPlotter.getPlotter().setRangeType(true, true);
		adcPlotter.getPlotter().setHorizontalGrid(true);
		adcPlotter.getPlotter().setVerticalGrid(true);
		adcPlotter.setColor(0, Color.RED);
		adcPlotter.setColor(1, Color.BLUE);

		JPanel graphPane = new JPanel(new FlowLayout(FlowLayout.LEADING, 3, 3));
		graphPane.setPreferredSize(new Dimension(825, 625));
		graphPane.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		graphPane.add(adcPlotter);
		add(graphPane);
	}

	public boolean contCaptureOn() {
		return contCaptureOn;
	}

	/**
	 * Asks the board for one capture.
	 */
	public void fireADCCapture() {
		acceptingADCEvents.set(true);
		Application.appinstance().getHidInterface().changeUpdateStatus(0x98, 1);
	}

	/**
	 * Starts a capture; during continuous capture, while recording, the captures go to a new ADC
	 * log file.
	 */
	public void startADCCapture() {
		if (contCaptureOn && contLogFile == null && Application.appinstance().isRecording()) {
			contLogFile = Application.appinstance().getADCLogFile();
			new USSADCEvent(0, 0, 0, System.currentTimeMillis() - Application.APP_START_TIME).setupContinuousCapture(contLogFile);
		}
		captureLog = contCaptureOn ? contLogFile : null;
		fireADCCapture();
	}

	/**
	 * @return the highest UPS and DNS sample of the last capture
	 */
	public double[] getMaxADCValues() {
		return maxValues.clone();
	}

	@Override
	public void resetADCPlot(int id, int rw, int size) {
		adcPlotter.clearAllTraces(true);
		capture = new ArrayList<USSADCEvent>();
		numSamples[0] = numSamples[1] = 0;
		maxValues[0] = maxValues[1] = -Double.MAX_VALUE;
		acceptingADCEvents.set(true);
	}

	@Override
	public void USSADCEvent(USSADCEvent evt) {
		if (evt.data == null && evt.startStop == 1) {
			resetADCPlot(evt.id, evt.startStop, evt.packetSize);
			capture.add(evt);
		} else if (evt.data != null && acceptingADCEvents.get()) {
			capture.add(evt);
			int channel = evt.id == UPS ? 0 : 1;
			for (int sample : evt.data) {
				adcPlotter.addPoint(evt.id == UPS ? "UPS" : "DNS", numSamples[channel]++, sample, true, false, false, null);
				maxValues[channel] = Math.max(maxValues[channel], sample);
			}
		} else if (evt.data == null && acceptingADCEvents.get()) {
			capture.add(evt);
			endCapture(evt);
		}
	}

	/**
	 * Keeps the finished capture, saves it where it belongs and, in continuous capture, asks for
	 * the next one.
	 */
	private void endCapture(USSADCEvent stop) {
		lastCapture = capture;
		Application app = Application.appinstance();
		if (app.freqSweepOn()) {
			stop.saveContinuousCapture(app.getFreqSweepPanel().getLogFile(), lastCapture);
		} else if (captureLog != null) {
			stop.saveContinuousCapture(captureLog, lastCapture);
			captureLog = null;
		} else if (!contCaptureOn && app.isRecording()) {
			stop.saveCaptureToLog(app.getADCLogFile(), lastCapture, false);
		}
		acceptingADCEvents.set(false);
		if (contCaptureOn && app.isHidConnected()) {
			startADCCapture();
		}
		app.updateAllPanels();
	}

	@Override
	public void USSADCEventUpdate() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				adcPlotter.fullZoomOut(false);
			}
		});
	}

	/**
	 * Writes the last capture to a CSV file the user chooses.
	 */
	public void saveCapture() {
		USSFileChooser chooser = new USSFileChooser();
		chooser.setCurrentDirectory(lastSaveDirectory != null ? lastSaveDirectory : new File(Application.getLogPath()));
		chooser.setDialogTitle("Choose Capture Location");
		chooser.setApproveButtonText("Save");
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setSelectedFile(new File("adc-capture.csv"));
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			lastSaveDirectory = chooser.getSelectedFile().getParentFile();
			lastCapture.get(0).saveCaptureManually(chooser.getSelectedFile(), lastCapture);
		}
	}

	/**
	 * Continuous capture on or off; the Waveforms tab's Reset Graphs waits until it is off.
	 */
	private void setContinuousCapture(boolean on) {
		contCaptureOn = on;
		contLogFile = null;
		contCaptureButton.setText(on ? "Stop Continuous" : "Continuous Capture");
		Application.appinstance().setWaveformClearEnabled(!on);
		if (on) {
			startADCCapture();
		}
		Application.appinstance().updateAllPanels();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == captureButton) {
			startADCCapture();
		} else if (e.getSource() == contCaptureButton) {
			setContinuousCapture(!contCaptureOn);
		} else if (e.getSource() == saveButton) {
			saveCapture();
		}
	}

	/**
	 * Capturing needs a connected board and no frequency sweep running; a lost connection ends
	 * continuous capture.
	 */
	@Override
	public void run() {
		Application app = Application.appinstance();
		boolean canCapture = app.isHidConnected() && !app.freqSweepOn();
		if (contCaptureOn && !app.isHidConnected()) {
			setContinuousCapture(false);
		}
		captureButton.setEnabled(canCapture && !contCaptureOn);
		contCaptureButton.setEnabled(canCapture);
		saveButton.setEnabled(lastCapture != null);
	}

	/**
	 * Closing the window ends continuous capture.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		if (contCaptureOn) {
			setContinuousCapture(false);
		}
	}

	@Override public void windowOpened(WindowEvent e) {}
	@Override public void windowClosed(WindowEvent e) {}
	@Override public void windowIconified(WindowEvent e) {}
	@Override public void windowDeiconified(WindowEvent e) {}
	@Override public void windowActivated(WindowEvent e) {}
	@Override public void windowDeactivated(WindowEvent e) {}
}
