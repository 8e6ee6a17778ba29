/*
 * Builds the desktop application on top of DesignCenter: the constructor sets up two HID
 * interfaces and a base panel bean, init and preSetVisibleActions lay out the panels and menus,
 * and main then either enters run or hands a batch file to a command processor. run is an endless
 * loop on the calling thread that drains GuiUpdateQueue and, unless sensor events are being
 * ignored, notifies the listeners of six static data queues. HidConnect and HidDisconnect are
 * reached from the Communications menu or the F1 and F2 keys; they open and close both interfaces,
 * send setup packets, toggle the menu items and queue refreshes for all five panels. Logging uses
 * static directory fields that startRecording fills in below the log path, while a temp waveform
 * file in the workspace is recorded from startup. Much of the state is static, so the static
 * accessors assume one Application has already been constructed.
 */
package com.ti.msp430.USS.Application;

import com.ti.msp430.Common.Directory;
import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.Gui.GuiUpdateEvent;
import com.ti.msp430.Gui.GuiUpdateQueue;
import com.ti.msp430.USS.Beans.PanelBean;
import com.ti.msp430.USS.DesignCenter.BatchFileCommandProcessor;
import com.ti.msp430.USS.DesignCenter.BeanBox;
import com.ti.msp430.USS.DesignCenter.BeanBoxFrame;
import com.ti.msp430.USS.DesignCenter.DcBeanWrapper;
import com.ti.msp430.USS.DesignCenter.DesignCenter;
import com.ti.msp430.USS.HidEvents.HidDataQueue;
import com.ti.msp430.USS.HidEvents.SensorDataPacketHidInterface;
import com.ti.msp430.USS.HidEvents.USSADCQueue;
import com.ti.msp430.USS.HidEvents.USSConfigQueue;
import com.ti.msp430.USS.HidEvents.USSDebugQueue;
import com.ti.msp430.USS.HidEvents.USSErrorQueue;
import com.ti.msp430.USS.HidEvents.USSHidInterface;
import com.ti.msp430.USS.HidEvents.USSPlotEvent;
import com.ti.msp430.USS.HidEvents.USSPlotQueue;

import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * This class represents the entire dc (design center) application. The
 * application consists mostly of a bridge to other features like the config
 * panel and a frame tab pane. Similar to design center, it also uses a bean
 * box.
 *
 */
public class Application extends DesignCenter implements Runnable {

    private static final long serialVersionUID = 1L;
    private static final String cname = Application.class.getName();
    /**
     * Set by setReceivingSensorData, which also repaints the main frame so the new value can be
     * drawn.
     */
    private boolean receivingSensorData = false;
    /**
     * While true, run empties every data queue on each pass instead of notifying their listeners.
     */
    private boolean ignoreSensorDataEvents = false;
    /**
     * Created in the constructor, so isHIDStartup and setHIDStartup need an Application to exist
     * first; HidDisconnect sets it back to false.
     */
    private static AtomicBoolean hidStartupComplete;
    /**
     * Both items are created in makeAppSpecificMenu, and setHidConnectionStatus keeps exactly one
     * of the two enabled.
     */
    private JMenuItem connectMenu;
    private JMenuItem disconnectMenu;
    /**
     * These defaults are replaced by the -device_dir, -sensor_dir and -source_dir tags in
     * processCommandLineArgs.
     */
    private String deviceDir = "DeviceConfig";
    private String sensorDir = "SensorConfig";
    private String sourceDir = "DeviceConfig";
    private String device = "";
    private String hardware;
    private int applicationType;
    /**
     * hidInterface carries the sensor packets and alone decides isHidConnected; debugHidInterface
     * uses interface number 1 and stays open after HidConnect only when the debug level is not 0.
     */
    private final SensorDataPacketHidInterface hidInterface;
    private final USSHidInterface debugHidInterface;
    private final PanelBean basePanelBean;
    /**
     * Set to the project path in the constructor and changed by setLogPath; startRecording builds
     * its four log directories directly below it.
     */
    private static String logLocation;
    /**
     * These four are assigned only by startRecording, so getADCLogFile relies on a recording
     * having been started at least once.
     */
    private static File configLocation;
    private static File waveformLocation;
    private static File adcLocation;
    private static File errorLocation;
    /**
     * Wall-clock milliseconds taken at construction or at the last resetStartTime; it is handed to
     * the temp waveform logger as its time base.
     */
    public static long APP_START_TIME;
    /**
     * Formatted into the log file names, so every log started before the next resetStartTime gets
     * the same timestamp suffix.
     */
    private static Date startTime;
    /**
     * Guards the connect step in HidConnect; it is set while connecting and cleared either when
     * connect fails or at the end of the method.
     */
    private boolean openingConnection;
    protected static CommandSetup cmdMap;
    protected static String cmdMapPath;
    protected static String headerFilePath;
    public static long adcErrorCount = 0;
    public static long adcCount = 0;
    /**
     * Starts at 500, and HidDisconnect puts it back to 500.
     */
    public static float lastDNSUPSGap = 500;
    public static float desiredRefreshFreq = 300;
    public static float desiredADCRefreshFreq = 1000;

