/*
 * Plots debug samples from USSDebugQueue as impulses against time, shows mean, minimum and maximum
 * over a spinner-chosen number of the newest samples, and offers export of waveform data and a
 * JPEG capture of the plot. The constructor registers with the queue, builds the control and
 * statistics panels, then configures the GenericPlotter and the PlotWrapper it wraps.
 * USSDebugEvent appends each point and tracks running extremes, and every REFRESH_FREQ events it
 * rescales the y axis and recomputes the statistics, unless ADC continuous capture is on. Clear
 * resets the plot and the extremes, and mouse events from the plot area pass through this class,
 * which keeps right-button presses and releases from the plot.
 */
package com.ti.msp430.USS.Application;

import com.ti.msp430.Plotter.GenericPlotter;
import com.ti.msp430.Plotter.PlotWrapper;
import com.ti.msp430.Plotter.ptplot.Plot;
import com.ti.msp430.Plotter.ptplot.PlotPoint;
import com.ti.msp430.USS.HidEvents.USSDebugEventListener;
import com.ti.msp430.USS.HidEvents.USSDebugQueue;
import com.ti.msp430.USS.HidEvents.USSPlotEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.DefaultFormatter;

public class DebugPanel extends JPanel implements ActionListener, Runnable, ChangeListener, USSDebugEventListener, MouseListener, MouseMotionListener{
	private final GenericPlotter debugPlotter;
	private final PlotWrapper plotter;
	private final JButton clearButton, saveButton;
	private final JLabel minLabel, maxLabel, meanLabel;
	/**
	 * Number of events between refreshes: with 2, every second event rescales the axis and updates
	 * the statistics.
	 */
	private final int REFRESH_FREQ = 2;
	/**
	 * Running extremes over every point since construction or Clear; they start at MAX_VALUE and
	 * -MAX_VALUE so the first sample replaces both.
	 */
	double lowestDebugPoint, highestDebugPoint;
	/**
	 * How many of the newest points the statistics cover; set from the spinner, which allows 5 to
	 * 1000 in steps of 5, starting at 100.
	 */
	int numSamplesForStats;
	/**
	 * Events counted since the last refresh; reset only when a refresh actually runs.
	 */
	private int refreshCount;
	private final JSpinner numSamplesSpinner;
	private File logFile;
	/**
	 * Start folder for the next save dialog; saveWaveformData sets it to the chosen file's parent
	 * and saveScreen sets it to the chosen file itself.
	 */
	private File lastLogDirectory;
	
	public DebugPanel(){
		setLayout(new FlowLayout(FlowLayout.LEADING, 10, 6));
		refreshCount = 0;
		lowestDebugPoint = Double.MAX_VALUE;
		highestDebugPoint = -Double.MAX_VALUE;
		USSDebugQueue.addListener(this);
		{
			final JPanel controlPanel = new JPanel();
			controlPanel.setPreferredSize(new Dimension(825,60));
			controlPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Control Panel"));
			controlPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 12,3));
			clearButton = new JButton("Clear");
			saveButton = new JButton("Save Waveforms");
			Dimension dimension = new Dimension(180,28);
			saveButton.setPreferredSize(dimension);
			clearButton.setPreferredSize(dimension);
			saveButton.addActionListener(this);
			clearButton.addActionListener(this);
			controlPanel.add(clearButton);
			controlPanel.add(saveButton);
			
