package com.ti.msp430.USS.Application;

import com.ti.msp430.Plotter.GenericPlotter;
import com.ti.msp430.Plotter.ptplot.DataInfoEvent;
import com.ti.msp430.Plotter.ptplot.DataInfoEventListener;
import com.ti.msp430.Plotter.ptplot.Plot;
import com.ti.msp430.Plotter.ptplot.PlotPoint;
import com.ti.msp430.USS.DesignCenter.FeatureEventListener;
import com.ti.msp430.USS.HidEvents.USSPlotEvent;
import com.ti.msp430.USS.HidEvents.USSPlotEventListener;
import com.ti.msp430.USS.HidEvents.USSPlotQueue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Panel with the control buttons and three graphs: Delta TOF, Absolute TOF (UPS and DNS) and
 * Volume Flow Rate. Plot events add points under this panel's monitor. Axis, statistics and line
 * width refreshes are throttled and run on the Swing event thread, and most state-changing methods
 * synchronize on this panel.
 */
public final class WaveformPanel extends JPanel implements USSPlotEventListener, ActionListener, Runnable, MouseListener, MouseMotionListener, DataInfoEventListener, WindowListener, FeatureEventListener {
		
	// Top-level Panels
	private JPanel       controlPanel;     // Control panel at top of page (Start, Stop, Save, etc.).
    private JPanel       graphPanel;       // JPanel holding graphs and statistics for Absolute TOF, Volume Flow Rate, and Delta TOF.
	  
	// Buttons on control Panel	
    private JButton      startStopButton;     // button that turns collection on/off (i.e. sends commands to MSP430)
    private JButton      exportButton;        // export button (created but not shown)
   	private JButton      lockButton;          // button to "lock" current graphs
   	private JButton      saveButton;          // button to save the waveforms
   	private JButton      clearButton;         // button to clear/reset the graphs 
   	                        
    // Plotter & Statistics Variables     					
    private final HashMap<GenericPlotter, Boolean> updatePlotter;        // HashMap indicating whether to update plotter
    private final HashMap<GenericPlotter, Boolean> plotterLocked;         
    private File    lastWaveformSaveLocation;    // file location of last successfully saved waveform data 
    
    // Number of plotters to display
    private int         numOutputs;
    
    // Strings for displaying units
    String[] timeVals;
    String deltaTOFUnits;
    String absTOFUnits;
    String volumeFlowRateUnits;

    // Used to remove old data every X messages
    short clearOldDataCounter;
   
    // Data counters
    long dnsReceivedIndex;
    long upsReceivedIndex;
    long deltaTOFIndex;
    long volumeIndex;
    
    // Tracked Y extremes used for zooming
    private double minDNSAbsTOF;
    private double maxDNSAbsTOF;
    private double minUPSAbsTOF;
    private double maxUPSAbsTOF;
    private double minDeltaTOF;
    private double maxDeltaTOF;
    private double minVolume;
    private double maxVolume;
    
    // Whether custom Y bounds are used for each graph
    private boolean customBoundsAbsTOF;
    private boolean customBoundsDeltaTOF;
    private boolean customBoundsVolumeFlowRate;

    // Custom min & max bounds for graphs (-/+)
    private double customAbsTOFMin;
    private double customAbsTOFMax;
    private double customDeltaTOFMin;
    private double customDeltaTOFMax;
    private double customVolumeFlowRateMin;
    private double customVolumeFlowRateMax;
    
    // Controls number of minutes to display on graphs
    private double minutesToDisplay;
    
    // Enable/disable plotting of means
    private boolean plotDeltaTOFMean;
    private boolean plotAbsTOFMean;
    private boolean plotVolumeFlowRateMean;

    // Mean, standard deviation, minimum, and maximum labels on graphs
    private JLabel absTOFStatsUPSLabel;
    private JLabel absTOFStatsDNSLabel;
    private JLabel deltaTOFStatsLabel;
    private JLabel volumeFlowRateStatsLabel;
    
    // Variables used to prevent excessive updating of plot elements
 	private int numSamplesForStatistics;
 	private short refreshWaveformCounter; 
    private int calculateStatsCounter; 
    private int calculateExtremaCounter; 
    /**
     * The threshold actually used in rezoomGraphs is CALCULATE_STATS_FREQ*2. The stats counter
     * starts at CALCULATE_STATS_FREQ, so the first update comes after two plotter visits.
     */
    private final int CALCULATE_STATS_FREQ = 2;
    private final int CALCULATE_EXTREMA_FREQ = 50;
	private long lastCheckedMouseMoved;

    // Data packet size
    private final int DATA_PACKET_SIZE = 4;
    
    // Unicode sigma character (for displaying standard deviation in panel)
    private final String SIGMA = "\u03c3";

    // Mouse hovering support
    private Plot.MeasurementValues lastMeasurement;
    private long lastMeasurementTime;
    private JLabel measurementLabel;
    
 	// Plotting Wrapper
 	private WaveformPlotters plotters;
    