    public void setIgnoreSensorDataEvents(boolean ignoreSensorDataEvents) {
        this.ignoreSensorDataEvents = ignoreSensorDataEvents;
    }

    /**
     * Never returns, so it occupies whichever thread calls it; main calls it directly outside
     * batch mode.
     */
    @Override
    public void run() {
        while (true) {
            // With no device the loop only naps 500 ms and then still drains the queues, so GUI
            // updates keep being processed while disconnected.
            if (!isHidConnected()) {
                //Wait 500 ms for waking the processing loop up 
                //to see if a connection has been established.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    // An interrupt is logged and the loop carries on, so interrupting this thread
                    // does not stop it.
                    Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            //Sensor Data Events
            boolean sensorDataEventsFired = false;

            // The queues are cleared on every pass while the flag is set, so data arriving during
            // that time is dropped rather than delivered later.
            if (ignoreSensorDataEvents) {
                //Clear queues because we do not care about this data
                HidDataQueue.clear();
                USSPlotQueue.clear();
                USSADCQueue.clear();
                USSConfigQueue.clear();
                USSDebugQueue.clear();
                USSErrorQueue.clear();
            }

            // GUI updates are processed both before and after the listener notifications, so
            // updates queued by those listeners are shown within the same pass.
            GuiUpdateQueue.processAll();
            if (!ignoreSensorDataEvents) {
                // Every queue is offered the same argument of 50; any true result marks the pass
                // as having fired events.
                if (USSConfigQueue.notifyListeners(50)) {
                    sensorDataEventsFired = true;
                }

                if (USSPlotQueue.notifyListeners(50)) {
                    sensorDataEventsFired = true;
                }
                if (USSADCQueue.notifyListeners(50)) {
                    sensorDataEventsFired = true;
                }

                if (USSErrorQueue.notifyListeners(50)) {
                    sensorDataEventsFired = true;
                }

                if (USSDebugQueue.notifyListeners(50)) {
                    sensorDataEventsFired = true;
                }
                if (HidDataQueue.notifyListeners(50)) {
                    sensorDataEventsFired = true;
                }
 
                // A delivery on any single queue makes all six queues send their data-update
                // notice, not only the queue that delivered.
                if (sensorDataEventsFired) {
                    USSPlotQueue.notifyListenersDataUpdate();
                    USSADCQueue.notifyListenersDataUpdate();
                    USSConfigQueue.notifyListenersDataUpdate();
                    USSErrorQueue.notifyListenersDataUpdate();
                    USSDebugQueue.notifyListenersDataUpdate();
                    HidDataQueue.notifyListenersDataUpdate();
                }
            }

            GuiUpdateQueue.processAll();
        }
    }

    /**
     * The settings path passed to super comes from the class name: for a class a.b.Application the
     * last segment is dropped and the dots become slashes, giving "a/b/appSettings".
     */
    @SuppressWarnings("unchecked")
    public Application() {
        super(cname.substring(0, cname.lastIndexOf('.')).replaceAll("\\.", "/") + "/appSettings");

        logLocation = getProjectPath();
        isWaterMode = true;

        String defLibPath = System.getProperty("java.library.path");

        // Splits the library path on ';' and prints each entry on its own line.
        StringTokenizer stringTokenizer = new StringTokenizer(defLibPath, ";");
        while (stringTokenizer.hasMoreTokens()) {
            System.out.println(stringTokenizer.nextToken());
        }

        openingConnection = false;

        hidInterface = new SensorDataPacketHidInterface();
        // The sensor interface gets the default PID, and the debug interface is pointed at
        // interface number 1.
        hidInterface.setPid(USSHidInterface.DEFAULT_PID);
        debugHidInterface = new USSHidInterface();
        debugHidInterface.setInterfaceNum(1);
        APP_START_TIME = System.currentTimeMillis();
        startTime = new Date();
        cmdMap = new CommandSetup();

        // Uses the same package-to-path conversion as above, so the image is looked up on the
        // class path under this package's images folder; the URL is a static shared by every
        // DcBeanWrapper.
        DcBeanWrapper.BACKGROUND_IMAGE_URL = getClass().getResource("/" + cname.substring(0, cname.lastIndexOf('.')).replaceAll("\\.", "/") + "/images/BeanBackground.png");

        basePanelBean = new PanelBean();
        // Starts false; only setHIDStartup makes it true.
        hidStartupComplete = new AtomicBoolean();
        hidStartupComplete.set(false);
    }

    /**
     * DesignCenter's init runs first so the frame exists before the waveform, ADC and frequency
     * sweep panels are registered for its window events; the temp waveform recording then starts
     * immediately.
     */
    @Override
    public void init() {
        super.init();

        getFrame().addWindowListener(getWaveformPanel());
        getFrame().addWindowListener(getADCPanel());
        getFrame().addWindowListener(getFreqSweepPanel());
        /* 
         * Create the temp data file as soon as the application launches
         */
        startRecordingTempData();
    }

    /**
     * The config, frequency sweep and debug panels come from the base panel inside the bean, while
     * the ADC and waveform panels are taken straight from the bean.
     */
    public ConfigPanel getConfigPanel() {
        return basePanelBean.getBasePanel().getConfigPanel();
    }

    public FreqSweepPanel getFreqSweepPanel() {
        return basePanelBean.getBasePanel().getFreqSweepPanel();
    }

    public DebugPanel getDebugPanel() {
        return basePanelBean.getBasePanel().getDebugPanel();
    }

    public ADCPanel getADCPanel() {
        return basePanelBean.getADCPanel();
    }

    public WaveformPanel getWaveformPanel() {
        return basePanelBean.getWaveformPanel();
    }

    /**
     * Saves the configuration and closes both HID interfaces before DesignCenter finishes the
     * exit.
     */
    @Override
    protected void onFileExit() {
        basePanelBean.getBasePanel().getConfigPanel().saveConfig(true);

        HidDisconnect();
        super.onFileExit();
    }

    /**
     * Adds nothing to the map, so this class contributes no settings of its own.
     */
    @Override
    protected void collectSettings(HashMap map) {
    }

    /**
     * Returns true only when mkdirs creates the workspace, and only then copies the example
     * workspace found in example_projects beside the running jar or class folder, if it exists. A
     * copy error is logged but the result is still true; a workspace that already exists or cannot
     * be created gives false with no copy.
     */
    @Override
    public boolean makeWorkspace() {
        File f = new File(getWorkspace());

        if (f.mkdirs()) {
            //copy example_projects/InducTIvateWorkspace to workspace
            try {

                File jar = new File(Application.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
                File src = new File(jar.getParent() + "/example_projects/InducTIvateWorkspace");

                if (src.exists()) {
                    Directory.copy(src, f);
                }
            } catch (URISyntaxException ex) {
                Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
            }
            return true;
        }
        return false;
    }

    /**
     * Return the application instance as appropriate form.
     *
     * @return the application instance.
     */
    public static Application appinstance() {
        // The cast assumes the singleton returned by instance() is this class, which holds once
        // main has constructed the Application.
        return (Application) instance();
    }

    /**
     * Affects only names built afterwards, since startRecording formats startTime each time it
     * opens files.
     */
    public static void resetStartTime() {
        APP_START_TIME = System.currentTimeMillis();
        startTime = new Date();
    }

    public static CommandSetup getTargetMap() {
        return cmdMap;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Reads the ADC panel's contCaptureOn field directly, whereas isADCContCaptureOn calls that
     * panel's contCaptureOn method.
     */
    public boolean contADCCaptureOn() {
        return basePanelBean.getADCPanel().contCaptureOn;
    }

    public boolean freqSweepOn() {
        return basePanelBean.getFreqSweepPanel().isFreqSweepOn();
    }

    public void startADCCapture() {
        basePanelBean.getADCPanel().startADCCapture();
    }

    public boolean isRecording()
    {
        return HidDataLogger.isRecording();
    }

    /**
     * Same path that startRecordingTempData writes to, which is how resetTempData finds the file
     * to delete.
     */
    public File getTempFile()
    {
        return new File(getWorkspace() + File.separator + "waveform.data");
    }

    /**
     * Begin saving all of the received data to a file
     */
    public void startRecordingTempData()
    {
        // mkdir creates only the last level, so the parent of the workspace must already exist for
        // this to succeed.
        File toSaveTo = new File(getWorkspace());

        if (!toSaveTo.exists())
        {
            toSaveTo.mkdir();
        }

        toSaveTo = new File(toSaveTo + File.separator + "waveform.data");

        // APP_START_TIME is passed as the time base for the temp log.
        new USSPlotEvent().startLoggingTemp(APP_START_TIME, toSaveTo);
    }
    /**
     * Reset the temporary data back to an initial state of waveform data
     */
    public void resetTempData()
    {
        // Recording stops before the delete so the file is not still being written while it is
        // removed; a failed delete is only reported on stderr and recording restarts regardless.
        HidDataLogger.stopRecordingTempFile();

        try
        {
            Files.deleteIfExists(getTempFile().toPath());
        }
        catch (IOException ex)
        {
            System.err.println("Unable to delete temp waveform data file");
        }
        //Restart the recording
        startRecordingTempData();
    }

    /**
     * Allow a log to be saved with the queued data and create a log file. Verify no one else is storing data, then
     * create a log and save with a particular file name.
     */
    public void startRecording(boolean overwrite)
    {
        // Does nothing while a recording is active, so a second call does not open another set of
        // files.
        if (!isRecording())
        {
            File f = new File(logLocation + "");
            if (!f.exists())
            {
                f.mkdir();
            }

            // Each directory is created only when missing, with mkdir, and all four sit directly
            // under the log path.
            waveformLocation = new File(logLocation + File.separator + "Data Logs");
            if (!waveformLocation.exists())
            {
                waveformLocation.mkdir();
            }

            configLocation = new File(logLocation + File.separator + "Configuration Logs");
            if (!configLocation.exists())
            {
                configLocation.mkdir();
            }

            // The ADC directory is not passed to HidDataLogger; it is kept for getADCLogFile.
            adcLocation = new File(logLocation + File.separator + "ADC Logs");
            if (!adcLocation.exists())
            {
                adcLocation.mkdir();
            }

            errorLocation = new File(logLocation + File.separator + "Error Logs");
            if (!errorLocation.exists())
            {
                errorLocation.mkdir();
            }

            // The pattern gives a suffix of a leading dash, the date joined by dashes, a dot, then
            // hours, minutes and seconds joined by dots, so a data file is named "data", the
            // suffix, then ".csv".
            SimpleDateFormat formater = new SimpleDateFormat("-yyyy-MM-dd.HH.mm.ss");

            //name the files after the app start time
            String currTime = formater.format(startTime);
            // Names are built from startTime, not the current time, so recordings started again
            // before resetStartTime reuse the same three names and the overwrite flag is passed
            // along with them.
            HidDataLogger.startRecording(new File(waveformLocation + File.separator + "data" + currTime + ".csv"),
                    new File(configLocation + File.separator + "config" + currTime + ".csv"), new File(errorLocation + File.separator + "error" + currTime + ".csv"), overwrite);
        }
    }

    //Creates and returns the log file name 
    public File getADCLogFile() {
        // Unlike startRecording this stamps the current time, so calls made in different seconds
        // give different names; adcLocation must already have been set by startRecording.
        SimpleDateFormat formater = new SimpleDateFormat("-yyyy-MM-dd.HH.mm.ss");
        String currTime = formater.format(System.currentTimeMillis());
        return new File(adcLocation + File.separator + "adc" + currTime + ".csv");
    }

    //Determines whether the continuous capture is on or off
    public boolean isADCContCaptureOn() {
        return basePanelBean.getADCPanel().contCaptureOn();
    }

    //enables or disables the waveform panel's clear button
    public void setWaveformClearEnabled(boolean enable) {
        basePanelBean.getWaveformPanel().setClearButtonEnabled(enable);
    }

    /**
     * Stops the recording of all data streams
     */
    public void stopRecording()
    {
        // Only calls into HidDataLogger while a recording is active, so calling this when idle
        // does nothing.
        if (isRecording())
        {
            HidDataLogger.stopRecording();
        }
    }

    /*
     * Place HID Packets data ready status on the status bar
     */
    public void setReceivingSensorData(boolean receivingSensorData) {

        this.receivingSensorData = receivingSensorData;
        // Repaints the whole frame so the status display picks up the new flag.
        mainFrame.repaint();
    }

    public boolean isReceivingSensorData() {
        return receivingSensorData;
    }

    public String getDeviceDir() {
        return deviceDir;
    }

    public String getSensorDir() {
        return sensorDir;
    }

    public String getSourceDir() {
        return sourceDir;
    }

    public SensorDataPacketHidInterface getHidInterface() {
        return hidInterface;
    }

    @Override
    protected void processCommandLineArgs() {
        // The base class handles its own tags first; each of the three directory tags then
        // replaces its default only when it yields a non-empty value.
        super.processCommandLineArgs();
        String value = StaticInfo.getTaggedValue("-device_dir");
        if (!value.equals("")) {
            deviceDir = value;
        }

        value = StaticInfo.getTaggedValue("-sensor_dir");
        if (!value.equals("")) {
            sensorDir = value;
        }

        value = StaticInfo.getTaggedValue("-source_dir");
        if (!value.equals("")) {
            sourceDir = value;
        }
    }

    public static void setLogPath(String logPath) {
        // Takes effect at the next startRecording, which rebuilds its directories from this path.
        logLocation = logPath;
    }

    public static String getLogPath() {
        return logLocation;
    }

    /**
     * Connect a System (or software) to a HID device (hardware). The user needs to be connected to a HID device to make
     * appropriate updates.
     */
    public void HidConnect() {
        // Nothing happens if the sensor interface is already open.
        if (getHidInterface().isConnected()) {
            return;
        }

        // If a connect is already in progress, the connect step is skipped but the setup packets
        // below are still sent over the interfaces as they stand.
        if (!openingConnection) {
            openingConnection = true;
            
            //Connect HID Interface
            if (!getHidInterface().connect()) {
                // A failed connect clears the guard and returns before any packet is sent, leaving
                // the menus and status unchanged.
                openingConnection = false;
                return;
            }
            // The debug interface's result is not checked; only the sensor interface's connect
            // decides success.
            debugHidInterface.connect();   
        }

        //Put UUC into HID packet compatibility mode
        byte[] modePacket = {72, 66, 32, 77, 79, 68, 69, 32, 80, 65, 67, 75, 69, 84, 32, 73, 50, 67};
        // The same mode packet goes to both interfaces, before the debug interface may be closed
        // again.
        getHidInterface().sendData(modePacket);
        debugHidInterface.sendData(modePacket);

        // At debug level 0 the debug interface is closed right after receiving the mode packet.
        if (StaticInfo.getDebug() == 0) {
            debugHidInterface.disconnect();
        }

        //Change update status packets to default
        appinstance().getHidInterface().changeUpdateStatus(0x97, 0x0);

        //Send packet 0x99; the byte sum goes into the last two bytes
        byte[] identityPacket = {0x04, (byte) 0x99, 0x0, 0x0, 0x0, 0, 0, 0, 0};
        // The sum covers all nine bytes while the last two are still zero; here it is 0x04 + 0x99
        // = 4 + 153 = 157 (0x009D), and the & 0xFF keeps 0x99 from counting as a negative byte.
        short check = 0;

        for (int i = 0; i < identityPacket.length; i++) {
            check += identityPacket[i] & 0xFF;
        }

        // putShort writes big-endian, so byte 0 of the buffer holds the high byte and byte 1 the
        // low byte.
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.putShort(check);

        // The packet carries the sum low byte first: for 157, identityPacket[7] becomes 0x9D and
        // identityPacket[8] becomes 0x00.
        identityPacket[7] = bb.get(1);
        identityPacket[8] = bb.get(0);

        // The status and menus are updated before the identity request goes out, so the board's
        // answer (updateDevice) sets the final status.
        setHidConnectionStatus(isHidConnected());
        getHidInterface().sendData(identityPacket);

        // The guard is cleared here on the successful path; the connect-failure path clears it
        // itself.
        openingConnection = false;
        //Reset previous data
        USSPlotQueue.clear();
        // Only the plot and error queues are emptied here; the other queues keep what they hold.
        USSErrorQueue.clear();
        
        // The refreshes are only queued; run's processAll delivers them.
        updateAllPanels();
    }

    /*
     * Allow the configuration panel to do a new update
     */
    public void requestConfigUpdate() {
        getConfigPanel().requestUpdate();
    }

    /*
     * Allow a frequency sweep panel to update itself
     */
    public void notifyFreqSweepPanelProceed(boolean proceed) {
        getFreqSweepPanel().setActionCompleted(proceed);
    }

    /*
     * Update all panels for initial startup and database loading
     */
    public void updateAllPanels()
    {
        // Puts one event for each of the five panels on GuiUpdateQueue; nothing is redrawn until
        // the run loop processes that queue.
        GuiUpdateQueue.put(new GuiUpdateEvent(basePanelBean.getConfigPanel()));
        GuiUpdateQueue.put(new GuiUpdateEvent(basePanelBean.getWaveformPanel()));
        GuiUpdateQueue.put(new GuiUpdateEvent(basePanelBean.getADCPanel()));
        GuiUpdateQueue.put(new GuiUpdateEvent(basePanelBean.getFreqSweepPanel()));
        GuiUpdateQueue.put(new GuiUpdateEvent(basePanelBean.getDebugPanel()));

    }

    public static void showMessage(final String title, final String msg) {
        // Batch mode has no window, and a dialog would keep the program from ending, so the
        // message goes to stderr.
        if (!StaticInfo.getTaggedValue("-batch").equals("")) {
            System.err.println(title + ": " + msg);
            return;
        }
        // invokeLater returns at once, so the caller continues while the modal dialog is shown
        // later on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(Application.getFrame(), msg, title, JOptionPane.PLAIN_MESSAGE);
            }
        });
    }


