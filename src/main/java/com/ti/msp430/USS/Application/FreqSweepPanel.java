/*
 * Runs a frequency sweep from a Swing panel and plots the result. Each step moves a pair of
 * transmit frequency values held in configuration panel spinners, asks for an ADC capture, and
 * plots the two peak amplitudes as impulse traces "UPS" and "DNS". The start button launches a
 * worker thread named FREQ_SWEEP_THREAD that runs startFreqSweep. That worker waits on the
 * volatile flags freqSweepOn and actionCompleted, which the event thread and setActionCompleted
 * change. A one-permit semaphore is held while the sweep runs. Clicks on plot points show a small
 * floating window with the point's values, hidden again when the mouse moves away.
 */
package com.ti.msp430.USS.Application;

import com.ti.msp430.Plotter.GenericPlotter;
import com.ti.msp430.Plotter.PlotWrapper;
import com.ti.msp430.Plotter.ptplot.DataInfoEvent;
import com.ti.msp430.Plotter.ptplot.DataInfoEventListener;
import com.ti.msp430.Plotter.ptplot.Plot;
import com.ti.msp430.Plotter.ptplot.PlotPoint;
import com.ti.msp430.USS.DesignCenter.FeatureEventListener;
import com.ti.msp430.USS.HidEvents.USSADCEvent;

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
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Semaphore;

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
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.DefaultFormatter;

/**
 * The panel listens to its own buttons and spinners, to mouse and data-info events from the plot,
 * and to window events. Its own run() method refreshes the button states and the zoom.
 */
public class FreqSweepPanel extends JPanel implements ActionListener,Runnable, ChangeListener, MouseListener, MouseMotionListener, DataInfoEventListener, WindowListener, FeatureEventListener {
    //Class Fields
    //Plotters, buttons
    private final GenericPlotter peakPlotter;
    /**
     * The PlotWrapper inside peakPlotter, kept so styling and zoom calls can skip repeated
     * getPlotter() lookups.
     */
    private final PlotWrapper plotter;

    private final JButton startSweepButton;
    private final JButton stopSweepButton;
    private final JButton clearButton;

    //Sweep parameters
    private final JLabel currentF1Label;
    private final JLabel endF1Label;

    private final JSpinner numStepsSpinner;
    private final JSpinner stepSizeSpinner;

    //User configurable
    private float currentF1;  //carrier freq
    /**
     * intermediateF1 and intermediateF2 hold the frequency pair in use during a sweep. Each starts
     * from a configuration spinner value and grows by stepSize on every step.
     */
    private float intermediateF1;
    private float intermediateF2;
    /**
     * Used only for display. It is computed as currentF1 + stepSize * captures, so a start of 100
     * with 8 captures of 12.5 gives 200.
     */
    private float endF1;    //Freq at the end of the sweep
    private float stepSize  = 12.5f;  //increment between steps

    //State flags
    protected volatile boolean freqSweepOn = false;      //is feature ongoing?

    //Transfer value for multithreaded loop
    private volatile boolean actionCompleted;                    //action is completed, can continue

    //File object used to write sweep data
    private File logFile;
    /**
     * The parent folder of the last log file chosen, so the next log chooser can reopen there.
     */
    private File lastLogDirectory;

    //Semaphore used to block standard messages during this feature
    private final Semaphore blockingMessages = new Semaphore(1);

    /**
     * The measurement window now shown, the time it was shown (for the 250 ms throttle), and the
     * one label that is moved into each new window.
     */
    private Plot.MeasurementValues lastMeasurement;
    private long lastMeasurementTime;
    private JLabel measurementLabel;

