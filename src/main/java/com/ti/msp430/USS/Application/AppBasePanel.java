package com.ti.msp430.USS.Application;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * 
 * This class builds the base panel for the ultrasonic sensing application GUI interface
 * It creates the main panels (config, waveform, ADC capture, frequency sweep, debug, error)
 * and defines their inter-panel behavior (interactions between panels) 
 * 
 */
public class AppBasePanel extends JPanel implements TableModelListener {
 	
	private JTabbedPane tabPane;
	private ConfigPanel configPanel;
	private WaveformPanel waveformPanel;
	private ADCPanel adcPanel;
	private ErrorPanel errorPanel;
	private FreqSweepPanel freqSweepPanel;
	private DebugPanel debugPanel;
	
	private FlowLayout layout;		
	private Dimension screenSize;
	
	/**
	 * The error tab is added after the five fixed tabs, so it only ever occupies index 5.
	 */
	private final int ERROR_TAB_INDEX = 5;
	private int newErrors = 0;
	private JLabel errorLabel;
	private JPanel errorTabPanel;
	
	private static final Lock errorLabelLock = new ReentrantLock();
	private long lastCheckedErrors;
	private final int ERROR_CHECK_FREQ_MS;

    public AppBasePanel () {   
    	
		setBorder(BorderFactory.createLineBorder(Color.BLACK));    	

    	// Initialize panel settings
		layout = new FlowLayout(FlowLayout.LEADING, 5, 3);
		this.setLayout(layout);
		
		// Initialize class attributes
		this.lastCheckedErrors = Application.APP_START_TIME;
		this.ERROR_CHECK_FREQ_MS = 500;  // set the error display rate to <= two times a second
		
		// set the size of the interface
		this.screenSize = new Dimension(850, 750);
		this.setSize(screenSize);
		this.setPreferredSize(screenSize);
		
		// create panels representing each of the main sections
		tabPane = new JTabbedPane();
		tabPane.setPreferredSize(new Dimension((int)screenSize.getWidth() - 10, (int)screenSize.getHeight() - 10));
		configPanel = new ConfigPanel();
		configPanel.disableParameters();
		waveformPanel = new WaveformPanel();
		adcPanel = new ADCPanel();
		freqSweepPanel = new FreqSweepPanel();
		errorPanel = new ErrorPanel();
		debugPanel = new DebugPanel();
		
		// assign the freqSweep panel to show changes for F1
		JSpinner f1Spinner = (JSpinner)configPanel.getCompForCmdId(155);
		f1Spinner.addChangeListener(freqSweepPanel);
		freqSweepPanel.setF1((Float)f1Spinner.getValue());
		
		errorPanel.getErrorModel().addTableModelListener(this);
		
		configPanel.addKeyListener(new ConnectKeyAdapter());
		
		// add the sub panels
		tabPane.addTab("Configuration", configPanel);
		tabPane.addTab("Waveforms", waveformPanel);
		tabPane.addTab("ADC Capture", adcPanel);
		tabPane.addTab("Frequency Sweep", freqSweepPanel);
		tabPane.addTab("Debug Waveform", debugPanel);
		
		// create button to be added to error label
		errorTabPanel = new JPanel();
		errorTabPanel.setPreferredSize(new Dimension(110, 20));
		errorTabPanel.setOpaque(false);
		errorLabel = new JLabel("Errors");
		JButton closeErrorsButton = new JButton("X");
		closeErrorsButton.setFont(new Font("SansSerif", Font.PLAIN, 10));
		closeErrorsButton.setBorder(null);
		closeErrorsButton.setPreferredSize(new Dimension(17,17));
		closeErrorsButton.setMinimumSize(new Dimension(17,17));
		closeErrorsButton.addActionListener(new ActionListener() {
			public synchronized void actionPerformed(ActionEvent arg0) {
				// The close button removes whatever tab is at index 5.
				if ( tabPane.getComponentAt(ERROR_TAB_INDEX) != null )
				  tabPane.remove(ERROR_TAB_INDEX);
			}
		});
		
		errorTabPanel.add(errorLabel);
		errorTabPanel.add(closeErrorsButton);
		errorTabPanel.validate();
		
		// reset the error count when the error tab is selected
		tabPane.addChangeListener(new ChangeListener() {
			public synchronized void stateChanged(ChangeEvent arg0) {
				// Selecting the error tab clears both the shown count and the running count.
				if ( tabPane.getTabCount() >= ERROR_TAB_INDEX + 1 
					  && tabPane.getSelectedIndex() == ERROR_TAB_INDEX ) {
					setNumErrors(0);
					newErrors = 0;
				}
				
				// The waveform tooltip is hidden whenever another tab becomes selected.
				if ( tabPane.getSelectedComponent() != waveformPanel )
					waveformPanel.hideDataTooltip();
			}
		});
		
		this.add(tabPane);
		this.validate();
		this.repaint();
    }
    
    public ConfigPanel getConfigPanel() {
    	return configPanel;
    }
    
    public WaveformPanel getWaveformPanel() {
    	return waveformPanel;
    }
    
    public ADCPanel getADCPanel() {
    	return adcPanel;
    }
    
    public FreqSweepPanel getFreqSweepPanel() {
    	return freqSweepPanel;
    }
    
    public DebugPanel getDebugPanel() {
    	return debugPanel;
    }
    
    public synchronized void safelyEditText(final String text) {
    	// The label text is changed on the event thread, whatever thread calls this.
    	SwingUtilities.invokeLater(new Runnable() {
    		public void run() {
    			errorLabel.setText(text);
    		}
    	});
    }
    
    public void setNumErrors(final int numErrors) {
    	// Fewer than six components means the error tab is not present, so there is no label to
    	// update.
    	if ( tabPane.getComponentCount() <= ERROR_TAB_INDEX )
    		return;
    	if ( numErrors == 0 )
    		safelyEditText("Errors");
    	else if ( (System.currentTimeMillis() - lastCheckedErrors > ERROR_CHECK_FREQ_MS) && errorLabelLock.tryLock() ) {
	    	safelyEditText("Errors (" + numErrors + ")");
	    	// The timestamp is updated only after a label change is posted, so skipped counts show
	    	// at the next accepted update.
	    	lastCheckedErrors = System.currentTimeMillis();
	    	errorLabelLock.unlock();
    	}
    }
    
    public synchronized void tableChanged(TableModelEvent e) {
    	// Only row insertions made while the error tab is not selected count as new errors.
    	if ( tabPane.getSelectedIndex() != ERROR_TAB_INDEX && e.getType() == TableModelEvent.INSERT ) {
	    	if ( tabPane.getTabCount() < ERROR_TAB_INDEX + 1 || tabPane.getComponentAt(ERROR_TAB_INDEX) != errorPanel ) {
	    		try {
	           	// The tab is added on the event thread, so it may not exist yet when setNumErrors
	           	// runs below; it shows the count itself once added.
	           	SwingUtilities.invokeLater(new Runnable() {
	           		public void run() {
	           			tabPane.add("Errors", errorPanel);
	           			// The add call appends, so index ERROR_TAB_INDEX is the error tab only
	           			// while exactly five other tabs exist.
	           			tabPane.setTabComponentAt(ERROR_TAB_INDEX, errorTabPanel);
	           			setNumErrors(newErrors);
	           		}
              });
	    		} catch ( IndexOutOfBoundsException exc ) { /* do nothing */ }
	    		this.repaint();
	      }
	    	newErrors++;
	    	setNumErrors(newErrors);
    	} else if ( tabPane.getSelectedIndex() == ERROR_TAB_INDEX ){
    		setNumErrors(0);
    	}
    }


}