			final Font font = new Font("SansSerif", Font.PLAIN, 12);
			final Dimension labelDimension = new Dimension(168, 30);
			final JPanel statsPanel = new JPanel();
			statsPanel.setPreferredSize(new Dimension(825,60));
			statsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Statistics"));
			statsPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 12,3));
			meanLabel = new JLabel("Mean of Samples: ");
			meanLabel.setPreferredSize(labelDimension);
			meanLabel.setFont(font);
			statsPanel.add(meanLabel);
			minLabel = new JLabel("Min Sample: ");
			minLabel.setPreferredSize(labelDimension);
			minLabel.setFont(font);
			statsPanel.add(minLabel);
			maxLabel = new JLabel("Max Sample: ");
			maxLabel.setPreferredSize(labelDimension);
			maxLabel.setFont(font);
			statsPanel.add(maxLabel);
			
			JLabel samplesLabel = new JLabel("Samples for Statistics");
			samplesLabel.setPreferredSize(labelDimension);
			statsPanel.setFont(font);
			statsPanel.add(samplesLabel);
			
			numSamplesForStats = 100;
			SpinnerNumberModel spinnerModel =  new SpinnerNumberModel(numSamplesForStats,5,1000, 5);
			numSamplesSpinner = new JSpinner(spinnerModel);
			numSamplesSpinner.setPreferredSize(new Dimension(80, 30));
			// stateChanged copies the spinner value into numSamplesForStats, and the formatter
			// setting below commits every valid typed edit, so typed numbers take effect without
			// pressing Enter.
			numSamplesSpinner.addChangeListener(this);
			
			((DefaultFormatter)((JFormattedTextField)numSamplesSpinner.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);
			statsPanel.add(numSamplesSpinner);
			
			add(controlPanel);
			add(statsPanel);
		}
		
		debugPlotter = new GenericPlotter("Plotter",4000);
		debugPlotter.init(false,false,false);
		debugPlotter.setAutoscrolls(false);
		plotter = debugPlotter.getPlotter();
		debugPlotter.setSize(new Dimension(790,560));
		
		// The viewport and the plot area get the same size, and the scroll bars are turned off
		// further down, so the whole plot is visible without scrolling.
		debugPlotter.getPlotter().setViewPortSize(new Dimension(500, 485));
		debugPlotter.getPlotter().setPlotArea(new Dimension(500, 485));

		debugPlotter.getPlotter().setMarksStyle("none");
		// Replaces the graph area's own mouse listeners with this panel, which forwards events
		// back to the plot.
		setupMouseListeners(debugPlotter);

		Dimension legendDimension = new Dimension(80,620);
		debugPlotter.getLegend().setPreferredSize(legendDimension);
		
		plotter.setPlotForeground(Color.WHITE);
		plotter.setPlotBackground(Color.WHITE);
		plotter.setBackground(Color.WHITE);
		plotter.setForeground(Color.WHITE);
		plotter.getLeftScale().setBackground(Color.WHITE);
		plotter.getBottomScale().setBackground(Color.WHITE);
		
		plotter.setRangeType(true, false);
		plotter.getBottomScale().setScaleFormat("USER_DEFINED");
		plotter.getBottomScale().setUserDefinedStr("hh:mm:ss");
		
		
		debugPlotter.setCurrentTitle("Debug Plot");
		plotter.setTitleFont("helvetica-BOLD-15");
		plotter.setLabelFont("helvetica-11");
		debugPlotter.getLegend().hideLegend();
		debugPlotter.setPreferredSize(new Dimension(815,595));
		plotter.setImpulses();
		plotter.setXLabel("Sample Index");
		plotter.setYLabel("");
		
		
		plotter.getLeftScale().setBorder(null);

		plotter.setHorizontalGrid(true);
		plotter.setVerticalGrid(true);
		// Trace 0 is the trace USSDebugEvent reads back through getPointVector(0) for its
		// statistics.
		plotter.setColor(0, new Color(255,0,0));
		plotter.setStrokes();
		plotter.getBottomScale().setManMin(0.0);	
		
		// Setup the right click popup
		JPopupMenu popupMenu = new JPopupMenu(); 
		
		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

			}
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {

			}
		});
		// Capture Screen runs saveScreen, which grabs the plot's pixels into a JPEG.
		JMenuItem menuItem = new JMenuItem("Capture Screen");
		   menuItem.addActionListener(new ActionListener() {
	    	  public void actionPerformed(ActionEvent event) {
	    		  saveScreen();
	    	}
		   });
		   
		popupMenu.add(menuItem);
		debugPlotter.setComponentPopupMenu(popupMenu);
		// The popup goes on both the plotter and its graph area so a right-click anywhere on the
		// plot opens it; mousePressed and mouseReleased skip the right button so the plot does not
		// react to that same click.
		debugPlotter.getPlotter().graphArea.setComponentPopupMenu(popupMenu);
		
		
		JPanel wrapperPanel = new JPanel();
		wrapperPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 10, 3));
		wrapperPanel.setBackground(Color.WHITE);
		wrapperPanel.setPreferredSize(new Dimension(825,600));
		wrapperPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		wrapperPanel.add(debugPlotter);
		add(wrapperPanel);
		wrapperPanel.setVisible(true);
		this.setVisible(true);
		
		// Turns off both scroll bars on every JScrollPane directly inside the plotter.
		for(Component comp : plotter.getComponents()) {
			if(comp instanceof JScrollPane) {
				final JScrollPane plotterPane = (JScrollPane)comp;
		        plotterPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		        plotterPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			}
		}
		
		// Starts with no traces and fully zoomed out.
		plotter.eraseAllTraces();
		plotter.fullZoomOut(false);
		
		this.revalidate();
	}
	
	
	
	/**
	 * Exports by copying the application's temp file to the chosen path. A failed copy is
	 * printed and shown, and the remembered directory is still updated.
	 */
	public void saveWaveformData() {
		final USSFileChooser fc = new USSFileChooser();

		// Starts in the last used folder if it still exists, else in the application's log path.
		if(lastLogDirectory != null && lastLogDirectory.exists()) {
			fc.setCurrentDirectory(lastLogDirectory);
		} else {
			fc.setCurrentDirectory(new File(Application.getLogPath()));
		}
		
		fc.setDialogTitle("Choose Log Location");
		fc.setApproveButtonText("Set Location");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			
		fc.setSelectedFile(new File("waveforms.csv"));
		
		final int returnVal = fc.showSaveDialog(this); //show save dialog;
	    if (returnVal == JFileChooser.APPROVE_OPTION) {
	    	final File logFile = fc.getSelectedFile();
	    	lastLogDirectory = logFile.getParentFile();
			try {
				// The export is the temp file's content as it stands; nothing is read from this
				// panel's point vector here.
				Files.copy(Application.appinstance().getTempFile().toPath(), logFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e1) {
				System.err.println("Unable to find temp file to copy for exporting waveform data");
				Application.showMessage("Save Error", "Unable to save the waveform data to " + logFile);
			}
	    }
	}
	
	/**
	 * Listeners are removed from the argument's graph area but this panel is added to the
	 * debugPlotter field's, so the field must already be assigned; the constructor passes that
	 * same plotter.
	 */
	public void setupMouseListeners(GenericPlotter plotter) {
		for(MouseListener listener: plotter.getPlotter().graphArea.getMouseListeners())
			plotter.getPlotter().graphArea.removeMouseListener(listener);
		for(MouseMotionListener listener: plotter.getPlotter().graphArea.getMouseMotionListeners())
			plotter.getPlotter().graphArea.removeMouseMotionListener(listener);
		debugPlotter.getPlotter().graphArea.addMouseMotionListener(this);
		debugPlotter.getPlotter().graphArea.addMouseListener(this);
	}
	
	public void saveScreen() {
		final USSFileChooser fc = new USSFileChooser();
		fc.setCurrentDirectory(new File(Application.getLogPath()));
		fc.setDialogTitle("Choose Capture Location");
		fc.setApproveButtonText("Set Location");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			
		fc.setSelectedFile(new File("capture.jpg"));
		
		// This choice overrides the directory set a few lines above.
		if(lastLogDirectory != null && lastLogDirectory.exists()) {
			fc.setCurrentDirectory(lastLogDirectory);
		} else {
			fc.setCurrentDirectory(new File(Application.getLogPath()));
		}
		// A throwaway Frame serves as the dialog parent and is disposed once the dialog closes.
		final Frame frame = new Frame();
		final int returnVal = fc.showSaveDialog(frame); //show save dialog;
		frame.dispose();
	    if (returnVal == JFileChooser.APPROVE_OPTION) {
	    	final File logFile = fc.getSelectedFile();
	    	lastLogDirectory = logFile;
	    	fc.setVisible(false);
	    	frame.setVisible(false);
	    	this.setVisible(true);
	    	try {
				// Pauses so the dialog that just closed is off the screen before its pixels are
				// grabbed; an interrupt only ends the pause early.
				Thread.sleep(250);
			} catch (InterruptedException e2) {
			}
	    	Frame appFrame = Frame.getFrames()[0];
	    	appFrame.requestFocus();
			try {
		        BufferedImage capture;
		    	Point point = this.debugPlotter.getPlotter().graphArea.getPlot().getLocationOnScreen();
		    	int x = (int) point.getX();
		    	int y = (int) point.getY();
		    	
		    	// The origin and the size both come from the plot.
		    	Rectangle r = new Rectangle(x,y,this.debugPlotter.getPlotter().graphArea.getPlot().getWidth(), this.debugPlotter.getPlotter().graphArea.getPlot().getHeight());
		    	// Robot copies screen pixels, so any window overlapping the plot's rectangle
		    	// appears in the capture.
		    	capture = (new Robot()).createScreenCapture(r);
		        // Any failure while capturing or writing is shown to the user.
		        ImageIO.write(capture, "jpg", logFile);
		    } catch (Exception efs) {
		    	Application.showMessage("Capture Error", "Unable to save the capture to " + logFile);
		    }
	    }
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// The new count is first used at the next refresh in USSDebugEvent.
		numSamplesForStats = (int) numSamplesSpinner.getValue();
	}
	
	@Override
	public void USSDebugEventUpdate() {
	}

	@Override
	public void run() {
		
	}

	@Override
	public void actionPerformed(final ActionEvent arg0) {
		if(arg0.getSource() == saveButton) {
			saveWaveformData();
		} else if(arg0.getSource() == clearButton) {
			// Resetting the extremes lets the next samples define the y range afresh; the
			// statistics labels keep their old text until the next refresh.
			debugPlotter.clearAllTraces(true);
			lowestDebugPoint = Double.MAX_VALUE;
			highestDebugPoint = -Double.MAX_VALUE;
		}
	}

	@Override
	public void USSDebugEvent(final USSPlotEvent event) {
		// Adds the event time to the application start time and divides by 1000, e.g. start 1000
		// and time 2500 give x = 3.5.
		double xValSeconds = ((double)Application.APP_START_TIME + (double)event.time) / 1000.0;
		debugPlotter.addPoint("Debug", xValSeconds, event.data, true, false, false, null);
		// The extremes cover every point since the last Clear, not just the statistics window, so
		// the y range only ever widens until Clear.
		if(event.data < lowestDebugPoint)
			lowestDebugPoint = event.data;
		if(event.data > highestDebugPoint)
			highestDebugPoint = event.data;
		refreshCount++;
		// While ADC continuous capture is on, refreshCount keeps growing, so the first event after
		// it ends refreshes at once.
		if(refreshCount >= REFRESH_FREQ && !Application.appinstance().isADCContCaptureOn()) {
			refreshCount = 0;
			//refresh plot
			// Check if there are at least two points so we can calculate y-axis range
			if(plotter.getPointVector(0).size()>=2){
				double minSample, maxSample;
				// Taking min and max of the ×0.95 and ×1.05 values widens the range by 5% whatever
				// the sign: lowest -10 gives -10.5, lowest 10 gives 9.5, highest 20 gives 21; a
				// value of 0 gets no margin.
				double minY = Math.min(lowestDebugPoint * .95, lowestDebugPoint *1.05);
				double maxY = Math.max(highestDebugPoint * .95, highestDebugPoint *1.05);
			    plotter.setYBottom(minY);
			    plotter.setYTop(maxY);
			    plotter.setYRange(minY, maxY);
				
			    plotter.fullZoomOut(false);
			    
				double sum=0;
				Vector<PlotPoint> pv = plotter.getPointVector(0);
				// plotterSamples is the loop's countdown, while usedSamples is the divisor: with
				// 30 points and 100 requested, the loop reads all 30 and the mean divides by 30;
				// the size check above keeps the divisor at 2 or more.
				int plotterSamples = numSamplesForStats;
				int usedSamples = Math.min(pv.size(), plotterSamples);
				minSample = Double.MAX_VALUE;
				maxSample = -Double.MAX_VALUE;
				
				// Count backwards
				for (int idx=pv.size()-1; idx >= 0 && plotterSamples-- > 0; idx --){
					sum+=pv.get(idx).y;
					if(pv.get(idx).y < minSample) {
						minSample = pv.get(idx).y;
					}
					if(pv.get(idx).y > maxSample) {
						maxSample = pv.get(idx).y;
					}
				}
				meanLabel.setText("Mean of samples: "+String.format("%.2f" , sum/usedSamples));
				minLabel.setText("Min Sample: "+String.format("%.2f" , minSample));
				maxLabel.setText("Max Sample: "+String.format("%.2f" , maxSample));
				saveButton.setEnabled(debugPlotter.getPlotter().getPointVector(0).size() != 0);
			}
		}
	}



	/**
	 * Each mouse handler casts the source to Plot.PlotPanel, so it must only be registered on the
	 * graph area, as setupMouseListeners does.
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		((Plot.PlotPanel) e.getSource()).mouseDragged(e);
	}



	@Override
	public void mouseMoved(MouseEvent e) {
		((Plot.PlotPanel) e.getSource()).mouseMoved(e);
	}



	@Override
	public void mouseClicked(MouseEvent e) {
		((Plot.PlotPanel) e.getSource()).mouseClicked(e);
	}



	@Override
	public void mousePressed(MouseEvent e) {
		// Right-button presses go only to the popup menu, not to the plot.
		if(!SwingUtilities.isRightMouseButton(e))
			((Plot.PlotPanel) e.getSource()).mousePressed(e);
	}



	@Override
	public void mouseEntered(MouseEvent e) {
		((Plot.PlotPanel) e.getSource()).mouseEntered(e);
	}



	@Override
	public void mouseExited(MouseEvent e) {
		((Plot.PlotPanel) e.getSource()).mouseExited(e);
	}



	@Override
	public void mouseReleased(MouseEvent e) {
		if(!SwingUtilities.isRightMouseButton(e))
			((Plot.PlotPanel) e.getSource()).mouseReleased(e);
	}
}