    /*********************************************************************************************
     * WaveformPanel                                                                               
     * Constructor for WaveformPanel showing graphs and current statistics.                                                                                 
     *********************************************************************************************/             
	public WaveformPanel() {	
		customBoundsAbsTOF = false;
		customBoundsDeltaTOF = false;
		customBoundsVolumeFlowRate = false;
		
		plotDeltaTOFMean = true;
		plotAbsTOFMean=true;
		plotVolumeFlowRateMean=true;
		
		// Initialize whether to plot custom bounds or extrema
		customBoundsDeltaTOF = false;
		customBoundsVolumeFlowRate = false;
		
		// Initialize plotter update map
		updatePlotter = new HashMap<GenericPlotter, Boolean>();
		plotterLocked = new HashMap<GenericPlotter, Boolean>();
		
		// By default, show plot for five minutes
		minutesToDisplay = 5;
		
		// Preconfigure custom bounds
		customVolumeFlowRateMin = -2000;
		// These bounds are used only while the matching custom flag is true. setCustomBounds
		// overwrites them when it sets a flag, so until then they are only what getCustomBounds
		// reports.
		customAbsTOFMin = 25000; 
		customDeltaTOFMin = -500; 
		customVolumeFlowRateMax = 2000; 
		customAbsTOFMax = 35000;
		customDeltaTOFMax = 500;

		// Initialize custom timings
		numSamplesForStatistics = 100;
		refreshWaveformCounter = 0;
		lastCheckedMouseMoved = Application.APP_START_TIME;
		
		// Default units (water mode)
		deltaTOFUnits = "ps";
		absTOFUnits = "us";
		volumeFlowRateUnits = "\u2113PH";
		
		// Initialize counters
		calculateStatsCounter = CALCULATE_STATS_FREQ;
		calculateExtremaCounter = 0;
		
		// Initialize minimum and maximum values for plots
		minVolume = Long.MAX_VALUE;
		minDeltaTOF = Long.MAX_VALUE;
		minDNSAbsTOF = Long.MAX_VALUE;
		minUPSAbsTOF = Long.MAX_VALUE;
		maxVolume = -1 * Long.MAX_VALUE;
		maxDeltaTOF = -1 * Long.MAX_VALUE;
		maxDNSAbsTOF = -1 * Long.MAX_VALUE;
		maxUPSAbsTOF = -1 * Long.MAX_VALUE;

		// Register for USS plot events
		USSPlotQueue.addListener(this);

		this.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 0));
		
		clearOldDataCounter = 0;

		volumeIndex = 0;
		deltaTOFIndex = 0;		
		upsReceivedIndex = 0;
		dnsReceivedIndex = 0;
		
		// Panel holding controls/buttons (Start/Stop, Clear Screen, Lock, etc.)
		controlPanel = new JPanel();
		controlPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		controlPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 3));
		controlPanel.setPreferredSize(new Dimension(835,70));

			// Panel to hold control buttons
			JPanel buttonPanel = new JPanel();
		    buttonPanel.setPreferredSize(new Dimension(825,60));
			buttonPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),"Control Panel"));
			buttonPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 20, 3));

				// Create buttons to add to panel
				startStopButton = new JButton("Start");
				startStopButton.setEnabled(false);
				exportButton = new JButton("Export");
				saveButton = new JButton("Save Waveforms");
				clearButton = new JButton("Reset Graphs");
				lockButton = new JButton("Lock All");
				Dimension buttonDim = new Dimension(140, 28);

				// Format start/stop button
				startStopButton.setPreferredSize(buttonDim);
				startStopButton.addActionListener(this);
				
				// Format export button
				exportButton.setPreferredSize(buttonDim);
				
				saveButton.setPreferredSize(buttonDim);
				saveButton.addActionListener(this);
				
				// Format clear button
				clearButton.setPreferredSize(buttonDim);
				clearButton.addActionListener(this);
				
				// Format lock button
				lockButton.addActionListener(this);
				lockButton.setPreferredSize(buttonDim);

				buttonPanel.add(startStopButton);
				buttonPanel.add(lockButton);
				buttonPanel.add(saveButton);
				buttonPanel.add(clearButton);

			controlPanel.add(buttonPanel);
		this.add(controlPanel);            			

		graphPanel = new JPanel();
		graphPanel.setBorder(new EtchedBorder( EtchedBorder.RAISED ));
		graphPanel.setVisible(true);
		graphPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 2, 2));
		graphPanel.setBackground(Color.LIGHT_GRAY);
		graphPanel.setPreferredSize(new Dimension(835,639));
		this.add(graphPanel);
		
		numOutputs = 3;
		counter = 0;
		
		// Labels (common formatting)
		Font labelFont = new Font("SansSerif", Font.PLAIN, 10);
		
		// Panel holding delta TOF statistics (just one row)
		JPanel deltaTOFStatsPanel = new JPanel();
		deltaTOFStatsPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 10, 3));
		deltaTOFStatsPanel.setPreferredSize(new Dimension(826, 22));
		
		JPanel deltaTOFStatsInnerPanel = new JPanel();
		deltaTOFStatsInnerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		deltaTOFStatsInnerPanel.setPreferredSize(new Dimension(826, 20));
		deltaTOFStatsInnerPanel.setOpaque(false);

			JPanel deltaTOFStatsInnerInnerPanel = new JPanel();
			deltaTOFStatsInnerInnerPanel.setPreferredSize(new Dimension(36, 20));
			deltaTOFStatsInnerPanel.add(deltaTOFStatsInnerInnerPanel);
		
    		deltaTOFStatsLabel = new JLabel("Mean =     Min =      Max =     \u03C3 =     ");
    		deltaTOFStatsLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
    		deltaTOFStatsInnerPanel.add(deltaTOFStatsLabel);
    		
    	deltaTOFStatsPanel.add(deltaTOFStatsInnerPanel);
			
    	// Panel holding absolute TOF statistics (two rows)
		JPanel absTOFStatsPanel = new JPanel();
		absTOFStatsPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 10, 3));
		absTOFStatsPanel.setPreferredSize(new Dimension(826, 26));
		
			JPanel absTOFStatsInnerPanel = new JPanel();
			absTOFStatsInnerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			absTOFStatsInnerPanel.setPreferredSize(new Dimension(400, 30));
			absTOFStatsInnerPanel.setOpaque(false);
			
				absTOFStatsUPSLabel = new JLabel("UPS (Red):      Mean =         Min =          Max =     \u03C3 =     ");
				absTOFStatsUPSLabel.setFont(new Font("SansSerif", Font.PLAIN, 9));
				absTOFStatsDNSLabel = new JLabel("DNS (Blue):     Mean =         Min =          Max =     \u03C3 =     ");
				absTOFStatsDNSLabel.setFont(new Font("SansSerif", Font.PLAIN, 9));
				absTOFStatsInnerPanel.add(absTOFStatsUPSLabel);
				absTOFStatsInnerPanel.add(absTOFStatsDNSLabel);
				
			absTOFStatsPanel.add(absTOFStatsInnerPanel);
			
			JPanel volumeFlowRateStatsInnerPanel = new JPanel();
			volumeFlowRateStatsInnerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			volumeFlowRateStatsInnerPanel.setPreferredSize(new Dimension(400, 20));
			volumeFlowRateStatsInnerPanel.setOpaque(false);
			
				volumeFlowRateStatsLabel = new JLabel("\t\tMean =     Min =      Max =     \u03C3 =     ");
				volumeFlowRateStatsLabel.setFont(labelFont);
				volumeFlowRateStatsInnerPanel.add(volumeFlowRateStatsLabel);
				
			absTOFStatsPanel.add(volumeFlowRateStatsInnerPanel);

		// The plotters are built after graphPanel and volumeFlowRateUnits are set. Their
		// constructor registers mouse listeners on graphPanel and reads the units for the flow
		// rate Y label.
		plotters = new WaveformPlotters(this);
		
		// Initialize plotter update and locked map
		for(GenericPlotter plotter : plotters) {
			// Every plotter needs an entry in both maps, because rezoomGraphs, lockUnlockGraph and
			// mouseDragged unbox these values.
			updatePlotter.put(plotter, true);
			plotterLocked.put(plotter, false);
		}
		
		// Add graphs and statistics to graph display panel
		graphPanel.add(plotters.deltaTOFPlotter);
		graphPanel.add(deltaTOFStatsPanel);
		graphPanel.add(plotters.absTOFPlotter);
		graphPanel.add(plotters.volumeFlowRatePlotter);
		graphPanel.add(absTOFStatsPanel);

		this.setVisible(true);
		revalidate();
		repaint();
}

	/**************************************************************************************
	 * rezoomGraphs                                                                      
	 * Rezooms the x-axis to the last "minutesToDisplay" minutes and the y-axis to the   
	 * minimum/maximum seen in the waveform data (or the custom bounds, if set).
	 * Also updates statistics and line widths.
	 *************************************************************************************/
	protected synchronized void rezoomGraphs(boolean isContinuousCapture, double minutesToDisplay) {
		
		// If continuous capture, gray out the Delta TOF and Volume Flow Rate graphs
		if(isContinuousCapture) {
			ArrayList<GenericPlotter> optionsEnabledPlotters = new ArrayList<GenericPlotter>();
			optionsEnabledPlotters.add(plotters.absTOFPlotter);

			// Disable statistics by setting background gray for Delta TOF and Vol. Flow Rate.
			plotters.deltaTOFPlotter.getPlotter().setPlotBackground(Color.LIGHT_GRAY);
			plotters.volumeFlowRatePlotter.getPlotter().setPlotBackground(Color.LIGHT_GRAY);
			
			// As below, a locked graph keeps its title, which holds the " (Locked)" marker.
			if(!plotterLocked.get(plotters.deltaTOFPlotter)) {
				plotters.deltaTOFPlotter.getPlotter().setTitle("Disabled during continuous capture");
			}
			if(!plotterLocked.get(plotters.volumeFlowRatePlotter)) {
				plotters.volumeFlowRatePlotter.getPlotter().setTitle("Disabled during continuous capture");
			}
		}
		else {	
			plotters.deltaTOFPlotter.getPlotter().setPlotBackground(Color.WHITE);
			plotters.volumeFlowRatePlotter.getPlotter().setPlotBackground(Color.WHITE);

			// Titles are restored only on unlocked graphs. Locking appends " (Locked)" to the
			// title, and overwriting it would drop the marker that the Lock All and Unlock All
			// handlers look for.
			if(!plotterLocked.get(plotters.deltaTOFPlotter)) {
				plotters.deltaTOFPlotter.getPlotter().setTitle("Delta ToF");  
			}
			if(!plotterLocked.get(plotters.volumeFlowRatePlotter)) {
				plotters.volumeFlowRatePlotter.getPlotter().setTitle("  Volume Flow Rate");
			}
		}

		for(GenericPlotter plotter : plotters) {
			
			// Each plotter is enabled first. The check below then skips locked graphs, which keep
			// their current view while USSPlotEvent still appends points to them.
			plotter.setEnabled(true);
			
			// Check if plotter needs to be updated or needs to be locked
			if(!updatePlotter.get(plotter) || plotterLocked.get(plotter)) continue;
			
			// Nothing to do for this graph if only 0 or 1 point placed.
			if(plotter.getPlotter().getPointVector(0).size() < 2) continue;

			// Get index of last point plotted
			int currentIndex = plotter.getPlotter().getPointVector(0).size() - 1;
			
			// After the loop, startIndex - currentIndex counts the newest point plus every
			// in-window point. Example: with 10 points, startIndex is 9; three in-window points
			// before the newest leave currentIndex at 5, and 9 - 5 = 4. When every point is inside
			// the window, currentIndex ends at -1 and the vector size is used instead.
			int startIndex = currentIndex;
			PlotPoint startPlotPoint = null;
			PlotPoint currentPlotPoint;
			try {
				currentPlotPoint = plotter.getPlotter().getPointVector(0).get(currentIndex--);
			} catch (java.lang.IndexOutOfBoundsException e) {
				System.out.println("Failed to refresh plotter " + plotter.getCurrentTitle() + " - index OOB");
				continue;
			}

						
			// Minutes since application start for the newest point. Only differences between such
			// values are used, so the offset cancels. A point 90 s after start gives 1.5.
			double maxTotalMinutesCurr = ((currentPlotPoint.x - Application.APP_START_TIME/1000)/60.0);
			
			/* Find the oldest point still within "minutesToDisplay" minutes of the last point.
			 * We do this by starting at the current index and working back until an older time is reached
			 */
			boolean outOfRange = false;
			// Walks backwards from the second-newest point while points lie strictly inside the
			// window. With the newest point at 12.0 minutes and minutesToDisplay 5, points after
			// 7.0 minutes are kept. The loop stops at the first point at or before 7.0, leaving
			// currentIndex on it, or at -1 when every point is inside.
			while(!outOfRange && currentIndex >= 0) {
				PlotPoint pp = plotter.getPlotter().getPointVector(0).get(currentIndex);
				if(((pp.x - Application.APP_START_TIME/1000)/60.0) > maxTotalMinutesCurr - minutesToDisplay) {
					startPlotPoint = pp;
					currentIndex--;
				}
				else {
					outOfRange = true;
				}
			}

			// Try zooming on the data if not being operated on 
			if(startPlotPoint != null) {
				// The X window runs from the oldest in-window point to the newest. This block is
				// skipped when the second-newest point is already outside the window, but the line
				// widths below are set either way.
				plotter.getPlotter().setXBottom(startPlotPoint.x);
				plotter.getPlotter().setManMinMaxX(startPlotPoint.x, currentPlotPoint.x);					
				
				/*
				 * Calculate and update statistics (i.e. mean, min, max, standard deviation)
				 * only every X counters
				 */
				calculateStatsCounter++;
				// The counter is shared by all plotters, so statistics are refreshed on every
				// fourth plotter visit, for whichever plotter reaches the threshold.
				if(calculateStatsCounter >= CALCULATE_STATS_FREQ*2) {
					updateStats(plotter);
					calculateStatsCounter = 0;
				}
			
				// Zooming on Y-axis routines for Absolute/Delta TOF
				if(plotter == plotters.absTOFPlotter) {

					double min, max;
					if(customBoundsAbsTOF) {
						min = customAbsTOFMin;
						max = customAbsTOFMax;
					}
					else {
						max = getYMaxForDataset(plotter);
						min = getYMinForDataset(plotter);
					}
					plotter.getPlotter().setYBottom(min);
					plotter.getPlotter().setYTop(max);
					plotter.getPlotter().setYRange(min, max);
					plotter.getPlotter().fullZoomOut(false);   // we know the limits explicitly already
				}
				else {

					/*
					 * Track Y extremes over the last "minutesToDisplay" minutes, recalculating
					 * them every CALCULATE_EXTREMA_FREQ refreshes.
					 */
					calculateExtremaCounter++;
					// checkYRanges only ever widens the extremes, so without this periodic rescan
					// one old spike would keep the axis wide. Every 50 visits of the Delta TOF or
					// Volume Flow Rate plotter, the extremes of all four message types are rebuilt
					// from the visible window.
					if(calculateExtremaCounter >= CALCULATE_EXTREMA_FREQ) {
						calculateExtremaCounter = 0;
						resetMinMax();
					}
					
					// Calculate new bounds and use them after global minimum+maximum have been found
					double min, max;					
					if(plotter == plotters.deltaTOFPlotter && customBoundsDeltaTOF) {
						min = customDeltaTOFMin;
						max = customDeltaTOFMax;
					}
					else if(plotter == plotters.volumeFlowRatePlotter && customBoundsVolumeFlowRate) {
						min = customVolumeFlowRateMin;
						max = customVolumeFlowRateMax;
					}
					else {
						// Uses the larger magnitude of the padded extremes. Example: Delta TOF
						// data from -200 to 300 give a padded min of -220 and a padded max of 330,
						// so the axis spans -330 to 330.
						max = Math.max(Math.abs(getYMaxForDataset(plotter)), Math.abs(getYMinForDataset(plotter)));
						min = -max;  // symmetric vals around 0
					}
					plotter.getPlotter().setYBottom(min);
					plotter.getPlotter().setYTop(max);
					plotter.getPlotter().setYRange(min, max);
					plotter.getPlotter().fullZoomOut(false);
				}
			}
		
			/*
			 * Set line width based on number of points in data view range. Linewidth values are just
			 * empirically tested here to render the graph clearly in as many corner cases as possible.
			 */
			int numPointsShown = currentIndex == -1 ? plotter.getPlotter().getPointVector(0).size() : startIndex - currentIndex;
			
			// Abs TOF has two data traces (UPS and DNS)
			if(plotter != plotters.absTOFPlotter) {
				if(numPointsShown < 500) {
					plotter.getPlotter().setStrokeWidth(0, 0.75f);
				}
				else if(numPointsShown < 1000) {
					plotter.getPlotter().setStrokeWidth(0, 0.55f);
				}
				else if(numPointsShown < 5000) {
					plotter.getPlotter().setStrokeWidth(0, 0.4f);
				}
				else if(numPointsShown < 10000) {
					plotter.getPlotter().setStrokeWidth(0, 0.32f);
				}
				else {
					plotter.getPlotter().setStrokeWidth(0, 0.25f);
				}
			}
			else {
				if(numPointsShown < 500) {
					plotter.getPlotter().setStrokeWidth(0, 0.75f);
					plotter.getPlotter().setStrokeWidth(1, 0.75f);
				}
				else if(numPointsShown < 1000) {
					plotter.getPlotter().setStrokeWidth(0, 0.45f);
					plotter.getPlotter().setStrokeWidth(1, 0.45f);
				}
				else if(numPointsShown < 5000) {
					plotter.getPlotter().setStrokeWidth(0, 0.37f);				
					plotter.getPlotter().setStrokeWidth(1, 0.37f);
				}
				else if(numPointsShown < 10000) {
					plotter.getPlotter().setStrokeWidth(0, 0.37f);				
					plotter.getPlotter().setStrokeWidth(1, 0.37f);
				}
				else {
					plotter.getPlotter().setStrokeWidth(0, 0.22f);
					plotter.getPlotter().setStrokeWidth(1, 0.22f);
				}
			}
		}
	}

	/*******************************************************************************************
	 * setupMouseListeners
	 * This method is responsible for setting up the mouse listeners for the Plotter window.
	 * If a user clicks on a trace, WaveformDataMouseListener displays datapoint information.
	 * It also sets up the lock/zoom handling.
	 * ****************************************************************************************/
	public void setupMouseListeners(GenericPlotter plotter) {
		
		// Remove old listeners so that we don't add multiple listeners of each type
		final MouseListener[] mouseListeners = plotter.getPlotter().graphArea.getMouseListeners();
		// Removes every mouse listener on the graph area, not only ones added here, so calling
		// this again does not stack handlers.
		for(MouseListener l: mouseListeners) {
			plotter.getPlotter().graphArea.removeMouseListener(l);
		}

		final MouseMotionListener[] mouseMotionListeners = plotter.getPlotter().graphArea.getMouseMotionListeners();
		for(MouseMotionListener l: mouseMotionListeners) {
			plotter.getPlotter().graphArea.removeMouseMotionListener(l);
		}
		
		// Add this panel's mouse listeners
		plotter.getPlotter().graphArea.addMouseMotionListener(this);
		plotter.getPlotter().graphArea.addMouseListener(this);	
		
		WaveformDataMouseListener mdl = new WaveformDataMouseListener(plotter.getPlotter().graphArea);
		plotter.getPlotter().graphArea.addMouseListener(mdl);
		plotter.getPlotter().graphArea.addMouseMotionListener(mdl);
		
		// Handles the case where the user's mouse is OVER one of the statistics panels
		graphPanel.addMouseMotionListener(this);
	}

	/*********************************************************************************************
	 * lockUnlockGraph
	 * This method will always perform the opposite operation of the current lock/unlock status.
	 * I.e., if it was locked, it will unlock it. Lock toggles the lock/unlock status.
		*********************************************************************************************/
	public synchronized void lockUnlockGraph(GenericPlotter plotter) {
		// Toggle the locked state and add/remove
		// "(Locked)" in the title of the graph.
		boolean newStatus = !plotterLocked.get(plotter);
		// The plotter must be a key of plotterLocked. Only the three plotters are added, in the
		// constructor.
		plotterLocked.put(plotter, newStatus);
		
		String originalTitle = plotter.getCurrentTitle();
		if(newStatus) {
			// locking!
			plotter.setCurrentTitle(originalTitle + " (Locked)");  // set new title
			
			// True if graphs are not locked
			boolean graphsUnlocked = plotterLocked.values().contains(false);
			// The button reads "Unlock All" once no graph is left unlocked, and "Lock All" once
			// none is locked.
			if (!graphsUnlocked) lockButton.setText("Unlock All");
		}
		else {
			// unlocking!
			int lastIndexLock = originalTitle.indexOf(" (Locked)");
			plotter.getPlotter().setYAutoRange(false);
			// The title must still contain " (Locked)", as added when locking. If it does not,
			// indexOf returns -1 and substring throws.
			plotter.setCurrentTitle(originalTitle.substring(0, lastIndexLock));	// reset title
			
			// True if graphs are locked
			boolean graphsLocked = plotterLocked.values().contains(true);		
			if (!graphsLocked) lockButton.setText("Lock All");
		}
	}
	
	/**************************************************************************************
	 * checkYRanges                                                                         
	 * This method will perform range checks for Y-axis to maintain the minimum/maximum
	 * found for the given message type.                     
	 *************************************************************************************/
	public boolean checkYRanges(int msg_type, double value) {
		
		boolean shouldUpdate = false;
		// Values arrive already scaled to display units, so the extremes are comparable with the
		// custom bounds. Because of >= and <=, an equal value also reports true. Extremes are only
		// widened here. Message types other than 176 to 179 change nothing and return false.
		if (msg_type == 177) {   // Abs TOF UPS
		
			if (value >= maxUPSAbsTOF) {
				maxUPSAbsTOF = value;
				shouldUpdate = true;
			}
			if (value <= minUPSAbsTOF) {
				minUPSAbsTOF = value;
				shouldUpdate = true;
			}
		}
		else if (msg_type == 178) {   // Abs TOF DNS
		
			if (value >= maxDNSAbsTOF) {
				maxDNSAbsTOF = value;
				shouldUpdate = true;
			}
			if (value <= minDNSAbsTOF) {
				minDNSAbsTOF = value;
				shouldUpdate = true;
			}
		}
		else if(msg_type == 176) {   // Delta TOF
			
			
			if (value >= maxDeltaTOF) {
				maxDeltaTOF = value;
				shouldUpdate = true;
			}
			if (value <= minDeltaTOF) {
				minDeltaTOF = value;
				shouldUpdate = true;
			}
		}
		else if(msg_type == 179) {   // Volume flow rate
			if (value >= maxVolume) {
				maxVolume = value;
				shouldUpdate = true;
			}
			if (value <= minVolume) {
				minVolume = value;
				shouldUpdate = true;
			}
		}
		return shouldUpdate;
	}

	/**************************************************************************************
	 * saveScreen                                                                         
	 * This method captures a screenshot of a given plot and saves it as a
	 * JPG at the location the user chooses.                     
	 *************************************************************************************/
	public void saveScreen(GenericPlotter plotter) {
		
		// Prepare to ask user for location to save screenshot
		USSFileChooser usf = new USSFileChooser();
	
		usf.setCurrentDirectory(new File(Application.getLogPath()));
		
		usf.setDialogTitle("Choose Capture Location");
		usf.setApproveButtonText("Set Location");
		usf.setFileSelectionMode(JFileChooser.FILES_ONLY);
		usf.setSelectedFile(new File("capture.jpg"));
		
		if (lastWaveformSaveLocation != null && lastWaveformSaveLocation.exists()) {
			usf.setCurrentDirectory(lastWaveformSaveLocation);
		} else {
			usf.setCurrentDirectory(new File(Application.getLogPath()));
		}
	
		// Elements for capture
        Frame delegate = new Frame();
				
        int returnValue = usf.showSaveDialog(delegate);
        delegate.dispose();
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			
			File capLoc = usf.getSelectedFile();
			lastWaveformSaveLocation = capLoc;
			
			// Hide the chooser before capturing
			usf.setVisible(false);
			delegate.setVisible(false);
			this.setVisible(true);
			
			// Make sure it's drawing
			try { Thread.sleep(250); } catch (InterruptedException e1) { }

			// Bring the main frame back to front
			Frame.getFrames()[0].requestFocus();
			try {
			    Point a = plotter.getPlotter().graphArea.getPlot().getLocationOnScreen();
				// The rectangle is the plot area's, at its screen position.
				Rectangle r = new Rectangle(a.x, a.y, plotter.getPlotter().graphArea.getPlot().getWidth(), plotter.getPlotter().graphArea.getPlot().getHeight());
			    // Robot copies whatever is on screen in that rectangle, which is why the chooser
			    // is hidden and the thread sleeps 250 ms first. Any exception, including a plot
			    // that is not on screen, ends the method without writing a file, and says so.
			    BufferedImage img = new Robot().createScreenCapture(r);   
			    ImageIO.write(img, "jpg",  capLoc);
			} catch(Exception e) {
				Application.showMessage("Capture Error", "Unable to save the capture to " + capLoc);
				return;
			}
		}
	}
	
	/**************************************************************************************
	 * getYMinForDataSet                                                                    
	 * This method returns the minimum y data value for a type of waveform 
	 * plotted during this session.                     
	 * @param plotter Type of plotter for which we want minimum Y value
	 *************************************************************************************/
	public double getYMinForDataset(GenericPlotter plotter) {
	    
		// By default, set minimum to be at 90% of min. data value.
		double minVal = 0;
		double minPercent = 0.9;
		
		// Update minimum absolute TOF
		if(plotter == plotters.absTOFPlotter) {
			
			// Set minimum value of absolute plot to be the smaller of UPS or DNS
			minVal = Math.min(minDNSAbsTOF, minUPSAbsTOF);

			// Temper TOF graphs slightly closer to curve by reducing 
			// multiplier reference.
			minPercent = 0.999;
			
			// A zero minimum while both maxima are non-zero is replaced by -1000
			if(minVal == 0 && maxUPSAbsTOF != 0 && maxDNSAbsTOF != 0) {
				// The negative branch below turns this into -1001.
				minVal = -1000;
			}
		}
		
		// Else updating minimum Delta TOF
		else if(plotter == plotters.deltaTOFPlotter) {
			minVal = minDeltaTOF;
		}
		
		// Update minimum Volume Flow Rate
		else if(plotter == plotters.volumeFlowRatePlotter) {
			minVal = minVolume;
			minPercent = 0.2;
		}
		
		// A negative minimum gets the mirrored factor so it moves away from zero. The factor 0.9
		// becomes 1.1, so -200 becomes -220, while a positive 200 becomes 180. Volume Flow Rate
		// uses 0.2, and so 1.8 for negatives. Absolute TOF uses 0.999, so 30000 becomes 29970.
		if (minVal < 0) {
			minPercent = 1 + (1 - minPercent);
		}
		
		// Ensure that a negative minimum is pushed further below 0
		return minPercent*minVal;
	}
	
	/**************************************************************************************
	 * getYMaxForDataSet                                                                    
	 * This method returns the maximum y data value for a type of waveform 
	 * plotted during this session.                     
	 *************************************************************************************/
	public double getYMaxForDataset(GenericPlotter plotter) {
	    // by default, max is set to be 110% of max. data value
	    double maxVal = 0;
	    double maxPercent = 1.10;
	    
		// Update maximum absolute TOF
		if(plotter == plotters.absTOFPlotter) { 
			
			// Set maximum value of absolute plot to be the greater of UPS or DNS
		    maxVal = Math.max(maxUPSAbsTOF, maxDNSAbsTOF);
			
			// Temper TOF graphs slightly lower to curve by increasing 
			// multiplier reference.
		    maxPercent = 1.001;
		}
		else if(plotter == plotters.deltaTOFPlotter) {
			
			// Update maximum Delta TOF
			maxVal = maxDeltaTOF;
		}
		else if(plotter == plotters.volumeFlowRatePlotter) {
		
			// Update maximum Volume Flow Rate
			maxVal = maxVolume;
			maxPercent = 1.8;
		}
		
		// Ensure that maximum value below 0 isn't dampened by increasing percentage,
		// but dampened by decreasing percentage.
		if (maxVal < 0) {
			// The mirrored factor moves a negative maximum towards zero, above the data. With
			// 1.10, -200 becomes -180, and a positive 300 becomes 330. Volume Flow Rate uses 1.8,
			// or 0.2 when negative; Absolute TOF uses 1.001, or 0.999 when negative.
			maxPercent = 1 - ((maxPercent - 1));
		}
	
		return maxPercent*maxVal;
	}
	
	/**************************************************************************************
	 * resetMinMax                                                                          
	 * This method resets min/max of Y values and iterates through the points plotted
	 * during the last "minutesToDisplay" minutes.                     
	 *************************************************************************************/
	public synchronized void resetMinMax() {
		
		int msg_type = -1;
		GenericPlotter plotter = null;
		// Each pass resets one message type's extremes to the sentinels and rescans. Pass 0 is
		// Absolute TOF DNS (178), 1 is UPS (177), 2 is Delta TOF (176) and 3 is Volume flow rate
		// (179). DNS and UPS both read the Absolute TOF plotter.
		for (int i = 0; i < 4; i++) {
			
			// Set message type to be the plotter we're currently iterating over 
			if (i == 0) {
				msg_type = 178;
				minDNSAbsTOF = Double.MAX_VALUE;
				maxDNSAbsTOF = -Double.MAX_VALUE;
				plotter = plotters.absTOFPlotter;
			}
			else if (i == 1) {
				msg_type = 177;
				minUPSAbsTOF = Double.MAX_VALUE;
				maxUPSAbsTOF = -Double.MAX_VALUE;
				plotter = plotters.absTOFPlotter;		
			}
			else if(i == 2) {
				msg_type = 176;
				minDeltaTOF = Double.MAX_VALUE;
				maxDeltaTOF = -Double.MAX_VALUE;
				plotter = plotters.deltaTOFPlotter;	
			}
			else if (i == 3) {
				msg_type = 179;
				minVolume = Double.MAX_VALUE;
				maxVolume = -Double.MAX_VALUE;
				plotter = plotters.volumeFlowRatePlotter;	
			}
			
			// Iterate over all datasets for the corresponding plotter
			for(int dataset = 0; dataset < plotter.getNumDataSets(); dataset++) {
			
				/*
				 * In this special instance, we don't iterate over all points in the plot, but only 
				 * over the last "minutesToDisplay" minutes of points.
				 */
				Vector<?> currentPointSet = plotter.getPointVector(dataset);

				// Handle corner case of an empty point set, such as a mean trace that is turned off
				if(currentPointSet.isEmpty()) continue;

				int index = currentPointSet.size() - 1;
				boolean iterationComplete = false;
				
				// The window is anchored at this dataset's own newest point, the same rule
				// rezoomGraphs uses. With the last point at 40 minutes and 5 minutes displayed,
				// points after 35 minutes are scanned.
				double minutesTotalCurr = ((((PlotPoint) currentPointSet.get(index)).x - Application.APP_START_TIME/1000)/60.0);
				
				while(index >= 0 && !iterationComplete) {
					PlotPoint pp = (PlotPoint) currentPointSet.get(index);
					if(((pp.x - Application.APP_START_TIME/1000)/60.0) > minutesTotalCurr - minutesToDisplay) {
						// Update minimum and maximum Y sensor value
						checkYRanges(msg_type, pp.y); 								
						index--;					
					}
					else {
						iterationComplete = true;
					}
				}
			}
		}
	}
	
	/**************************************************************************************
	 * updateStats                                                                          
	 * This function iterates over the last X points in data array and calculates mean, 
	 * standard deviation, minimum, and maximum of waveform                    
	 *************************************************************************************/
	public void updateStats(GenericPlotter plotter) {

		ArrayList<Vector<?>> pointVectors = new ArrayList<Vector<?>>();
		pointVectors.add(plotter.getPlotter().getPointVector(0));
		
		if(plotter == plotters.absTOFPlotter) {
			pointVectors.add(plotter.getPlotter().getPointVector(1));
		}

		for(Vector<?> singlePointSet : pointVectors) {
			
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0, mean=0;
			final JLabel changelabel;
		
			// Traces are matched by reference to the vectors the plotters return by name. Anything
			// else, which is the flow rate trace, falls through to the Volume Flow Rate label.
			if (singlePointSet == plotters.absTOFPlotter.getPointVector("UPS")) {
				changelabel = absTOFStatsUPSLabel;
			}
			else if (singlePointSet == plotters.absTOFPlotter.getPointVector("DNS")) {
				changelabel = absTOFStatsDNSLabel;
			}
			else if(singlePointSet == plotters.deltaTOFPlotter.getPointVector("DELTA_TOF")) {
				changelabel = deltaTOFStatsLabel;
			}
			else {
				changelabel = volumeFlowRateStatsLabel;
			}

			// Handle corner case of an empty point set
			if(singlePointSet.isEmpty()) continue;

			int size = singlePointSet.size();
			// Only the newest numSamplesForStatistics points count. With fewer points, all of them
			// are used.
			int numSamplesToCalculate = Math.min(size, numSamplesForStatistics);
			
			// Calculate mean (i.e. sum / size) by iterating over minimum
			// of all data and numSamplesForStatistics
			for(int i=size-1; i >= size-numSamplesToCalculate; i--) {
				min = Math.min(min, ((PlotPoint) singlePointSet.get(i)).y);
				max = Math.max(max, ((PlotPoint) singlePointSet.get(i)).y);
				sum += ((PlotPoint) singlePointSet.get(i)).y;
			}
			
			// This is the population standard deviation, dividing by n. Values 1, 2 and 3 give a
			// mean of 2 and sqrt(2/3), about 0.82.
			mean = sum/numSamplesToCalculate;
			double stddev = 0;
		
			// Standard deviation: sqrt(sum((xi - mean)^2) / n)
			for(int i=size-1; i >= size-numSamplesToCalculate; i--) {
				stddev += Math.pow(((PlotPoint)singlePointSet.get(i)).y - mean, 2);
			}
			stddev = Math.sqrt(stddev / numSamplesToCalculate);
		
			String meanStr = String.format("%.2f ", mean);
			String minStr = String.format("%.2f ", min);
			String maxStr = String.format("%.2f ", max);
			String stddevStr = String.format("%.2f ", stddev);
			
			// Don't exceed our allotted space on views
			final String textToSet;
			if(changelabel == deltaTOFStatsLabel) {
				textToSet = "  Mean = " + meanStr + "  Min = " + minStr + "  Max = " + maxStr + "  " + 
						SIGMA + " = " + stddevStr;
			}
			else if(changelabel == absTOFStatsUPSLabel || changelabel == absTOFStatsDNSLabel) {
				String type = (changelabel == absTOFStatsUPSLabel) ? "UPS (Red): " : "DNS (Blue): ";
				textToSet = type + "  Mean = " + meanStr + "  Min = " + minStr + "  Max = " + maxStr + 
						"  " + SIGMA + " = " + stddevStr;
			}
			else {
				// Flow rate values can be large, so any field longer than 10 characters switches
				// to scientific notation. For example, "1234567.89 " (11 characters) becomes
				// "1.235e+06 ".
				if(meanStr.length() > 10) meanStr = String.format("%6.3e ", mean);
				if(minStr.length() > 10) minStr = String.format("%6.3e ", min);
				if(stddevStr.length() > 10) stddevStr = String.format("%6.3e ", stddev);
				if(maxStr.length() > 10) maxStr = String.format("%6.3e ", max);
				textToSet = "  Mean = " + meanStr + "  Min = " + minStr + "  Max = " + maxStr + 
						"  " + SIGMA + " = " + stddevStr; 
			}
			
			// Request async rendering for text change
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The Runnable captures the final changelabel and textToSet, and the text is
					// set on the Swing event thread.
					changelabel.setText(textToSet);
				}
			});
		
			//Plotting mean
			Vector<?> meanPointVector = null;
			if (singlePointSet.size() != 0) {			
				double time_stamp = ((PlotPoint) singlePointSet.get(singlePointSet.size() - 1)).x;
				if (singlePointSet == plotters.absTOFPlotter.getPointVector("UPS") && plotAbsTOFMean) {
					plotter.addPoint("UPS_MEAN", time_stamp, mean, true, false, true,null);
					meanPointVector = plotter.getPointVector("UPS_MEAN");
				}
				else if (singlePointSet == plotters.absTOFPlotter.getPointVector("DNS") && plotAbsTOFMean) { 
					plotter.addPoint("DNS_MEAN", time_stamp, mean, true, false, true,null);
					meanPointVector = plotter.getPointVector("DNS_MEAN");
				}
				else if(singlePointSet == plotters.deltaTOFPlotter.getPointVector("DELTA_TOF") && plotDeltaTOFMean) {
					plotter.addPoint("Mean", time_stamp, mean, true, false, true,null);
					meanPointVector = plotter.getPointVector("Mean");
				}
				else if (singlePointSet == plotters.volumeFlowRatePlotter.getPointVector("FLOW_RATE") && plotVolumeFlowRateMean) { 
					plotter.addPoint("Mean", time_stamp, mean, true, false, true,null);
					meanPointVector = plotter.getPointVector("Mean");
				}
				
				// The first point of a mean trace gets a false connect flag and later points get
				// true, so the mean line starts at its first point. This also applies after
				// setPlot...Mean has cleared the trace.
				if (meanPointVector != null && meanPointVector.size()!=0)
					((PlotPoint) meanPointVector.get(meanPointVector.size() - 1)).setConnValue(meanPointVector.size()!=1);
			}
		}
	}
	
	/**************************************************************************************
	 * setCustomBounds                                                                      
	 * This method sets the custom bounds for individual graphs to be displayed
	 * (0 = Absolute TOF, 1 = Delta TOF, 2 = Volume Flow Rate)     
	 *************************************************************************************/
	public void setCustomBounds(int graphType, double minBound, double maxBound) {
		// A graphType outside 0 to 2 is ignored.
		if (graphType == 0) {
			customBoundsAbsTOF = true;
			customAbsTOFMin = minBound;
			customAbsTOFMax = maxBound;
		}
		else if (graphType == 1) {
			customBoundsDeltaTOF = true;
			customDeltaTOFMin = minBound;
			customDeltaTOFMax = maxBound;
		}
		else if (graphType == 2) {
			customBoundsVolumeFlowRate = true;
			customVolumeFlowRateMin = minBound;
			customVolumeFlowRateMax = maxBound;
		}		
	}
	
	/**************************************************************************************
	 * getCustomBounds                                                                      
	 * This method returns an array containing all the custom bounds set for the 
	 * application.                     
	 *************************************************************************************/	
	public ArrayList<Double> getCustomBounds() {
		// The order is Absolute TOF min and max, Delta TOF min and max, then Volume Flow Rate min
		// and max. Values are returned whether or not each graph currently uses them.
		final ArrayList<Double> bounds = new ArrayList<Double>();
		bounds.add(customAbsTOFMin);
		bounds.add(customAbsTOFMax);
		bounds.add(customDeltaTOFMin);
		bounds.add(customDeltaTOFMax);
		bounds.add(customVolumeFlowRateMin);
		bounds.add(customVolumeFlowRateMax);
		return bounds;
	}
	
	/**************************************************************************************
	 * disableCustomBounds                                                                  
	 * This method enables the user to disable custom bounds for an individual waveform
	 * (0 = Absolute TOF, 1 = Delta TOF, 2 = Volume Flow Rate).                     
	 *************************************************************************************/
	public void disableCustomBounds(int graphType) {
		// Only the flag is cleared. The stored bounds are kept and still reported by
		// getCustomBounds.
		if (graphType == 0) {
			customBoundsAbsTOF = false;
		}
		else if (graphType == 1) {
			customBoundsDeltaTOF= false;
		}
		else if (graphType == 2) {
			customBoundsVolumeFlowRate = false;
		}	
	}
	
	public boolean isCustomBoundsAbsTOF() {
		return customBoundsAbsTOF;
	}
	
	public boolean isCustomBoundsDeltaTOF() {
		return customBoundsDeltaTOF;
	}

	public boolean isCustomBoundsVolumeFlowRate() {
		return customBoundsVolumeFlowRate;
	}
	
	/**************************************************************************************
	 * setVolumeFlowRateUnits                                                              
	 * This method sets the units shown on the volume flow rate Y axis
	*************************************************************************************/
	public void setVolumeFlowRateUnits(String volumeFlowRateUnits) { 
		
		this.volumeFlowRateUnits = volumeFlowRateUnits;
		plotters.volumeFlowRatePlotter.getPlotter().setYLabel(volumeFlowRateUnits);
	}
	
	/**************************************************************************************
	 * getNumberSamplesStats                                                                      
	 * this method returns the number of samples for statistics.                     
	 *************************************************************************************/	
	
	public int getNumberSamplesStats() {
		return numSamplesForStatistics;
	}
	
	/**************************************************************************************
	 * setNumberSamplesStats                                                                      
	 * this method sets the number of samples for statistics.                     
	 *************************************************************************************/	
	
	public void setNumberSamplesStats(int numSamplesForStatistics) {
		this.numSamplesForStatistics = numSamplesForStatistics;
	}
	
	/**************************************************************************************
	 * setNumMinutesToDisplay                                                                      
	 * this method sets the minutes to display.                     
	 *************************************************************************************/	
	public void setNumMinutesToDisplay(double minutesToDisplay) {
		
		// Extremes are rescanned at once for the new window, and the periodic rescan counter
		// restarts from zero.
		this.minutesToDisplay = minutesToDisplay;
		resetMinMax();
		calculateExtremaCounter = 0;
	}
	
	/**************************************************************************************
	 * getMinutesToDisplay                                                                      
	 * Return minutes we zoom out to show
	 *************************************************************************************/	
	public double getMinutesToDisplay() {
		return minutesToDisplay;
	}
	
	/**************************************************************************************
	 * saveWaveformData                                                                      
	 * Copy the temporary CSV data file to a location chosen by the user                     
	 *************************************************************************************/	
	public void saveWaveformData() {
		
		// Start in the last used location, or the log path
		USSFileChooser usf = new USSFileChooser();
		if (lastWaveformSaveLocation != null && lastWaveformSaveLocation.exists()) {
			usf.setCurrentDirectory(lastWaveformSaveLocation);
		} else {
			usf.setCurrentDirectory(new File(Application.getLogPath()));
		}
		
		usf.setDialogTitle("Choose Log Location");
		usf.setApproveButtonText("Set Location");
		usf.setFileSelectionMode(JFileChooser.FILES_ONLY);
		usf.setSelectedFile(new File("waveforms.csv"));
		
		int returnValue = usf.showSaveDialog(this);
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			File f = usf.getSelectedFile();
			// Remembers the folder, so the next dialog opens there.
			lastWaveformSaveLocation = f.getParentFile();
			try {
			    // REPLACE_EXISTING overwrites an existing chosen file instead of failing. On any
			    // IOException nothing is copied and the user is told.
			    Files.copy(
			    	Application.appinstance().getTempFile().toPath(),
			    	f.toPath(),
			    	StandardCopyOption.REPLACE_EXISTING);
			} catch(IOException e) {
				System.out.println("Unable to find temp file to copy for exporting waveform data");
				Application.showMessage("Save Error", "Unable to save the waveform data to " + f);
			}
	    }
	}
	
	/**************************************************************************************
	 * removeOldData 
	 * Every 500 calls, removes points older than minutesToKeep minutes before the
	 * last point of each dataset.
	 *************************************************************************************/
	public synchronized void removeOldData(int minutesToKeep) {
		
		clearOldDataCounter++;
		// Called once per plot event, so trimming runs every 500 events. Resetting to 0 keeps the
		// short counter well below its limit.
		if(clearOldDataCounter == 500) {
			clearOldDataCounter = 0;
			
			for(GenericPlotter plotter : plotters) {
				for(int dataset = 0; dataset < plotter.getNumDataSets(); dataset++) {

					Vector<?> currentPointSet = plotter.getPointVector(dataset);

					// Handle corner case of an empty point set
					if(currentPointSet.isEmpty()) break;
					

					double totalMinutesAtCurrPoint = ((((PlotPoint) currentPointSet.get(currentPointSet.size() - 1)).x - Application.APP_START_TIME/1000)/60.0);
				    // Drops points from the front while the span from the oldest to the newest
				    // point exceeds minutesToKeep. Example: with the newest point at 75 minutes
				    // and minutesToKeep 60, every point before 15 minutes is removed. The newest
				    // point spans 0, so for minutesToKeep >= 0 the loop stops before emptying the
				    // vector.
				    while((totalMinutesAtCurrPoint - (((PlotPoint) currentPointSet.get(0)).x - Application.APP_START_TIME/1000)/60.0) > minutesToKeep) {
						// Remove this point
						currentPointSet.remove(0);
					}			
				}
			}
		}
	}
	
	@Override
	public void USSPlotEventUpdate() {}
	
	/*************************************************************************************
	 * USSPlotEvent                                                                      
	 * Called for each plot event; adds the point to the matching graph and
	 * schedules a refresh.
	 ************************************************************************************/	
	@Override
	public synchronized void USSPlotEvent(USSPlotEvent ue) {

		long x = ue.time;
		double y = ue.data; 

		// Ignore data point
		if(Double.isNaN(y)) return;
		
		// Volume flow rate keeps a factor of 1. Delta TOF is scaled by 10^12 in water mode and
		// 10^9 otherwise, matching the "ps" and "ns" labels set in featureUpdate. Absolute TOF is
		// scaled by 10^6 for "us", so 3.1e-5 becomes 31.0.
		double p = 1;

		// Scale Delta TOF depending on Water/Gas mode
		if(ue.id == 176) {
			if (Application.appinstance().isWaterMode()) {
				p = Math.pow(10.0, 12);
			} else {
				p = Math.pow(10.0, 9);
			}
		} else if (ue.id == 178 || ue.id == 177) {
			p = Math.pow(10.0, 6);
		}
		y = p*y;
		
		int data_src = ue.id;
		// Extremes are updated from the scaled value before the point is added, so they match the
		// plotted data.
		checkYRanges(data_src, y);
		// The event time is a millisecond offset from the application start. Adding the start time
		// and dividing by 1000 gives the X value in seconds. For example, a start time of
		// 1,000,000 ms and an offset of 2,500 ms give 1002.5. The minute arithmetic elsewhere
		// subtracts APP_START_TIME/1000 from these values again.
		double tx = (1.0 * Application.APP_START_TIME + x);
		tx = tx / 1000.0; // convert from msecs to secs

		Vector<?> pointVector;
		switch (data_src) {
		
			case 176:   // Delta TOF
				plotters.deltaTOFPlotter.addPoint("DELTA_TOF", tx, y,false,false,false,null); 
				// The next line clears the connect flag on the trace's first point after every
				// insert. removeOldData drops points from the front, and the new head must not
				// stay joined to a removed point.
				pointVector = plotters.deltaTOFPlotter.getPointVector(0);
				((PlotPoint) pointVector.get(0)).setConnValue(false);
				break;
			case 177:   // Abs TOF UPS
				plotters.absTOFPlotter.addPoint("UPS", tx, y, true, false, false, null);
				pointVector = plotters.absTOFPlotter.getPointVector("UPS");
				((PlotPoint) pointVector.get(0)).setConnValue(false);
				break;
			case 178:   // Abs TOF DNS
				plotters.absTOFPlotter.addPoint("DNS", tx, y, true, false, false, null);
				pointVector = plotters.absTOFPlotter.getPointVector("DNS");
				((PlotPoint) pointVector.get(0)).setConnValue(false);
				break;
			case 179:   // Volume flow rate
				plotters.volumeFlowRatePlotter.addPoint("FLOW_RATE", tx, y, false, false, false, null);
				pointVector = plotters.volumeFlowRatePlotter.getPointVector(0);
				((PlotPoint) pointVector.get(0)).setConnValue(false);
				break;
			default:
				break;
		}
		
		// Read when the event is handled and passed to rezoomGraphs. The throttle below reads the
		// capture state again when the Runnable runs.
		final boolean contCaptureOn = Application.appinstance().contADCCaptureOn();
		// Everything in this Runnable runs on the Swing event thread, including rezoomGraphs and
		// updateStats. This method itself only adds the point while holding the panel's monitor.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Drop points older than 60 minutes
				removeOldData(60);
				
				//Counter to make refreshing waveform smoother
				refreshWaveformCounter++;
				
				// Gap between measurements, at least 50
				double refreshCounterLimit = Application.lastDNSUPSGap;
				// The gap is floored at 50. Example without continuous capture: a gap of 100 and a
				// desiredRefreshFreq of 1000 give a limit of 10, so the graphs refresh after 40
				// events. A gap of 500 or more gives a limit of 1, so the graphs refresh every
				// fourth event.
				if (refreshCounterLimit < 50.0) {
					refreshCounterLimit = 50;
				}
				
				// Timer calculation
				if(Application.appinstance().contADCCaptureOn()) {
					// In continuous capture the limit is ceil(desiredADCRefreshFreq / gap), again
					// multiplied by 4 below.
					refreshCounterLimit = (int) Math.round(Math.ceil(Application.desiredADCRefreshFreq/refreshCounterLimit));
				}
				else {
					/*
					 *  For slow measurement rates every point triggers a refresh;
					 *  faster rates are throttled to reduce CPU load.
					 */
					if(refreshCounterLimit < 500) {	
						refreshCounterLimit = (int) Math.round(Math.ceil(Application.desiredRefreshFreq/refreshCounterLimit));
					}
					else {
						refreshCounterLimit = 1;
					}
				}
				
				// Only update if counter reaches waveform refresh limit and the queue is drained
				if(refreshWaveformCounter >= (refreshCounterLimit*4) && 
					USSPlotQueue.isEmpty()) {
					rezoomGraphs(contCaptureOn, minutesToDisplay);
					refreshWaveformCounter = 0;
				}
				
			}
		});
		
	}

	public void setClearButtonEnabled(boolean enabled) {
		clearButton.setEnabled(enabled);
	}
	
	/**************************************************************************************
	 * getPlotterForPlot                                                                      
	 * This method returns corresponding plotter given a plot panel.                     
	 *************************************************************************************/
	public GenericPlotter getPlotterForPlot(Plot.PlotPanel plot) {
		
		// Stays null when the panel is not the graph area of any of the three plotters.
		GenericPlotter pl = null;
		
		for(GenericPlotter p : plotters) {
			if(p.getPlotter().graphArea == plot) {
				pl = p;
				break;
			}
		}
		
		return pl;
	}
	
	/*****************************************************************************************************
	 * checkMeasurementShowing                                                                      
	 * This method hides the measurement popup if the mouse has moved too far away from it.
	 *****************************************************************************************************/
	public void checkMeasurementShowing() {
		// any pointer farther away than this will hide the popup
        int tolerance = 50;
        
        //if the most recent measurement exists and is showing
	    if(lastMeasurement != null && lastMeasurement.isShowing()) {
	    	
	    	// get coordinates for lastMeasurement popup
	        Point measurementCoord = lastMeasurement.getLocation();
	       
	        //get coordinates of the mouse pointer
	        Point mouseCoord = MouseInfo.getPointerInfo().getLocation();
	        
	        // find the distance from measurement popup to mouse pointer
	        double distFromLastMeasurement = Point.distance(measurementCoord.x, measurementCoord.y, mouseCoord.x, mouseCoord.y);
	        
	        // if mouse is beyond a defined tolerance, hide the measurement
	        if(distFromLastMeasurement > tolerance) {
	        	// The distance is measured from the popup's top-left corner, which dataInfoEvent
	        	// placed at the pointer. Moving more than 50 pixels from the click point hides the
	        	// popup.
	        	hideDataTooltip();
	        }
	    }
	}
	
	/**************************************************************************************
	 * actionPerformed                                                                      
	 * Handles the control panel buttons.                    
	 *************************************************************************************/
	@Override
	public synchronized void actionPerformed(ActionEvent ae) {

		if(ae.getSource() == null) return;
		
		JButton jb = (JButton) ae.getSource();
		String buttonText = jb.getText();

		// Buttons are told apart by their current text, so any label change must keep these
		// strings. Start/Stop and Lock All/Unlock All change behaviour by changing their text.
		if(buttonText.equals("Start")) {  // Start Button Pressed
			
			// Enable collection of sensor data
			Application.appinstance().setIgnoreSensorDataEvents(false);

			// Send message to start data flow
			Application.appinstance().getHidInterface().changeUpdateStatus(151, 1);
			jb.setText("Stop");   // Set button text to "Stop" to allow user to initiate stop 
		}
		else if(buttonText.equals("Stop")) { // Stop Button Pressed
			
			Application.appinstance().getHidInterface().changeUpdateStatus(151, 0);
			
			jb.setText("Start");  // Set button text to "Start" to allow user to initiate start
 
		}
		else if(buttonText.equals("Save Waveforms")) {  // Save Window Button Pressed
			saveWaveformData();
		}
		else if(buttonText.equals("Reset Graphs")) {  // Clear Screen Button Pressed
		
			// Clear all plotters
			volumeIndex = 0;
			deltaTOFIndex = 0;		
			upsReceivedIndex = 0;	
			dnsReceivedIndex = 0;
					
			// Recording is stopped and pending plot events are dropped before the traces are
			// erased, so the graphs restart empty.
			boolean wasRecording = Application.appinstance().isRecording();
			Application.appinstance().stopRecording();
			USSPlotQueue.clear();
	        for(GenericPlotter plotter : plotters) {
	             plotter.eraseAllTraces(); 
	             plotter.fullZoomOut(false);
	         }
			
	        // Reset absolute minimum/maximum of data
			calculateExtremaCounter = 0;
			calculateStatsCounter = 0;
			refreshWaveformCounter = 0;
			// Sentinels, so the first new value becomes both the minimum and the maximum.
			minVolume = Double.MAX_VALUE;
			minDeltaTOF = Double.MAX_VALUE;
			minUPSAbsTOF = Double.MAX_VALUE;
			minDNSAbsTOF = Double.MAX_VALUE;
			maxVolume = -1 * Double.MAX_VALUE;
			maxDeltaTOF = -1 * Double.MAX_VALUE;
			maxUPSAbsTOF = -1 * Double.MAX_VALUE;
			maxDNSAbsTOF = -1 * Double.MAX_VALUE;
			
			// Reset statistics
			deltaTOFStatsLabel.setText("");
			absTOFStatsDNSLabel.setText("");
			absTOFStatsUPSLabel.setText("");
			volumeFlowRateStatsLabel.setText("");
			
			// Set start time here for time-tracking purposes
			Application.resetStartTime();
			// Recording, if it was on, restarts only after the start time is reset, so new event
			// times count from the reset.
			if (wasRecording) Application.appinstance().startRecording(false);
			Application.appinstance().resetTempData();   // Remove the contents of the temp log to remove old data
		}
		else if(buttonText.equals("Lock All")) {  // Lock Button Pressed
			for(GenericPlotter plotter : plotters) {
				// The title suffix serves as the lock marker here. It stays in step with
				// plotterLocked because lockUnlockGraph changes both together.
				if(!plotter.getCurrentTitle().contains("Locked")) {
					lockUnlockGraph(plotter);
				}
            }
			jb.setText("Unlock All");
		}
		else if(buttonText.equals("Unlock All")) {  // Unlock Button Pressed
			for(GenericPlotter plotter : plotters) {
				if(plotter.getCurrentTitle().contains("Locked")) {
					lockUnlockGraph(plotter);
				}
			}
			jb.setText("Lock All");
		}
	}
	
	int counter;

	/**************************************************************************************
	 * dataInfoEvent                                                                      
	 * Called when a data point is clicked on a plotter; shows a popup
	 * containing the coordinates of the point.                    
	 *************************************************************************************/
	@Override
	public synchronized void dataInfoEvent(DataInfoEvent die) {
		
	    // Extract the plot point associated with the DataInfoEvent (PlotPoint instance)
		PlotPoint pp = die.getPlotPoint();

		// If event isn't being repeated and point isn't null
		if(pp != null && (System.currentTimeMillis() - lastMeasurementTime) >= 250) {

			final Plot.MeasurementValues measuredVal = (Plot.MeasurementValues) die.getSource();
			
			if(lastMeasurement == null) {
				lastMeasurement = measuredVal;
				measurementLabel = new JLabel();
			}
			else {
				// Don't show two popups at a time
				hideDataTooltip();
				// The old popup window is disposed before the reference is replaced, so only one
				// popup exists at a time.
				lastMeasurement.dispose();
				lastMeasurement = measuredVal;
			}
			// This timestamp drives the 250 ms suppression above, so repeated events from one
			// click open a single popup.
			lastMeasurementTime = System.currentTimeMillis();
			measuredVal.setUndecorated(true);
			measuredVal.setLayout(new FlowLayout());    // Lay elements out horizontally

			// Position popup at mouse pointer
			java.awt.Point m = MouseInfo.getPointerInfo().getLocation();
			measuredVal.setLocation(m.x, m.y);

			// Format string to show user X & Y values plotted at the given time
		    SimpleDateFormat df = new SimpleDateFormat("hh:mm:ss.SSS");
			double dateMillis = pp.x * 1000;   // convert from secs to msec
	        // pp.x is in seconds and is scaled to milliseconds. DateFormat.format accepts a Number
	        // as milliseconds. "hh" is a 12-hour clock with no AM/PM marker, in the default time
	        // zone.
	        String X_Label = df.format(dateMillis);
	        String Y_Label = String.format("%.2f", pp.y);
	        String v = X_Label  + ", Y = " + Y_Label;
	        
			// Add informative label containing x,y coords of clicked plot point
			measurementLabel.setText("X = " + v);
			// A single label is reused. Adding it to the new popup removes it from the previous
			// one, since a Swing component has only one parent.
			measuredVal.add(measurementLabel);
			
	        // The popup must not take focus, otherwise it may not disappear when focus is lost.
			measuredVal.setFocusableWindowState(false);
			measuredVal.getContentPane().setBackground(new Color(255,247,0));
			measuredVal.setAlwaysOnTop(true);
			measuredVal.pack();
			measuredVal.setVisible(true);
			
			// Force repaints in case prior measurement wasn't cleared
			for(GenericPlotter plotter : plotters) {
				plotter.getPlotter().graphArea.getPlot().repaint();
			}
		}
	}
	
	/**************************************************************************************
	 * featureUpdate                                                                      
	* Updates the Delta TOF units when notified of feature changes.
	*************************************************************************************/
	@Override
	public void featureUpdate(boolean phaseHasChanged)  {
		// Units match the scaling in USSPlotEvent: 10^12 in water mode for ps, 10^9 otherwise for
		// ns.
		if(Application.appinstance().isWaterMode()) {
			deltaTOFUnits = "ps";
			plotters.deltaTOFPlotter.getPlotter().setYLabel(this.deltaTOFUnits);
		}
		else {
			deltaTOFUnits = "ns";
			plotters.deltaTOFPlotter.getPlotter().setYLabel(this.deltaTOFUnits);
		}
	}
	
	public boolean getPlotDeltaTOFMean() {
		return plotDeltaTOFMean;
	}
	
	public boolean getPlotAbsTOFMean() {
		return plotAbsTOFMean;
	}
	
	public boolean getPlotVolumeFlowRateMean() {
		return plotVolumeFlowRateMean;
	}
	
	public void setPlotDeltaTOFMean(boolean plotDeltaTOFMean) {
		this.plotDeltaTOFMean=plotDeltaTOFMean;
		
// Only disabling clears stored mean points. After re-enabling, updateStats appends new ones at its
// next run.
Vector<?> deltaTOFPlotterMeanVec = plotters.deltaTOFPlotter.getPointVector(1);
		
		// Clear plotted mean
		if(!plotDeltaTOFMean && deltaTOFPlotterMeanVec.size()!=0) {
			Vector<?> meanVec = plotters.deltaTOFPlotter.getPointVector("Mean");
			meanVec.clear();
		}
	}

	public void setPlotAbsTOFMean(boolean plotAbsTOFMean) {
		this.plotAbsTOFMean=plotAbsTOFMean;
		
		// Datasets 2 and 3 hold the UPS and DNS means, matching the colors set in
		// WaveformPlotters.
		Vector<?> absTOFmeanUPSVec = plotters.absTOFPlotter.getPointVector(2);
		Vector<?> absTOFmeanDNSVec = plotters.absTOFPlotter.getPointVector(3);

		// Clear plotted UPS mean
		if(!plotAbsTOFMean && absTOFmeanUPSVec.size()!=0) {
			Vector<?> meanVec = plotters.absTOFPlotter.getPointVector("UPS_MEAN");
			meanVec.clear();
		}
		
		// Clear plotted DNS mean
		if(!plotAbsTOFMean && absTOFmeanDNSVec.size()!=0) {
			Vector<?> meanVec = plotters.absTOFPlotter.getPointVector("DNS_MEAN");
			meanVec.clear();
		}
	}
	
	public void setPlotVolumeFlowRateMean(boolean plotVolumeFlowRateMean) {
		this.plotVolumeFlowRateMean=plotVolumeFlowRateMean;
		
		Vector<?> volFlowRateMeanvec = plotters.volumeFlowRatePlotter.getPointVector(1);
		
		// Clear plotted mean
		if(!plotVolumeFlowRateMean && volFlowRateMeanvec.size()!=0) {
			Vector<?> meanVec = plotters.volumeFlowRatePlotter.getPointVector("Mean");
			meanVec.clear();
		}
	}
	
	public void hideDataTooltip() {
		if (lastMeasurement != null) {
			lastMeasurement.setVisible(false);
		}
	}
	
	//Window Event Listener(When minimizing or deactivating the window, hide the tooltip)
	@Override
	public void windowOpened(WindowEvent e) {}

	@Override
	public void windowIconified(WindowEvent e) {
		 hideDataTooltip();
	}

	@Override
	public void windowClosing(WindowEvent e) {}

	@Override
	public void windowClosed(WindowEvent e) {}

	@Override
	public void windowDeiconified(WindowEvent e) {}

	@Override
	public void windowActivated(WindowEvent e) {}

	@Override
	public void windowDeactivated(WindowEvent e) {
	   hideDataTooltip();
	}

	@Override
	public synchronized void mouseMoved(MouseEvent e) {

		// Over one of the plots: hide tooltip only if the pointer moved away from it
		if(e.getSource() instanceof Plot.PlotPanel) {
			
			// At most one distance check per 100 ms of mouse movement.
			if((System.currentTimeMillis() - lastCheckedMouseMoved) > 100) {
				checkMeasurementShowing();
				lastCheckedMouseMoved = System.currentTimeMillis();
			}
		}
		// Only want to hide tooltip if not over any of the data graph areas (i.e., over GraphPanel)
		else if(!(e.getSource() instanceof Plot.PlotPanel) && (e.getSource() instanceof JPanel)) {
			// Movement over graphPanel, around the graphs and over the statistics rows, hides the
			// popup outright.
			hideDataTooltip();
		}
	}

	@Override
	public void mouseReleased(MouseEvent event) {}

	@Override
	public void mouseExited(MouseEvent event) {}

	@Override
	public void mouseEntered(MouseEvent event) {}

	@Override
	public void mousePressed(MouseEvent event) {
		// Double click on a graph toggles its locked state
		GenericPlotter plotter = null;
		JComponent component = (JComponent) event.getSource();

		// Double click on one of the graphs to freeze/lock the graph
		if(component instanceof Plot.PlotPanel) {
			for(GenericPlotter p : plotters) {
				if (event.getSource() == p.getPlotter().graphArea) {
					plotter = p;
					break;
				}
			}
			// Consuming the event lets listeners that check isConsumed skip it, so one double
			// click toggles the lock only once.
			if (event.getClickCount() == 2 && !event.isConsumed()) {
				event.consume();
				lockUnlockGraph(plotter);
			}
		}
	}
	
	@Override
	public void mouseClicked(MouseEvent event) {
		// Always hide the tooltip when the user clicks
		hideDataTooltip();
	}
	
	/*******************************************************************************************
	 * mouseDragged
	 * If the user drags an unlocked graph, it is locked and its axes are set to the full
	 * range of the data.
	 * ****************************************************************************************/
	@Override
	public void mouseDragged(MouseEvent event) {
		
		// Right-button drags and drags outside a plot area are ignored.
		if(SwingUtilities.isRightMouseButton(event) || !(event.getSource() instanceof Plot.PlotPanel)) return;
		
		hideDataTooltip();
		
		// This method tracks down the corresponding plotter for graphArea 
		final GenericPlotter plotter = getPlotterForPlot((Plot.PlotPanel) event.getSource());

		// Extract point vector from 0th index
		Vector<?> currentPointVector = plotter.getPlotter().getPointVector(0);
		
		// Dragging only locks. An already-locked graph is left alone, so unlocking needs a double
		// click or Unlock All.
		if(!plotterLocked.get(plotter)) {
			// If not currently locked, lock it
			lockUnlockGraph(plotter);
			
			double minYValDataset, maxYValDataset;
		
			if(plotter == plotters.absTOFPlotter) {
				if(customBoundsAbsTOF) {
					minYValDataset = customAbsTOFMin;
					maxYValDataset = customAbsTOFMax;
				}
				else {
					minYValDataset = getYMinForDataset(plotter);
					maxYValDataset = getYMaxForDataset(plotter);
				}
			}
			else {
			
				// For other graph types, apply symmetric range to Y axis (i.e., (Y-, Y+))
				double maxMagnitude = Math.max(Math.abs(getYMinForDataset(plotter)), Math.abs(getYMaxForDataset(plotter)));
				maxYValDataset = maxMagnitude;
				minYValDataset = -1 * maxMagnitude;
			}
			plotter.getPlotter().setYBottom(minYValDataset);
			plotter.getPlotter().setYTop(maxYValDataset);
			
			/*
			 * Reset the X axis to the full time range of the data.
			 */
			if(currentPointVector.size() > 0) {
				// X is reset to the full time span of dataset 0, which removeOldData keeps to
				// about the last 60 minutes.
				plotter.getPlotter().setXRange(((PlotPoint) currentPointVector.get(0)).x, ((PlotPoint) currentPointVector.get(currentPointVector.size() - 1)).x);
				
				// to allow view port to be viewable
				plotter.getPlotter().setXBottom(((PlotPoint) currentPointVector.get(0)).x);
				plotter.getPlotter().setXTop(((PlotPoint) currentPointVector.get(currentPointVector.size() - 1)).x);
			}
			
			// Fit Y-axis to min/max of data
			plotter.setYRange(minYValDataset, maxYValDataset);
			plotter.getPlotter().setYAutoRange(true);
			plotter.getPlotter().setXAutoRange(true);
		}
	}

	/**
	 * Start/Stop is usable only while HID is connected. If the connection drops while "Stop" is
	 * shown, the text returns to "Start" so the next press sends the start command.
	 */
	@Override
	public void run() {	
		
		// Start/stop is only possible while connected
		startStopButton.setEnabled(Application.appinstance().isHidConnected());
		
		// Switch start stop button if connection dropped
		if (!startStopButton.isEnabled() && startStopButton.getText().equals("Stop"))
			startStopButton.setText("Start");
	}	
	
	/**************************************************************************************
	 * WaveformPlotters                                                              
	 * Wrapper for all the different plotting panels.
	 *************************************************************************************/
	class WaveformPlotters implements Iterable<GenericPlotter> {
		
		protected GenericPlotter deltaTOFPlotter;    // graph for Delta TOF data values (picoseconds, etc.)
		protected GenericPlotter absTOFPlotter;      // graph for Absolute TOF data values (microseconds, etc.)
		protected GenericPlotter volumeFlowRatePlotter;   // graph for Volume Flow Rate data values

		/**
		 * Every loop over the plotters visits them in this order: Delta TOF, Absolute TOF, then
		 * Volume Flow Rate.
		 */
		private final ArrayList<GenericPlotter> plotters;

		public WaveformPlotters(WaveformPanel hookup) {

			plotters = new ArrayList<GenericPlotter>();
			
			deltaTOFPlotter = new GenericPlotter("deltaTOFPlotter", 2000);
			absTOFPlotter = new GenericPlotter("deltaTOFPlotter", 2000); 
			volumeFlowRatePlotter = new GenericPlotter("volumeFlowRatePlotter", 2000);
			
			// add each plotter instance to array
			plotters.add(deltaTOFPlotter);
			plotters.add(absTOFPlotter);
			plotters.add(volumeFlowRatePlotter);
			
			// 826 x 278 for the Delta TOF graph, 413 x 300 for the others
			Dimension dim1 = new Dimension(826, 278);  
			Dimension dim2 = new Dimension(413, 300);
			
			// For all plotters, these methods can be called
			for(GenericPlotter p : plotters) {
				
				p.init(false, false, false);
				
				// Format scroll bars
				for(Component c : p.getPlotter().getComponents()) {
					if(c instanceof JScrollPane) {
						JScrollPane js = (JScrollPane) c;
						js.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
						js.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
					}
				}
		
				// Set X-axis, imposing limits on what we have available
				p.setXRange(0.0, 1.0);
				// A placeholder X range with auto range off. rezoomGraphs sets the real window
				// once a trace has at least two points.
				p.getPlotter().setXAutoRange(false);
				
				// Format X axis to show time on hr:min:sec format
				p.getPlotter().getBottomScale().setScaleFormat("USER_DEFINED");
				p.getPlotter().getBottomScale().setUserDefinedStr("hh:mm:ss");

				// Set sizes, titles, label font and stylization
				p.setSize(dim2);
			    p.setPreferredSize(dim2);
			    
			    p.setTitleFont("helvetica-BOLD-15");
			    p.getPlotter().setTitleFont("helvetica-BOLD-15");
			    p.setLabelFont("helvetica-11");
			    p.getPlotter().setXLabel("Time");  				
				
			    // enable grid
				p.setVerticalGrid(true);
				p.setHorizontalGrid(true);

				// create plot in continuous data mode
				p.getPlotter().ContinuousDataMode(true);
				p.getPlotter().setRangeType(true, false);
				p.setTypeOfGraph("Line");
				p.getPlotter().setStrokes();
				p.getPlotter().getLeftScale().setBorder(null);

				// two datasets per graph
				p.setNumSets(2);
				
				// always zoomed out to full
				p.fullZoomOut(true);

				// persistence limit for data points
				p.setPersist(14400*10);

				// Clear out any existing points
				p.eraseAllTraces();
				
				// Show measurement popups for clicked points
				p.getPlotter().graphArea.getPlot().addDataInfoEventListener(hookup);
				p.getPlotter().graphArea.getPlot().setMeasureActive(true);		
				
				// This runs inside the panel's constructor, so graphPanel must already exist.
				setupMouseListeners(p);
				
				// Create popup menu
				JPopupMenu popup = new JPopupMenu();
				popup.addPopupMenuListener(new PopupMenuListener() {
					@Override public void popupMenuWillBecomeVisible(PopupMenuEvent event) { }
					@Override public void popupMenuWillBecomeInvisible(PopupMenuEvent event) { }
					@Override public void popupMenuCanceled(PopupMenuEvent event) { }
				});
				
				// Capture image menu item
				JMenuItem captureImageMenuItem   = new JMenuItem("Capture Image");
				captureImageMenuItem.addActionListener(new ActionListener() {	
					@Override
					public void actionPerformed(ActionEvent e) {
						saveScreen(p);
					}
				});
				popup.add(captureImageMenuItem);
				
				// The menu is set on the plotter, its plot and the graph area, so a right click
				// anywhere on the graph opens it.
				p.setComponentPopupMenu(popup);
				p.getPlotter().setComponentPopupMenu(popup);
				p.getPlotter().graphArea.setComponentPopupMenu(popup);
				
				JMenuItem optionsMenuItem   = new JMenuItem("Graph Options");
				optionsMenuItem.addActionListener(new ActionListener() {	
					@Override
					public void actionPerformed(ActionEvent e) {
						WaveformOptions.showOptions();
					}
				});
				
				popup.add(optionsMenuItem);
			}
			
			// Absolute TOF: UPS, DNS and their means
			absTOFPlotter.setNumSets(4);
			
			absTOFPlotter.setCurrentTitle("Absolute TOF");
			absTOFPlotter.getPlotter().setYLabel("Absolute TOF");
			absTOFPlotter.getPlotter().setViewPortSize(new Dimension(dim2.width - 155, dim2.height - 100));
			absTOFPlotter.getPlotter().setYLabel("us");
			
			// Plot Absolute TOF reference values
			Color transparentRed = new Color(155,50,50,125);
			Color transparentBlue = new Color(50,50,155,125);

			// Dataset 0 is UPS, 1 is DNS, 2 is UPS_MEAN and 3 is DNS_MEAN. updateStats and
			// setPlotAbsTOFMean rely on these indices. Means use translucent versions of the trace
			// colors.
			absTOFPlotter.setColor(0, Color.RED);
			absTOFPlotter.setColor(1, Color.BLUE);			
			absTOFPlotter.setColor(2, transparentRed);
			absTOFPlotter.setColor(3, transparentBlue);
			
			// Configure Delta TOF and Volume Flow Rate
			
		    // plotter for Delta TOF
		    deltaTOFPlotter.setSize(dim1);
    		deltaTOFPlotter.setCurrentTitle("Delta ToF");
		    deltaTOFPlotter.getPlotter().setStrokes();
		    deltaTOFPlotter.getPlotter().setStrokeWidth(0, 0.6f);
		    deltaTOFPlotter.getPlotter().setYLabel("ps");

			// Dataset 0 is the Delta TOF trace and dataset 1 its mean, the index
			// setPlotDeltaTOFMean checks.
			deltaTOFPlotter.setColor(0, Color.RED);
			deltaTOFPlotter.setColor(1, transparentRed);
		    
		    deltaTOFPlotter.getPlotter().setPlotArea(new Dimension(dim2.width - 200, dim2.height - 80));
		    deltaTOFPlotter.getPlotter().setViewPortSize(new Dimension(dim2.width - 150, dim2.height - 80));
		    
		    // plotter for volume flow rate
			volumeFlowRatePlotter.getPlotter().setStrokes();
			volumeFlowRatePlotter.getPlotter().setStrokeWidth(0, 0.6f);
    		volumeFlowRatePlotter.setCurrentTitle("Volume Flow Rate");
			volumeFlowRatePlotter.getPlotter().setYLabel(hookup.volumeFlowRateUnits);
		    volumeFlowRatePlotter.getPlotter().setViewPortSize(new Dimension(dim2.width - 150, dim2.height - 80));
		    
		    // Dataset 0 is the flow rate trace and dataset 1 its mean, the index
		    // setPlotVolumeFlowRateMean checks.
		    volumeFlowRatePlotter.setColor(0, Color.BLUE);
		    volumeFlowRatePlotter.setColor(1, transparentBlue);
		}

		@Override
		public Iterator<GenericPlotter> iterator() {
			return plotters.iterator();
		}
	}
	    

}