    /**
     * Any code other than the two ConfigPanel constants and 2 still opens a warning dialog naming
     * the bad parameter; every case uses the title "Configuration Update".
     */
    public static void showDialog(int dialog) {
        //'dialog' is used to determine the method of showing the dialog  type
        final String msg;
        final int messageType;

        // 0 - Configuration Update Successful
        // 1 - Configuration Update failed
        if (dialog == ConfigPanel.CONFIG_UPDATE_SUCCESSFUL) {
            msg = "Configuration update successful";
            messageType = JOptionPane.PLAIN_MESSAGE;

        } else if (dialog == ConfigPanel.CONFIG_UPDATE_FAILED) {
            msg = "Configuration update failed";
            messageType = JOptionPane.WARNING_MESSAGE;

        }// 2 - Unable to Change Target Point value for sweep
        else if (dialog == 2) {
            msg = "Unable to set the target to the requested parameters during sweep. Please check values and try again";
            messageType = JOptionPane.WARNING_MESSAGE;
        } else {
            msg = "Incorrect parameter passed to showDialog";
            messageType = JOptionPane.WARNING_MESSAGE;
        }

        // As in showMessage, the dialog is posted to the event thread and the caller does not wait
        // for it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(Application.getFrame(), msg, "Configuration Update", messageType);
            }
        });
    }

    public void HidDisconnect() {
        // Each interface is closed only if open, so calling this with no device still resets the
        // status, startup flag, error queue, gap value and recording.
        if (getHidInterface().isConnected()) {
            getHidInterface().disconnect();
        }

        if (debugHidInterface.isConnected()) {
            debugHidInterface.disconnect();
        }
        
        setHidConnectionStatus(false);
        setHIDStartup(false);
        // Only the error queue's backing queue is emptied directly here.
        USSErrorQueue.lbqQueue.clear();
        lastDNSUPSGap = 500;
        // stopRecording does nothing when no recording is active.
        appinstance().stopRecording();
        
        // Queues the same five panel refreshes as updateAllPanels.
        GuiUpdateQueue.put(new GuiUpdateEvent(basePanelBean.getConfigPanel()));
        GuiUpdateQueue.put(new GuiUpdateEvent(basePanelBean.getWaveformPanel()));
        GuiUpdateQueue.put(new GuiUpdateEvent(basePanelBean.getADCPanel()));
        GuiUpdateQueue.put(new GuiUpdateEvent(basePanelBean.getFreqSweepPanel()));
        GuiUpdateQueue.put(new GuiUpdateEvent(basePanelBean.getDebugPanel()));
    }

    /**
     * Needs the menu items from makeAppSpecificMenu; true enables Disconnect and disables Connect,
     * and false does the reverse.
     */
    public void setHidConnectionStatus(boolean status) {
        if (status) {
            setStatus("HID Bridge connected -- waiting for device");
        } else {
            setStatus("HID disconnected");
        }
        connectMenu.setEnabled(!status);
        disconnectMenu.setEnabled(status);
    }

    public boolean isHidConnected() {
        return getHidInterface().isConnected();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getHardware() {
        return hardware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public int getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(int applicationType) {
        this.applicationType = applicationType;
    }

    public static boolean isHIDStartup() {
        // Reads the atomic flag, so a value set on another thread is seen here.
        return (hidStartupComplete.get());
    }

    public static void setHIDStartup(boolean enable) {
        hidStartupComplete.set(enable);
    }

    public static void setDeviceConfigPath(String path) {
        cmdMapPath = path;
    }


    public static void setHeaderFilePath(String path) {
        headerFilePath = path;
    }

    @Override
    protected void makeAppSpecificMenu(JMenuBar menubar) {
        // The menu and its Connect item share the mnemonic 'C'; Connect and Disconnect call the
        // same methods as the F1 and F2 keys.
        final JMenu commMenu = new JMenu("Communications");
        commMenu.setMnemonic('C');
        menubar.add(commMenu);

        connectMenu = createMenuItem("Connect", 'C', 0, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent actionevent) {
                HidConnect();
            }
        }, commMenu);

        disconnectMenu = createMenuItem("Disconnect", 'D', 0, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent actionevent) {
                HidDisconnect();
            }
        }, commMenu);

        // Each click builds a new CommSettingsDialog.
        createMenuItem("Settings...", 'S', 0, e -> new CommSettingsDialog(), commMenu);

        // Disconnect starts disabled because no interface is open when the menu is built.
        connectMenu.setEnabled(true);
        disconnectMenu.setEnabled(false);
    }

    @Override
    public void preSetVisibleActions() {
        // tabbed mode
        BeanBoxFrame f = (BeanBoxFrame) mainDesktopPane.getSelectedFrame();
        BasicInternalFrameUI biui = (BasicInternalFrameUI) f.getUI();
        biui.setNorthPane(null);
        biui.setWestPane(null);
        biui.setEastPane(null);
        biui.setSouthPane(null);

        //resize this internal frame
        Dimension d = f.getSize();
        // Reapplies the frame's current size, with width and height cut to whole ints, before the
        // minimum component area is computed.
        f.setSize(new Dimension((int) d.getWidth(), (int) d.getHeight()));
        f.setMinimumComponentArea();

        BeanBox bb = f.getBeanBox();
        // The base bean is added only when the bean box is empty, so a box that already holds
        // beans keeps them and the base panel is not added twice.
        if (bb.getBeans().isEmpty()) {
            {
                addBeanToBeanBox(basePanelBean, 0, 0);
                basePanelBean.sendMDP((BeanBoxFrame) mainDesktopPane.getSelectedFrame());
            }
        }

        //deselect all
        bb.deselectAll();

        //We need to add a listener for this feature set
        //this feature set should then return info to us
        addFeatureListener(basePanelBean.getConfigPanel());

        // Only the config, waveform and frequency sweep panels are added as feature listeners; the
        // ADC and debug panels are not.
        addFeatureListener(basePanelBean.getWaveformPanel());
        
        addFeatureListener(basePanelBean.getFreqSweepPanel());

        // The configuration is loaded once the base bean and listeners are in place.
        basePanelBean.getConfigPanel().loadConfig(true);

        f.setMinimumComponentArea();
        mainDesktopPane.gridPackFrames();
        mainFrame.setSize(mainFrame.getPreferredSize());
        // The frame is packed to its preferred size, then fixed in size and centred on the screen
        // because the relative component is null.
        mainFrame.pack();
        mainFrame.setResizable(false);
        mainFrame.setLocationRelativeTo(null);
        mainFrame.validate();

        // A dispatcher on the focus manager sees key events before any component, which makes F1
        // to F3 work wherever focus is.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new ConnectManager());
    }

    private class ConnectManager implements KeyEventDispatcher {

        /**
         * Returning false for every key, F1 to F3 included, lets the event continue to its normal
         * target.
         */
        public boolean dispatchKeyEvent(KeyEvent kEvent) {
            // F1 connects and F2 disconnects. F3 refreshes all panels, but only while connected.
            // Each acts once a key press; the release and typed events of the key do nothing.
            if (kEvent.getID() != KeyEvent.KEY_PRESSED) {
                return false;
            } else if (kEvent.getKeyCode() == KeyEvent.VK_F1) {
                HidConnect();
            } else if (kEvent.getKeyCode() == KeyEvent.VK_F2) {
                HidDisconnect();
            } else if (kEvent.getKeyCode() == KeyEvent.VK_F3 && hidInterface.isConnected()) {
                appinstance().updateAllPanels();
            }
            return false;
        }
    }

    @Override
    protected boolean askToSave(BeanBoxFrame f) {
        //not modified, nothing to save
        if (!isModified()) {
            // An unmodified state returns true at once, with no dialog.
            return true;
        }

        // Restores the window from the iconified state so the question can be seen.
        mainFrame.setState(java.awt.Frame.NORMAL);

        int rv = super.showOptionDialog("Do you want to save your new configuration?\n", SAVE_OPTIONS, 0, JOptionPane.QUESTION_MESSAGE);
        // Choice 0 saves the configuration and returns true, choice 1 returns true without saving,
        // and any other result returns false.
        if (rv == 0) {
            basePanelBean.getConfigPanel().saveConfig(true);
            return true;

        }
        if (rv == 1) {
            return true;
        }
        return false;
    }

    /**
     * Sets the Nimbus look and feel, reads the command line tags and starts the application
     *
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // An English default locale fixes the text of default-locale formatting, including
        // SimpleDateFormat's output.
        Locale.setDefault(Locale.ENGLISH);

        // set the default look and feel to Nimbus
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                // Nimbus is used only if it is installed; otherwise the default look and feel
                // stays, and any error is only logged.
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (Exception e) {
            Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, e);

        }
        // Design-time mode for java.beans is set before the application creates any bean.
        Beans.setDesignTime(true);

        StaticInfo.setArgs(args);
        // Each value-taking tag reads the argument that follows it, and the -debug value is parsed
        // as an int.
        for (int i = 0; i < args.length; i++) {
            String tag = args[i];
            if (tag.equals("-debug")) {
                StaticInfo.setDebug(Integer.parseInt(args[i + 1]));
            } else if (tag.equals("-deviceconfigpath")) {
                setDeviceConfigPath(args[i + 1]);
            } else if (tag.equals("-header_file_path")) {
                setHeaderFilePath(args[i + 1]);
            }
        }

        // Construction and init both run on the main thread, before the tooltip delay is set.
        Application app = new Application();

        app.init();

        // Tooltips stay visible for 12000 ms, that is 12 seconds.
        ToolTipManager.sharedInstance().setDismissDelay(12000);

        // Outside batch mode run never returns, so the main thread becomes the queue-processing
        // loop; in batch mode the file named by -batch is executed instead and run never starts.
        if (!app.isBatchMode()) {
            app.run();
        } else {
            File batchFile = new File(StaticInfo.getTaggedValue("-batch"));
            BatchFileCommandProcessor processor = new AppBatchFileCommandProcessor();
            processor.execute(batchFile);

        }
    }
}