    /**
     * Builds three bordered sub-panels in a flow layout: controls, sweep parameters and the graph.
     * Start and stop begin disabled, and stay that way until run() enables them.
     */
    public FreqSweepPanel() {
        setLayout(new FlowLayout(FlowLayout.LEADING, 10, 6));

        //Buttons/spinner
        JPanel controlPanel = new JPanel();
        controlPanel.setPreferredSize(new Dimension(825, 60));
        controlPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Control Panel"));
        controlPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 12, 3));

        startSweepButton = new JButton("Frequency Sweep");
        stopSweepButton = new JButton("Stop Sweep");
        clearButton = new JButton("Clear");

        Dimension buttonSize = new Dimension(190, 28);

        startSweepButton.setPreferredSize(buttonSize);
        startSweepButton.setEnabled(false);
        stopSweepButton.setPreferredSize(buttonSize);
        stopSweepButton.setEnabled(false);

        clearButton.setPreferredSize(buttonSize);

        startSweepButton.addActionListener(this);
        stopSweepButton.addActionListener(this);
        clearButton.addActionListener(this);

        controlPanel.add(startSweepButton);
        controlPanel.add(stopSweepButton);
        controlPanel.add(clearButton);

        JPanel sweepParameterPanel = new JPanel();
        sweepParameterPanel.setPreferredSize(new Dimension(825, 60));
        sweepParameterPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Sweep Parameters"));
        sweepParameterPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 12, 3));

        Font smallFont;
        // Non-Windows systems get an 8-point label font instead of 11.
        if(System.getProperty("os.name").toLowerCase().contains("windows")){
            smallFont = new Font("SansSerif", Font.PLAIN, 11);
        } else {
            smallFont = new Font("SansSerif", Font.PLAIN, 8);
        }

        //F1 display
        currentF1 = 0.0f;
        currentF1Label = new JLabel("Transmit Frequency Start: " + currentF1);
        currentF1Label.setPreferredSize(new Dimension(210, 30));
        currentF1Label.setFont(smallFont);
        sweepParameterPanel.add(currentF1Label);

        //Number of captures
        JLabel numStepsLabel = new JLabel("Captures: ");
        numStepsLabel.setPreferredSize(new Dimension(60, 30));
        numStepsLabel.setFont(smallFont);
        sweepParameterPanel.add(numStepsLabel);

        // Captures spinner: default 8, range 2 to 26, step 1. getNumSteps casts its value to
        // Integer.
        SpinnerNumberModel numStepsModel = new SpinnerNumberModel(8,2,26,1);
        numStepsSpinner = new JSpinner(numStepsModel);
        numStepsSpinner.setPreferredSize(new Dimension(60, 30));
        numStepsSpinner.addChangeListener(this);

        //Commit the spinner value as soon as the edit is valid
        ((DefaultFormatter)((JFormattedTextField) numStepsSpinner.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);
        sweepParameterPanel.add(numStepsSpinner);

        //Frequency delta
        JLabel stepSizeLabel = new JLabel("Step Size (KHz): ");
        stepSizeLabel.setPreferredSize(new Dimension(85, 30));
        stepSizeLabel.setFont(smallFont);
        sweepParameterPanel.add(stepSizeLabel);


        // A float value with int bounds and a double step resolves to the double constructor, so
        // this spinner holds Doubles starting at 12.5 within 1 to 25.
        SpinnerNumberModel freqStepsModel = new SpinnerNumberModel(stepSize,1,25,1.0);
        stepSizeSpinner = new JSpinner(freqStepsModel);
        stepSizeSpinner.setPreferredSize(new Dimension(60, 30));
        stepSizeSpinner.addChangeListener(this);

        //Commit the spinner value as soon as the edit is valid
        ((DefaultFormatter)((JFormattedTextField) stepSizeSpinner.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);
        sweepParameterPanel.add(stepSizeSpinner);

        //F1 end display

        endF1 = currentF1  + stepSize * ((Integer)numStepsSpinner.getValue());
        endF1Label = new JLabel("Transmit Frequency End " + endF1);
        endF1Label.setPreferredSize(new Dimension(235, 30));

        endF1Label.setFont(smallFont);

        endF1Label.setFont(smallFont);
        sweepParameterPanel.add(endF1Label);

        add(controlPanel);
        add(sweepParameterPanel);

        peakPlotter = new GenericPlotter("Plotter", 4000);
        peakPlotter.init(true, false, false);

        peakPlotter.setAutoscrolls(false);
        // This replaces every listener on the graph area with this panel. The coordinate listener
        // is added after it so that it is not removed.
        setupMouseListeners(peakPlotter);

        WaveformDataMouseListener coordinateListener = new WaveformDataMouseListener(peakPlotter.getPlotter().graphArea);
        peakPlotter.getPlotter().graphArea.addMouseListener(coordinateListener);
        peakPlotter.getPlotter().graphArea.addMouseMotionListener(coordinateListener);
        // Clicks on plotted points reach dataInfoEvent through this registration.
        peakPlotter.getPlotter().graphArea.getPlot().addDataInfoEventListener(this);

        peakPlotter.getPlotter().setMeasureActive(true);

        plotter = peakPlotter.getPlotter();

        peakPlotter.setSize(new Dimension(805, 560));
        peakPlotter.getPlotter().setViewPortSize(new Dimension(500, 480));
        peakPlotter.getPlotter().setPlotArea(new Dimension(500, 480));
        peakPlotter.getLegend().setPreferredSize(new Dimension(100, 480));

        plotter.setTitleFont("helvetica-BOLD-15");
        plotter.setLabelFont("helvetica-11");

        plotter.setPlotForeground(Color.WHITE);
        plotter.setPlotBackground(Color.WHITE);
        plotter.setBackground(Color.WHITE);
        plotter.setForeground(Color.WHITE);

        plotter.getLeftScale().setBackground(Color.WHITE);
        plotter.getBottomScale().setBackground(Color.WHITE);

        //Capture screen
        JPopupMenu popup = new JPopupMenu();
        popup.addPopupMenuListener(new PopupMenuListener(){
            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {}
            @Override public void popupMenuCanceled(PopupMenuEvent pme) {}
            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent pme){}
        });

        JMenuItem capture = new JMenuItem("Capture Screen");
        capture.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                saveScreen();
            }
        });

        popup.add(capture);

        // The popup is set on both the plotter and its graph area, so a right-click on either one
        // offers the capture.
        peakPlotter.setComponentPopupMenu(popup);
        peakPlotter.getPlotter().graphArea.setComponentPopupMenu(popup);


        JPanel graphPane = new JPanel();
        graphPane.setLayout(new FlowLayout(FlowLayout.LEADING, 10, 3));
        graphPane.setBackground(Color.WHITE);
        graphPane.setPreferredSize(new Dimension(825, 600));
        graphPane.setBorder
         (new EtchedBorder(EtchedBorder.RAISED));
        graphPane.add(peakPlotter);

        graphPane.addMouseListener(this);
        this.add(graphPane);

        graphPane.setVisible(true);
        this.setVisible(true);
        peakPlotter.setCurrentTitle("Frequency Sweep Peak Amplitudes");
        peakPlotter.setTitleFont("helvetica-BOLD-24");
        peakPlotter.getLegend().hideLegend();      //turn off the legend panel
        peakPlotter.setPreferredSize(new Dimension(815, 595));
        // Removes the first child of the legend. This throws if the legend has no components.
        peakPlotter.getLegend().remove(peakPlotter.getLegend().getComponents()[0]);

        //Plot setup
        plotter.setImpulses();                                 //draw points as impulses
        plotter.setXLabel("ADC Frequency (KHz)");
        plotter.setYLabel("Peak Amplitude");

        plotter.setMarksStyle("Points");

        plotter.getLeftScale().setBorder(null);
        plotter.setBottomScaleFormat("NORMAL");
        plotter.setLeftScaleFormat("NORMAL");

        plotter.setHorizontalGrid(true);                //draw horizontal gridlines
        plotter.setVerticalGrid(true);                  //draw vertical gridlines

        plotter.setColor(0, new Color(0xff0000));       //first trace is red

        plotter.setRangeType(true,true);
        plotter.setStrokes();                         //line thickness
        // Pins the bottom axis minimum at 0 KHz.
        plotter.getBottomScale().setManMin(0);

        //Hide scroll bars
        for(Component comp:plotter.getComponents()){
            if(comp instanceof JScrollPane){
                JScrollPane scrollPane = (JScrollPane) comp;
                scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            }
        }

        // Starts from an empty, fully zoomed-out plot.
        plotter.eraseAllTraces();
        plotter.fullZoomOut(false);
        this.revalidate();
    }

    /**
     * Removes all existing mouse and motion listeners from the graph area, then adds this panel as
     * both. Any listener added before this call is lost.
     */
    public void setupMouseListeners(GenericPlotter plotter){
        for(MouseListener listener:plotter.getPlotter().graphArea.getMouseListeners()){
            plotter.getPlotter().graphArea.removeMouseListener(listener);
        }

        for(MouseMotionListener motionListener:plotter.getPlotter().graphArea.getMouseMotionListeners()){
            plotter.getPlotter().graphArea.removeMouseMotionListener(motionListener);
        }

        plotter.getPlotter().graphArea.addMouseMotionListener(this);
        plotter.getPlotter().graphArea.addMouseListener(this);
    }

    /*
        Updated the current F1 variable that has the sweep starting frequency.
        Also, has to update the end frequency accordingly.
     */
    public void setF1(float newF1){
        // Example: a start of 100 with 8 captures and a 12.5 step sets both labels, giving "100.00
        // KHz" and "200.00 KHz".
        currentF1 = newF1;

        String currentF1String = String.format("%.2f KHz",currentF1);
        currentF1Label.setText("Transmit Frequency Start: " + currentF1String);

        //Now update the end frequency value accordingly
        endF1 = currentF1   + stepSize * getNumSteps();

        String endF1String = String.format("%.2f KHz",endF1);
        endF1Label.setText("Transmit Frequency End: " + endF1String);
    }

    /**
     * The end label here is built by plain float concatenation, so it reads like "200.0 KHz" and
     * not two fixed decimals.
     */
    public void setStepSize(float newStepSize){
        stepSize = newStepSize;

        //Now update the end frequency value with the new step size
        endF1 = currentF1   + stepSize * getNumSteps();
        endF1Label.setText("Transmit Frequency End: " + endF1 + " KHz");
    }


    //Lets the freq sweep continue; false also ends the sweep
    public void setActionCompleted(boolean acted){
        // Releases the wait loop in startFreqSweep. With false it also clears freqSweepOn, so the
        // loop's next check breaks out of the sweep.
        if(acted)
            actionCompleted = true;
        else {
            freqSweepOn = false;
            actionCompleted = true;
        }
    }

    public int getNumSteps(){
        return (Integer)numStepsSpinner.getValue();
    }

    /*
        Simple boolean accessors
     */
    public boolean isFreqSweepOn(){return freqSweepOn;}

    /*
        File generation functions. Prompts user for choosing log file.
     */
    public File getLogFile(){
        return logFile;
    }

    /**
     * Asks for a CSV log path and returns false only when the dialog result is CANCEL_OPTION. The
     * suggested name uses a 12-hour clock with no AM/PM, such as freq-sweep-03_45.csv.
     */
    public boolean setLogFile() {
        USSFileChooser logFileChooser = new USSFileChooser();

        logFileChooser.setCurrentDirectory(new File(Application.getLogPath()));

        logFileChooser.setDialogTitle("Choose Log Location");
        logFileChooser.setApproveButtonText("Set Location");
        logFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        String currentTime = (new SimpleDateFormat("-hh_mm")).format(new Date());

        logFileChooser.setSelectedFile(new File("freq-sweep" + currentTime + ".csv"));

        //Reopen in the last used directory if it still exists
        if(lastLogDirectory!= null && lastLogDirectory.exists()){
            // Copied into a local for the anonymous Runnable. The folder is set through
            // invokeLater, so it applies only when the event queue runs it, after the default
            // folder set above.
            File lastLogDirectoryPointer = lastLogDirectory;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    logFileChooser.setCurrentDirectory(lastLogDirectoryPointer);
                }
            });
        } else {
            logFileChooser.setCurrentDirectory(new File(Application.getLogPath()));
        }

        int logLocSet = logFileChooser.showSaveDialog(this);
        if(logLocSet == JFileChooser.CANCEL_OPTION)
            return false;
        else {
            logFile = logFileChooser.getSelectedFile();
            // Remembered so that the next call can start in the same folder.
            lastLogDirectory = logFile.getParentFile();
        }
        return true;
    }

    /**
     * Lets the user pick a JPEG path, then grabs a screen region whose top-left is the plot's
     * on-screen location. The region is peakPlotter's width minus 110 pixels wide and its height
     * tall, and it is written with ImageIO.
     */
    public void saveScreen(){
        //Set up file chooser for saving
        USSFileChooser captureFileChooser = new USSFileChooser();

        captureFileChooser.setCurrentDirectory(new File(Application.getLogPath()));
        captureFileChooser.setDialogTitle("Choose Capture Location");
        captureFileChooser.setApproveButtonText("Set Location");
        captureFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        captureFileChooser.setSelectedFile(new File("capture.jpg"));

        // A new frame is used as the dialog's parent, and disposed once the dialog closes.
        Frame frame = new Frame();

        // Blocks until the dialog closes. The temporary frame is then disposed whatever the
        // result.
        int captureLocSet = captureFileChooser.showSaveDialog(frame);
        frame.dispose();
        if(captureLocSet == JFileChooser.APPROVE_OPTION){
            File picSaveFile = captureFileChooser.getSelectedFile();
            captureFileChooser.setVisible(false);
            frame.setVisible(false);
            this.setVisible(true);
            //Need sleep for frame to disappear before capturing the screen
            try{Thread.sleep(250);}
            catch(InterruptedException e){}
            // Gives focus back to the first frame Java reports before the screen region is read.
            Frame.getFrames()[0].requestFocus();

            try {
                //Capture the plot area from the screen and save image to file
                Point q = peakPlotter.getPlotter().graphArea.getPlot().getLocationOnScreen();
                java.awt.geom.Rectangle2D r1 = new java.awt.geom.Rectangle2D.Double();
                r1.setFrame(q.x, q.y, peakPlotter.getWidth()-110, peakPlotter.getHeight());
                Rectangle r2 = r1.getBounds();
                ImageIO.write(new Robot().createScreenCapture(r2), "jpg", picSaveFile);

            } catch (Exception e) {
                // Any failure while finding the location, capturing or writing ends here. The user
                // sees a message naming the target file.
                Application.showMessage("Capture Error", "Unable to save the capture to " + picSaveFile);
            }
        }
    }

    /*
        Returns the current intermediate frequency during freq sweep
     */
    public float getIntermediateFreq(){
        // Only the first frequency of the pair is exposed. During a sweep it equals the value
        // plotted on the x axis.
        return intermediateF1;
    }

    //Short sleep that can be interrupted
    public void waitMS(int milliseconds){
        // An interrupt is swallowed, so the polling loops that call this keep going.
        try{
            Thread.sleep(1);
        } catch(InterruptedException exp){}
    }

    public Semaphore getBlockingMessages(){
        return blockingMessages;
    }

    /**
     * Blocks until a permit is free. If interrupted, it returns without holding one, and that goes
     * unreported.
     */
    public void acquireBlockingMessages(){
        try {
            blockingMessages.acquire();
        } catch (InterruptedException exp){}

    }

    //Core sweep algorithm, is not done in the EDT to prevent GUI freezup
    public void startFreqSweep(){
        // Runs on the worker thread. The flow is: take the permit, choose the log, lock the
        // spinners, step through the frequencies, restore the spinners, release the permit. The
        // permit stays held across the whole loop.
        peakPlotter.clearAllTraces(false);
        //Semaphore to make sure board commands aren't sent out during sweep

        acquireBlockingMessages();

        // On cancel, the permit taken just above is returned and the sweep flag cleared before
        // returning.
        if(!setLogFile()){
            blockingMessages.release();
            freqSweepOn = false;
            Application.appinstance().updateAllPanels();
            return;
        }

        numStepsSpinner.setEnabled(false);
        stepSizeSpinner.setEnabled(false);

        // Both components are fetched from the configuration panel by command id. The casts here
        // and the Float reads below assume they are spinners holding Float values.
        JSpinner capturePanelP1Spinner = (JSpinner) Application.appinstance().getConfigPanel().getCompForCmdId(155);
        JSpinner capturePanelP2Spinner = (JSpinner) Application.appinstance().getConfigPanel().getCompForCmdId(2482);
        
        capturePanelP1Spinner.setEnabled(false);
        capturePanelP2Spinner.setEnabled(false);

        // Kept so both spinners can be restored after the loop, whether it ends normally or is
        // stopped.
        float initialF1 = (Float) capturePanelP1Spinner.getValue();
        float initialF2 = (Float) capturePanelP2Spinner.getValue();

        intermediateF1 = initialF1;
        intermediateF2 = initialF2;

        //set up the file being used
        USSADCEvent event = new USSADCEvent(0,0,0,0L);
        // The chosen log file is handed to the ADC event's continuous-capture setup before any
        // step runs.
        event.setupContinuousCapture(logFile);

        int numSteps = (Integer) numStepsSpinner.getValue();
        // The first step is already one stepSize above the start. For example, a start of 40 with
        // step 12.5 and 8 captures plots at 52.5, 65, and so on up to 140.
        for(int x=0; x<numSteps;x++){
            // Cleared before asking for the update, so an acknowledgement left from the previous
            // step cannot be taken for this one.
            actionCompleted         = false;
            intermediateF1  += stepSize;
            intermediateF2  += stepSize;

            capturePanelP1Spinner.setValue(intermediateF1);
            capturePanelP2Spinner.setValue(intermediateF2);
            Application.appinstance().requestConfigUpdate();    //sends the updated freq pair values to board

            //Wait until the board update is acknowledged or the sweep is stopped
            while(!actionCompleted && freqSweepOn)
                waitMS(5);
            // A stopped sweep breaks out here. Points already plotted stay, and the clean-up below
            // still runs.
            if(!freqSweepOn) break;     //Freq sweep was cancelled.
            Application.appinstance().getADCPanel().fireADCCapture();

            // The loop sleeps at least once before checking. It then polls until the ADC panel
            // stops accepting events, which the code treats as the capture being done.
            do {
                //Waiting for ADC board to return data
                waitMS(5);
            } while(Application.appinstance().getADCPanel().acceptingADCEvents.get());

            // Index 0 is plotted as "UPS" and index 1 as "DNS", both at the current first
            // frequency.
            double maxAmplitudes[] = Application.appinstance().getADCPanel().getMaxADCValues();
            peakPlotter.addPoint("UPS", intermediateF1, maxAmplitudes[0], true, false, false, null);
            peakPlotter.addPoint("DNS", intermediateF1, maxAmplitudes[1], true, false, false, null);
            
            // No zoom after the first point unless there is only one step. The zoom is queued on
            // the event thread because this code runs on the worker.
            if(x != 0 || numSteps == 1){
                //Need to zoom out on EDT
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        peakPlotter.fullZoomOut(false);
                    }
                });
            }

        }
        
        // The first point of each of the two traces is marked as unconnected. Empty traces are
        // skipped.
        for(int traceIndex=0; traceIndex<2; traceIndex++){
            if(!peakPlotter.getPointVector(traceIndex).isEmpty()){
                peakPlotter.getPointVector(traceIndex).get(0)
                        .setConnValue(false);
            }
        }

        //Reset the values back
        capturePanelP1Spinner.setValue(initialF1);
        capturePanelP2Spinner.setValue(initialF2);
        capturePanelP1Spinner.setEnabled(true);
        capturePanelP2Spinner.setEnabled(true);

        freqSweepOn = false;
        Application.appinstance().requestConfigUpdate();
        // The sweep still holds the permit from the start, so this acquire waits until another
        // release happens. The next release then leaves one permit available.
        acquireBlockingMessages();
        blockingMessages.release();
        numStepsSpinner.setEnabled(true);
        stepSizeSpinner.setEnabled(true);
        Application.appinstance().updateAllPanels();
    }
    
    /**
     * Synchronized, so two overlapping events cannot both swap the window. Events with no point
     * are dropped, and so are events within 250 ms of the last one shown. For example, after one
     * shown at 1000 ms, an event at 1200 is dropped and one at 1300 is handled.
     */
    public synchronized void dataInfoEvent(DataInfoEvent e) {
        PlotPoint pp = e.getPlotPoint();
        if (pp == null || (System.currentTimeMillis() - lastMeasurementTime < 250)) return;


        Plot.MeasurementValues iv = (Plot.MeasurementValues) e.getSource();
        if (lastMeasurement == null) {
            lastMeasurement = iv;
            // The label is created once, on the first event, and moved into each later window.
            measurementLabel = new JLabel();
        } else {
            // The previous window is hidden and disposed before the new one takes its place, so
            // only one is ever open.
            hideDataTooltip();
            lastMeasurement.dispose();
            lastMeasurement = iv;
        }

        lastMeasurementTime = System.currentTimeMillis();

        iv.setUndecorated(true);
        iv.setLayout(new FlowLayout());

        Point p = MouseInfo.getPointerInfo().getLocation();
        iv.setLocation(p.x,p.y);

        // X is printed as the raw value and Y with two decimals.
        measurementLabel.setText("X = " + pp.getXValue() + ", Y = " + String.format("%.2f",pp.y));
        iv.add(measurementLabel);
        // The window cannot take focus and stays on top. The pale yellow background makes it look
        // like a tooltip at the pointer.
        iv.setFocusableWindowState(false);
        iv.getContentPane().setBackground(new Color(0xFFF700));
        iv.setAlwaysOnTop(true);
        iv.pack();
        iv.setVisible(true);
        peakPlotter.getPlotter().graphArea.getPlot().repaint();
    }
    //Change listeners allow you to modify step size, num steps, and start frequency
    //while no sweep is running
    @Override
    public void stateChanged(ChangeEvent ce) {
        // No branch acts while a sweep runs. A change on the config spinner sets the start, a
        // captures change recomputes the end, and a step change sets the step.
        if(ce.getSource() == Application.appinstance().getConfigPanel().getCompForCmdId(155) && !freqSweepOn)
            setF1((Float) ((JSpinner) ce.getSource()).getValue());
        else if(ce.getSource() == numStepsSpinner && !freqSweepOn)
            setF1(currentF1);                               //Sets the start and end frequencies
        else if(ce.getSource() == stepSizeSpinner && !freqSweepOn) {
            // The value goes through a string because the spinner model may hold any Number
            // subtype.
            setStepSize((float) Double.parseDouble("" + ((JSpinner) ce.getSource()).getValue()));
        }
    }

    /*
        startSweepButton: stops any running sweep thread, disables itself and enables
            the stop button. It, then, spawns another thread that starts the actual
            sweep process
        stopSweepButton: stops the sweep process on the next spin through
        clearButton: clears all traces
     */
    public void actionPerformed(ActionEvent e) {
        // Start: any thread named FREQ_SWEEP_THREAD is stopped first. The sweep flag is then set
        // and the new worker launched.
        if(e.getSource() == startSweepButton){

            //We only run one sweep at a time, so stop any current one
            for(Thread thread : Thread.getAllStackTraces().keySet()){
                if(thread.getName().equals("FREQ_SWEEP_THREAD")){
                    thread.stop();
                    repaint();
                }
            }

            //Flip conditions / buttons
            freqSweepOn = true;
            Application.appinstance().updateAllPanels();

            startSweepButton.setEnabled(false);
            new Thread(new Runnable(){
                public void run(){

                    // Drain then release leaves exactly one permit, whatever an earlier sweep left
                    // behind. A sweep that was stopped returns while still holding its permit,
                    // and this reset gives it back.
                    blockingMessages.drainPermits();
                    blockingMessages.release();

                    // The name is set here so that the next press of start can find this thread.
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    Thread.currentThread().setName("FREQ_SWEEP_THREAD");
                    startFreqSweep();
                }
            }).start();

            stopSweepButton.setEnabled(true);
        } else if(e.getSource() == stopSweepButton){
            // Stop sets both flags. The sweep's wait loop exits, and the following check breaks
            // out of the sweep.
            freqSweepOn = false;
            actionCompleted = true;
            Application.appinstance().updateAllPanels();
        } else if(e.getSource() == clearButton){
            peakPlotter.clearAllTraces(true);
        }
    }

    /**
     * Hides the measurement window once the pointer is more than 50 pixels from its top-left
     * corner. A window at (400,300) stays for a pointer at (430,340), a distance of 50, but hides
     * at (440,340), about 56.6.
     */
    public void checkMeasurementShowing(){
        final double MOUSE_RANGE_FOR_LABEL = 50;

        if(lastMeasurement == null || !lastMeasurement.isShowing()) return;

        
        Point dataPointLocation = lastMeasurement.getLocation();
        Point mouseCursorLocation = MouseInfo.getPointerInfo().getLocation();
        double distance = Point.distance(dataPointLocation.x,dataPointLocation.y,mouseCursorLocation.x,mouseCursorLocation.y);

        //Only hides the tooltip if mouse is far away
        if(distance  > MOUSE_RANGE_FOR_LABEL)
            hideDataTooltip();
    }

    /**
     * Hides the window but does not dispose it. Disposal happens when the next measurement
     * replaces it.
     */
    public void hideDataTooltip(){
        if(lastMeasurement != null)
            lastMeasurement.setVisible(false);
    }

    @Override public void windowOpened(WindowEvent we) {}
    @Override public void windowIconified(WindowEvent we) {
        hideDataTooltip();
    }
    @Override public void windowDeiconified(WindowEvent we) {}
    @Override public void windowClosing(WindowEvent we) {}
    @Override public void windowClosed(WindowEvent we) {}
    @Override public void windowActivated(WindowEvent we) {}
    @Override public void windowDeactivated(WindowEvent we) {
        hideDataTooltip();
    }

    @Override public void mouseDragged(MouseEvent me) {}
    @Override public void mouseMoved(MouseEvent me) {
        checkMeasurementShowing();
    }
    @Override public void mouseClicked(MouseEvent me) {}
    @Override public void mouseEntered(MouseEvent me) {
        // Entering a JPanel, such as the graph pane that registers this listener, hides the
        // measurement window.
        if(me.getSource() instanceof JPanel)
            hideDataTooltip();
    }
    @Override public void mouseExited(MouseEvent me) {}
    @Override public void mousePressed(MouseEvent me) {}
    @Override public void mouseReleased(MouseEvent me) {}

    /**
     * true selects the 12.5 KHz step and false the 1.5 KHz step. Setting the spinner fires
     * stateChanged, which updates stepSize when no sweep runs. setF1 then recomputes the end from
     * the current config start.
     */
    public void featureUpdate(boolean standardSweep){
        if(standardSweep)
            stepSize = 12.5f;
        else
            stepSize = 1.5f;

        stepSizeSpinner.setValue(stepSize);             //changes the textbox in spinner
        
        JSpinner capturePanelSpinner =  (JSpinner) Application.appinstance().getConfigPanel().getCompForCmdId(155);
        setF1((Float)capturePanelSpinner.getValue());
    }

    //Refreshes the button states and the plot zoom
    public void run(){
        // Start is enabled only with a HID connection, no continuous ADC capture, and no sweep
        // running. Stop is enabled exactly while a sweep runs.
        startSweepButton.setEnabled(Application.appinstance().isHidConnected() &&
                !Application.appinstance().contADCCaptureOn() && !freqSweepOn);
        stopSweepButton.setEnabled(freqSweepOn);
        plotter.fullZoomOut(false);
        this.validate();
    }

}
