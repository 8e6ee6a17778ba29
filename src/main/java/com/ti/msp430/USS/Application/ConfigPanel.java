/*
 * Builds the configuration screen: two tabs of parameter controls, a row of action buttons and a
 * timing diagram. It moves each control's value to and from the device and to and from
 * configuration files. Each control maps to a numeric command id through getCmdID, and back
 * through getCompForCmdId. sendUpdate turns a control's value into a nine-byte report with a
 * little-endian payload and a checksum, and hands it to the HID interface; incoming config events
 * either trigger such a send or write a value into the control. updateTarget rebuilds labels,
 * ranges, defaults and enabled state from the application's command definitions for the mode held
 * in isWaterMode, which featureUpdate and loadConfig change.
 */
package com.ti.msp430.USS.Application;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.USS.DesignCenter.FeatureEventListener;
import com.ti.msp430.USS.HidEvents.USSConfigEvent;
import com.ti.msp430.USS.HidEvents.USSConfigEventListener;
import com.ti.msp430.USS.HidEvents.USSConfigQueue;
import com.ti.msp430.USS.HidEvents.USSHidInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.text.DefaultFormatter;

/**
 * Registers itself as a config-queue listener and as the action listener of its own buttons. run()
 * and featureUpdate() switch the enabled state of the controls as the connection and the mode
 * change.
 */
public class ConfigPanel extends JPanel implements USSConfigEventListener,ActionListener, Runnable, FeatureEventListener{

	/**
	 * Holds the two tabs; paramPanel and advParamPanel are its pages.
	 */
	private final JTabbedPane paramSelector;
	private final JPanel paramPanel;			/**<--This is the panel that holds all the GUI Elements */
	private final JPanel advParamPanel;
	private final JButton updateButton;
	private final JButton loadConfigButton;
	private final JButton saveConfigButton;
	private final JButton resetDefaultsButton;
	private final JButton genHeaderButton;

	private final JToggleButton selectLPHButton;
	private final JToggleButton selectGPMButton;
	private final JLabel transFreqLabel;
	private final JLabel captureGapLabel;
	private final JLabel numPulsesLabel;
	private final JLabel upsDNSGapLabel;
	private final JLabel dnsUPSGapLabel;
	private final JLabel gainControlLabel;
	private final JLabel meterConstantLabel;
	private final JSpinner f1Spinner;
	private final JSpinner f2Spinner;
	private final JSpinner captureGapSpinner;
	private final JSpinner numPulsesSpinner;
	private final JSpinner upsDNSGapSpinner;
	private final JSpinner dnsUPSGapSpinner;
	private final JSpinner gainControlSpinner;
	private final JSpinner extFreqSpinner;
	private final JSpinner adcSampFreqSpinner;
	private final JSpinner sigSampFreqSpinner;
	private final JComboBox adcOSRSelector;
	private final JSpinner deltaTOFOffsetSpinner;
	private final JSpinner absTOFDelaySpinner;
	private final JSpinner captureDurationSpinner;
	private final JSpinner paramOneSpinner;
	private final JSpinner paramTwoSpinner;
	private final JSpinner paramThreeSpinner;
	private final JSpinner paramFourSpinner;
	private final JSpinner paramFiveSpinner;
	private final JSpinner paramSixSpinner;
	private final JSpinner paramSevenSpinner;
	private final JSpinner paramEightSpinner;
	private final JSpinner paramNineSpinner;
	private final JSpinner paramTenSpinner;

	private final JComboBox patternSelector;

	private final JTextField meterConstantField;

	private final ArrayList<Component> updateObjects;		/**<--This array list maintains a list of all the components that updateAll cycles through */

	private final HashMap<JComponent,JLabel> labelMap; /**<--This links each parameter component with the appropriate label object  for updating*/

	private final TimingDiagramPanel timingPanel;


	/**
	 * Last file picked in either the load or the save dialog. Both dialogs open there if it still
	 * exists, otherwise in the application's log path.
	 */
	private File lastChosenLocation;

	public static final int CONFIG_UPDATE_SUCCESSFUL = 0;
	public static final int CONFIG_UPDATE_FAILED = 1;

	/**
	 * getSourceData compares the selected item's text against these names, so a renamed entry
	 * would fall through to the Integer cast used for the OSR selector.
	 */
	public static final String PATTERN_1 = "Single Tone";
	public static final String PATTERN_2 = "Dual Tone";
	public static final String PATTERN_3 = "F1 to F2 Sweep";

	/**
	 * Starts in water mode, where the pattern selector is disabled, and picks which half of each
	 * command definition updateTarget and updateEnabled read.
	 */
	private boolean isWaterMode = true;

	String[] commAvailable;
	int[] interfaceAvailable;

	/**
	 *  Config Panel has two tabs : one is the regular one that user can edit, the other one holds the advanced parameters
	 * Bottom Panel is made of two parts: Button panel and a timing diagram panel
	 * 
	 */


	@SuppressWarnings("unchecked")
	public ConfigPanel(){

		// Filled as each control is built, so updateTarget and updateTimingPanel can reach the
		// label beside any control.
		labelMap = new HashMap<JComponent,JLabel>();

		// Subscribes to configuration events, which arrive in USSConfigEvent.
		USSConfigQueue.addListener(this);

		// Each setLayout call on this panel replaces the previous manager, so only the last one,
		// set after the advanced tab is filled, governs placement.
		setLayout(new FlowLayout(FlowLayout.LEADING,0,8));

		updateObjects = new ArrayList<Component>();

		// The tab pane is sized a little larger than the 810x350 pages it holds.
		paramSelector = new JTabbedPane();
		paramSelector.setPreferredSize(new Dimension(828,375));

		paramPanel = new JPanel();
		
		paramPanel.setLayout(new FlowLayout(FlowLayout.LEADING,10,8));
		paramPanel.setPreferredSize(new Dimension(810,350));
		paramPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "Software Parameters"));
		paramSelector.addTab("Parameters", paramPanel);

		advParamPanel = new JPanel();
		advParamPanel.setLayout(new FlowLayout(FlowLayout.LEADING,10,6));
		advParamPanel.setPreferredSize(new Dimension(810,350));
		advParamPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "Advanced Software Parameters"));
		paramSelector.addTab("Advanced Parameters", advParamPanel);
		
		this.add(paramSelector);

		// Local panel for the five action buttons; it is not kept in a field.
		JPanel optionsPanel = new JPanel();
		optionsPanel.setPreferredSize(new Dimension(828,80));
		optionsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "Options"));

		this.setLayout(new FlowLayout(FlowLayout.LEADING,0,8));
		this.add(optionsPanel);

		this.setLayout(new FlowLayout(FlowLayout.LEADING,10,8));

		Font labelFont;

		// Windows gets larger label fonts (15 on the main tab, 13 on the advanced tab) than other
		// systems, which use 11 for both.
		boolean IsWindows = System.getProperty("os.name").toLowerCase().contains("windows");
		if (IsWindows == true) {

			labelFont = new Font("SansSerif", Font.PLAIN,15); // windows font	
		}
		else { 

			labelFont = new Font("SansSerif", Font.PLAIN,11); // non-windows font
		}

		transFreqLabel = new JLabel("Transmit frequency (kHZ)");
		transFreqLabel.setPreferredSize(new Dimension(325,30));
		transFreqLabel.setFont(labelFont);
		paramPanel.add(transFreqLabel);

		JLabel f1Label = new JLabel("F1");
		f1Label.setPreferredSize(new Dimension(15,30));
		JLabel f2Label = new JLabel("F2");
		f2Label.setPreferredSize(new Dimension(15,30));

		JPanel transFreqSpacer = new JPanel();
		transFreqSpacer.setPreferredSize(new Dimension(15,30));

		// Initial range and step for F1. updateTarget replaces the models of both frequency
		// spinners from the definitions with ids 2481 and 2482 when those exist.
		SpinnerNumberModel f1SpinnerModel = new SpinnerNumberModel(10,0,100,5);
		// F2 starts with a zero-width range, so it cannot be stepped until updateTarget installs
		// its definition's range.
		SpinnerNumberModel f2SpinnerModel = new SpinnerNumberModel(0,0,0,5);

		f1Spinner = new JSpinner(f1SpinnerModel);
		f2Spinner = new JSpinner(f2SpinnerModel);

		// Both frequency spinners share one label, so a definition for either one retitles it.
		labelMap.put(f1Spinner, transFreqLabel);
		labelMap.put(f2Spinner, transFreqLabel);

		f1Spinner.setPreferredSize(new Dimension(120,30));
		f2Spinner.setPreferredSize(new Dimension(120,30));

		// Item order matters: index 0, 1 or 2 is both the code getSourceData sends and the value
		// saveConfig stores.
		patternSelector = new JComboBox(new String[]{PATTERN_1,PATTERN_2,PATTERN_3});
		patternSelector.setPreferredSize(new Dimension(125,30));

		paramPanel.add(f1Label);
		paramPanel.add(f1Spinner);

		paramPanel.add(f2Label);
		paramPanel.add(f2Spinner);

		paramPanel.add(transFreqSpacer);
		paramPanel.add(patternSelector);

		patternSelector.setEnabled(!isWaterMode);

		Dimension btnSize = new Dimension(135,42);
		Dimension spinnerSize = new Dimension(200,30);

		updateButton = new JButton("Request Update");
		updateButton.setPreferredSize(btnSize);
		updateButton.addActionListener(this);
		// Request Update stays disabled until run() sees the HID startup flag.
		updateButton.setEnabled(false);
		optionsPanel.add(updateButton);

		JPanel spacer1 = new JPanel();
		Dimension spacerSize = new Dimension(18,45);
		spacer1.setPreferredSize(spacerSize);
		optionsPanel.add(spacer1);

		saveConfigButton = new JButton("Save Configuration");
		saveConfigButton.setPreferredSize(btnSize);
		saveConfigButton.addActionListener(this);
		optionsPanel.add(saveConfigButton);

		JPanel spacer2 = new JPanel();
		spacer2.setPreferredSize(spacerSize);
		optionsPanel.add(spacer2);

		loadConfigButton = new JButton("Load Configuration");
		loadConfigButton.setPreferredSize(btnSize);
		loadConfigButton.addActionListener(this);
		optionsPanel.add(loadConfigButton);

		JPanel spacer3 = new JPanel();
		spacer3.setPreferredSize(spacerSize);
		optionsPanel.add(spacer3);

		resetDefaultsButton = new JButton("Reset Values");
		resetDefaultsButton.setPreferredSize(btnSize);
		resetDefaultsButton.addActionListener(this);
		optionsPanel.add(resetDefaultsButton);

		JPanel spacer4 = new JPanel();
		spacer4.setPreferredSize(spacerSize);
		optionsPanel.add(spacer4);

		genHeaderButton = new JButton("Generate Header");
		genHeaderButton.setPreferredSize(btnSize);
		genHeaderButton.addActionListener(this);
		optionsPanel.add(genHeaderButton);


		Dimension labelSize = new Dimension(350,30);

		captureGapLabel = new JLabel("Gap between pulse start and ADC capture (usec)");
		captureGapLabel.setPreferredSize(labelSize);
		captureGapLabel.setFont(labelFont);

		paramPanel.add(captureGapLabel);

		FloatSpinnerModel captureGapModel = new FloatSpinnerModel(new Float(0.0f),new Float(0.0f), new Float(16383.0f), new Float(50.0f));
		captureGapSpinner = new JSpinner(captureGapModel);
		captureGapSpinner.setPreferredSize(spinnerSize);
		
		paramPanel.add(captureGapSpinner);

		labelMap.put(captureGapSpinner, captureGapLabel);

		JPanel captureGapSpacer = new JPanel();
		captureGapSpacer.setPreferredSize(new Dimension(120,25));
		paramPanel.add(captureGapSpacer);

		numPulsesLabel = new JLabel("Number of Pulses");
		numPulsesLabel.setPreferredSize(labelSize);
		numPulsesLabel.setFont(labelFont);
		paramPanel.add(numPulsesLabel);

		// Like F2, the pulse count starts with a zero range and gets real bounds from
		// updateTarget.
		SpinnerNumberModel numPulsesModel = new SpinnerNumberModel(0,0,0,10);
		numPulsesSpinner = new JSpinner(numPulsesModel);
		numPulsesSpinner.setPreferredSize(spinnerSize);
		((DefaultFormatter) ((JFormattedTextField) numPulsesSpinner.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);

		paramPanel.add(numPulsesSpinner);

		upsDNSGapLabel = new JLabel("UPS and DNS gap (msec)");
		upsDNSGapLabel.setPreferredSize(labelSize);
		upsDNSGapLabel.setFont(labelFont);
		paramPanel.add(upsDNSGapLabel);

		labelMap.put(numPulsesSpinner, numPulsesLabel);

		// The pulse and gap spinners commit typed text on every valid edit, so the timing diagram,
		// registered below as their change listener, redraws while the user types.
		SpinnerNumberModel upsDNSGapModel = new SpinnerNumberModel(3000,200,4000,100);
		upsDNSGapSpinner = new JSpinner(upsDNSGapModel);
		upsDNSGapSpinner.setPreferredSize(spinnerSize);
		
		((DefaultFormatter) ((JFormattedTextField) upsDNSGapSpinner.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);

		paramPanel.add(upsDNSGapSpinner);

		labelMap.put(upsDNSGapSpinner, upsDNSGapLabel);

		dnsUPSGapLabel = new JLabel("DNS and UPS gap (msec)");
		dnsUPSGapLabel.setPreferredSize(labelSize);
		dnsUPSGapLabel.setFont(labelFont);
		paramPanel.add(dnsUPSGapLabel);

		SpinnerNumberModel dnsUPSGapModel = new SpinnerNumberModel(850,200,1200,100);
		dnsUPSGapSpinner = new JSpinner(dnsUPSGapModel);
		dnsUPSGapSpinner.setPreferredSize(spinnerSize);
	
		((DefaultFormatter) ((JFormattedTextField) dnsUPSGapSpinner.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);

		paramPanel.add(dnsUPSGapSpinner);

		labelMap.put(dnsUPSGapSpinner, dnsUPSGapLabel);

		gainControlLabel = new JLabel("GUI Based Gain Control");
		gainControlLabel.setPreferredSize(labelSize);
		gainControlLabel.setFont(labelFont);
		paramPanel.add(gainControlLabel);

		// The gain spinner's model holds display strings, not numbers; getSourceData and
		// saveConfig convert those strings back into numbers.
		GainControlSpinnerModel gainControlModel = new GainControlSpinnerModel(GainControlSpinnerModel.captureGainsDisplayed);
		gainControlSpinner = new JSpinner(gainControlModel);
		((JSpinner.DefaultEditor) gainControlSpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.TRAILING);
		
		gainControlSpinner.setPreferredSize(spinnerSize);

		paramPanel.add(gainControlSpinner);

		labelMap.put(gainControlSpinner, gainControlLabel);

		meterConstantLabel = new JLabel("Meter Constant");
		meterConstantLabel.setPreferredSize(labelSize);
		meterConstantLabel.setFont(labelFont);
		paramPanel.add(meterConstantLabel);

		meterConstantField = new JTextField();
		// Default meter constant, shown with two decimals as 12742000.00 until updateTarget writes
		// the definition's default.
		String meterText = String.format("%.2f", 12742000.0f);
		meterConstantField.setText(meterText);
		meterConstantField.addActionListener(this);
		meterConstantField.setPreferredSize(spinnerSize);
		meterConstantField.setHorizontalAlignment(SwingConstants.TRAILING);

		meterConstantField.setEditable(true);

		// Drops any typed character other than a digit or a dot before it reaches the field.
		meterConstantField.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				boolean validChar = Character.isDigit(c) || c== '.';
				if (!validChar) {
					e.consume();
				}
			}
		});

		paramPanel.add(meterConstantField);

		labelMap.put(meterConstantField, meterConstantLabel);

		// The two unit toggles share a small panel. Because they sit inside it rather than
		// directly in paramPanel, the component scans below and in disableParameters do not see
		// them.
		JPanel lphGpmPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
		lphGpmPanel.setPreferredSize(new Dimension(170,30));
		selectLPHButton = new JToggleButton("\u2113/h",true);

		selectLPHButton.setBorder(new EmptyBorder(0,0,0,0));

		selectLPHButton.setPreferredSize(new Dimension(85,30));
		selectLPHButton.setMargin(new Insets(0,0,0,0));
		selectLPHButton.setBorderPainted(false);
		selectLPHButton.setFocusPainted(false);

		// Each unit toggle's handler selects itself, clears the other and swaps bold font and
		// highlight colour, so the pair acts as a two-way switch without a ButtonGroup.
		selectLPHButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {

				selectLPHButton.setSelected(true);
				selectLPHButton.setFont(selectGPMButton.getFont().deriveFont(Font.BOLD));
				selectLPHButton.setBackground(new Color(153,204,255));
				selectGPMButton.setBackground(Color.LIGHT_GRAY);
				selectGPMButton.setFont(selectGPMButton.getFont().deriveFont(Font.PLAIN));
				selectGPMButton.setSelected(false);
			}
		});

		selectLPHButton.setBorder(null);

		lphGpmPanel.add(selectLPHButton);


		selectGPMButton = new JToggleButton("G/m",false);
		selectGPMButton.setPreferredSize(new Dimension(85,30));
		selectGPMButton.setMargin(new Insets(0,0,0,0));

		selectGPMButton.setBorder(new EmptyBorder(0,0,0,0));
		selectGPMButton.setFocusPainted(false);
		selectGPMButton.setBorderPainted(false);

		selectGPMButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				selectGPMButton.setBackground(new Color(153,204,255));
				selectLPHButton.setBackground(Color.LIGHT_GRAY);
				selectGPMButton.setSelected(true);
				selectGPMButton.setFont(selectGPMButton.getFont().deriveFont(Font.BOLD));
				selectLPHButton.setFont(selectGPMButton.getFont().deriveFont(Font.PLAIN));
				selectLPHButton.setSelected(false);
			}
		});

		lphGpmPanel.add(selectGPMButton);

		// Runs the LPH handler once, so the starting selection also gets its highlight and bold
		// font.
		selectLPHButton.doClick();

		lphGpmPanel.revalidate();
		paramPanel.add(lphGpmPanel);

		// Advanced tab rows alternate label, value and spacer sizes, so two label/value pairs
		// share each row.
		Dimension advLabelSize = new Dimension(200,25);
		Dimension advValueSize = new Dimension(145,25);
		Dimension advSpacerSize = new Dimension(50,25);

		Font advLabelFont;

		if (IsWindows == true) {

			advLabelFont = new Font("SansSerif", Font.PLAIN,13); // windows font	
		}
		else { 

			advLabelFont = new Font("SansSerif", Font.PLAIN,11); // non-windows font
		}

		JLabel extFreqLabel = new JLabel("XT2_FREQ (KHz)");
		extFreqLabel.setFont(advLabelFont);
		extFreqLabel.setPreferredSize(advLabelSize);
		SpinnerNumberModel extFreqSpinnerModel = new SpinnerNumberModel(8000,0,66000,500);
		extFreqSpinner = new JSpinner(extFreqSpinnerModel);
		extFreqSpinner.setPreferredSize(advValueSize);
		advParamPanel.add(extFreqLabel);
		advParamPanel.add(extFreqSpinner);
		labelMap.put(extFreqSpinner, extFreqLabel);

		JPanel extFreqSpacer = new JPanel();
		extFreqSpacer.setPreferredSize(advSpacerSize);
		advParamPanel.add(extFreqSpacer);

		JLabel paramOneLabel = new JLabel("Param #1");
		paramOneLabel.setPreferredSize(advLabelSize);
		paramOneLabel.setFont(advLabelFont);
		paramOneLabel.setHorizontalAlignment(SwingConstants.LEFT);

		// Param #1 to #10 start here with ranges of -10000 to 10000 in steps of 10; updateTarget
		// may replace these models.
		SpinnerNumberModel paramOneSpinnerModel = new SpinnerNumberModel(0,-10000,10000,10);
		paramOneSpinner = new JSpinner(paramOneSpinnerModel);
		paramOneSpinner.setPreferredSize(advValueSize);

		advParamPanel.add(paramOneLabel);
		advParamPanel.add(paramOneSpinner);
		labelMap.put(paramOneSpinner, paramOneLabel);

		JLabel adcSampFreqLabel = new JLabel("ADC Sampling Frequency (KHz)");
		adcSampFreqLabel.setPreferredSize(advLabelSize);
		adcSampFreqLabel.setFont(advLabelFont);
		SpinnerNumberModel adcSampFreqSpinnerModel = new SpinnerNumberModel(200,0,400,10);
		adcSampFreqSpinner = new JSpinner(adcSampFreqSpinnerModel);
		adcSampFreqSpinner.setPreferredSize(advValueSize);
		advParamPanel.add(adcSampFreqLabel);
		advParamPanel.add(adcSampFreqSpinner);
		labelMap.put(adcSampFreqSpinner,adcSampFreqLabel );

		JPanel adcSampFreqSpacer = new JPanel();
		adcSampFreqSpacer.setPreferredSize(advSpacerSize);
		advParamPanel.add(adcSampFreqSpacer);

		JLabel paramTwoLabel = new JLabel("Param #2");
		paramTwoLabel.setHorizontalAlignment(SwingConstants.LEFT);

		paramTwoLabel.setPreferredSize(advLabelSize);
		paramTwoLabel.setFont(advLabelFont);

		SpinnerNumberModel paramTwoSpinnerModel = new SpinnerNumberModel(0,-10000,10000,10);
		paramTwoSpinner = new JSpinner(paramTwoSpinnerModel);
		paramTwoSpinner.setPreferredSize(advValueSize);

		advParamPanel.add(paramTwoLabel);
		advParamPanel.add(paramTwoSpinner);
		labelMap.put(paramTwoSpinner, paramTwoLabel);

		JLabel sigSampFreqLabel = new JLabel("Signal Sampling Frequency (KHz)");
		sigSampFreqLabel.setPreferredSize(advLabelSize);
		sigSampFreqLabel.setFont(advLabelFont);
		SpinnerNumberModel sigSampFreqSpinnerModel = new SpinnerNumberModel(1000,0,10000,10);
		sigSampFreqSpinner = new JSpinner(sigSampFreqSpinnerModel);
		sigSampFreqSpinner.setPreferredSize(advValueSize);
		advParamPanel.add(sigSampFreqLabel);
		advParamPanel.add(sigSampFreqSpinner);
		labelMap.put(sigSampFreqSpinner, sigSampFreqLabel);

		JPanel sigSampFreqSpacer = new JPanel();
		sigSampFreqSpacer.setPreferredSize(advSpacerSize);
		advParamPanel.add(sigSampFreqSpacer);

		JLabel paramThreeLabel = new JLabel("Param #3");

		paramThreeLabel.setPreferredSize(advLabelSize);
		paramThreeLabel.setFont(advLabelFont);
		paramThreeLabel.setHorizontalAlignment(SwingConstants.LEFT);

		SpinnerNumberModel paramThreeSpinnerModel = new SpinnerNumberModel(30000,0,66000,10);
		paramThreeSpinner = new JSpinner(paramThreeSpinnerModel);
		paramThreeSpinner.setPreferredSize(advValueSize);

		advParamPanel.add(paramThreeLabel);
		advParamPanel.add(paramThreeSpinner);
		labelMap.put(paramThreeSpinner, paramThreeLabel);

		JPanel osrLeftSpacer = new JPanel();
		osrLeftSpacer.setPreferredSize(advSpacerSize);
		JPanel osrRightSpacer = new JPanel();
		osrRightSpacer.setPreferredSize(advSpacerSize);

		JLabel adcOSRLabel = new JLabel("ADC Over Sampling Rate");
		Dimension osrSize = new Dimension(145,30);
		// OSR choices are Integer items. getSourceData casts the selected item to Integer, and
		// saveConfig stores the number itself, not its index.
		Integer[] osrs =  new Integer[]{10,20,40,80,160};
			adcOSRSelector = new JComboBox(osrs);
		adcOSRSelector.setPreferredSize(osrSize);

		((JLabel)adcOSRSelector.getRenderer()).setHorizontalAlignment(SwingConstants.TRAILING);
		// Gives the OSR selector a label entry so updateTarget can retitle it like the spinners.
		labelMap.put(adcOSRSelector, adcOSRLabel);

		advParamPanel.add(adcOSRLabel);
		advParamPanel.add(osrLeftSpacer);
		advParamPanel.add(adcOSRSelector);
		advParamPanel.add(osrRightSpacer);

		JLabel paramFourLabel = new JLabel("Param #4");



		paramFourLabel.setPreferredSize(advLabelSize);

		paramFourLabel.setHorizontalAlignment(SwingConstants.LEFT);

		SpinnerNumberModel paramFourSpinnerModel = new SpinnerNumberModel(0,-10000,10000,10);
		paramFourSpinner = new JSpinner(paramFourSpinnerModel);
		paramFourSpinner.setPreferredSize(advValueSize);

		advParamPanel.add(paramFourLabel);
		advParamPanel.add(paramFourSpinner);
		labelMap.put(paramFourSpinner, paramFourLabel);

		JLabel deltaTOFLabel = new JLabel("Delta TOF Offset (ps)");
		deltaTOFLabel.setPreferredSize(advLabelSize);
		deltaTOFLabel.setFont(advLabelFont);
		SpinnerNumberModel deltaTOFSpinnerModel = new SpinnerNumberModel(0,0,10000,50);
		deltaTOFOffsetSpinner = new JSpinner(deltaTOFSpinnerModel);
		deltaTOFOffsetSpinner.setPreferredSize(advValueSize);
		advParamPanel.add(deltaTOFLabel);
		advParamPanel.add(deltaTOFOffsetSpinner);
		labelMap.put(deltaTOFOffsetSpinner, deltaTOFLabel);

		JPanel deltaTOFSpacer = new JPanel();
		deltaTOFSpacer.setPreferredSize(advSpacerSize);
		advParamPanel.add(deltaTOFSpacer);

		JLabel paramFiveLabel = new JLabel("Param #5");



		paramFiveLabel.setPreferredSize(advLabelSize);
		paramFiveLabel.setFont(advLabelFont);
		paramFiveLabel.setHorizontalAlignment(SwingConstants.LEFT);

		SpinnerNumberModel paramFiveSpinnerModel = new SpinnerNumberModel(0,-10000,10000,10);
		paramFiveSpinner = new JSpinner(paramFiveSpinnerModel);
		paramFiveSpinner.setPreferredSize(advValueSize);

		advParamPanel.add(paramFiveLabel);
		advParamPanel.add(paramFiveSpinner);
		labelMap.put(paramFiveSpinner, paramFiveLabel);

		JLabel absTOFLabel = new JLabel("Abs TOF Additional Delay (ns)");
		absTOFLabel.setPreferredSize(advLabelSize);
		absTOFLabel.setFont(advLabelFont);
		SpinnerNumberModel absTOFSpinnerModel = new SpinnerNumberModel(0,0,1000000,500);
		absTOFDelaySpinner = new JSpinner(absTOFSpinnerModel);
		absTOFDelaySpinner.setPreferredSize(advValueSize);
		advParamPanel.add(absTOFLabel);
		advParamPanel.add(absTOFDelaySpinner);
		labelMap.put(absTOFDelaySpinner, absTOFLabel);

		JPanel absTOFSpacer = new JPanel();
		absTOFSpacer.setPreferredSize(advSpacerSize);
		advParamPanel.add(absTOFSpacer);

		JLabel paramSixLabel = new JLabel("Param #6");


		paramSixLabel.setPreferredSize(advLabelSize);
		paramSixLabel.setFont(advLabelFont);
		paramSixLabel.setHorizontalAlignment(SwingConstants.LEFT);

		SpinnerNumberModel paramSixSpinnerModel = new SpinnerNumberModel(0,-10000,10000,10);
		paramSixSpinner = new JSpinner(paramSixSpinnerModel);
		paramSixSpinner.setPreferredSize(advValueSize);

		advParamPanel.add(paramSixLabel);
		advParamPanel.add(paramSixSpinner);
		labelMap.put(paramSixSpinner, paramSixLabel);

		JLabel captureDurationLabel = new JLabel("Capture Duration (us)");
		captureDurationLabel.setPreferredSize(advLabelSize);
		captureDurationLabel.setFont(advLabelFont);
		SpinnerNumberModel captureDurationSpinnerModel = new SpinnerNumberModel(400,0,100000,500);
		captureDurationSpinner = new JSpinner(captureDurationSpinnerModel);
		captureDurationSpinner.setPreferredSize(advValueSize);
		advParamPanel.add(captureDurationLabel);
		advParamPanel.add(captureDurationSpinner);
		labelMap.put(captureDurationSpinner, captureDurationLabel);

		JPanel captureDurationSpacer = new JPanel();
		captureDurationSpacer.setPreferredSize(advSpacerSize);
		advParamPanel.add(captureDurationSpacer);

		JLabel paramSevenLabel = new JLabel("Param #7");



		paramSevenLabel.setPreferredSize(advLabelSize);
		paramSevenLabel.setFont(advLabelFont);
		paramSevenLabel.setHorizontalAlignment(SwingConstants.LEFT);

		SpinnerNumberModel paramSevenSpinnerModel = new SpinnerNumberModel(10,-10000,10000,10);
		paramSevenSpinner = new JSpinner(paramSevenSpinnerModel);
		paramSevenSpinner.setPreferredSize(advValueSize);

		advParamPanel.add(paramSevenLabel);
		advParamPanel.add(paramSevenSpinner);
		labelMap.put(paramSevenSpinner, paramSevenLabel);

		// Spacer as wide as a label, a value and a spacer plus 20 (415 pixels). It fills the empty
		// left pair so that Params #8 to #10 line up in the right column.
		Dimension pnlSpacerSize = new Dimension(advLabelSize.width+advValueSize.width+advSpacerSize.width+20,advLabelSize.height);
		JPanel firstPnlSpacer = new JPanel();
		firstPnlSpacer.setPreferredSize(pnlSpacerSize);
		advParamPanel.add(firstPnlSpacer);

		JLabel paramEightLabel = new JLabel("Param #8");



		paramEightLabel.setPreferredSize(advLabelSize);
		paramEightLabel.setFont(advLabelFont);
		paramEightLabel.setHorizontalAlignment(SwingConstants.LEFT);

		SpinnerNumberModel paramEightSpinnerModel = new SpinnerNumberModel(10,-10000,10000,10);
		paramEightSpinner = new JSpinner(paramEightSpinnerModel);
		paramEightSpinner.setPreferredSize(advValueSize);

		advParamPanel.add(paramEightLabel);
		advParamPanel.add(paramEightSpinner);
		labelMap.put(paramEightSpinner, paramEightLabel);

		JPanel secondPnlSpacer = new JPanel();
		secondPnlSpacer.setPreferredSize(pnlSpacerSize);
		advParamPanel.add(secondPnlSpacer);

		JLabel paramNineLabel = new JLabel("Param #9");

		paramNineLabel.setPreferredSize(advLabelSize);
		paramNineLabel.setFont(advLabelFont);
		paramNineLabel.setHorizontalAlignment(SwingConstants.LEFT);

		SpinnerNumberModel paramNineSpinnerModel = new SpinnerNumberModel(30,-10000,10000,10);
		paramNineSpinner = new JSpinner(paramNineSpinnerModel);
		paramNineSpinner.setPreferredSize(advValueSize);

		advParamPanel.add(paramNineLabel);
		advParamPanel.add(paramNineSpinner);
		labelMap.put(paramNineSpinner, paramNineLabel);

		JPanel thirdPnlSpacer = new JPanel();
		thirdPnlSpacer.setPreferredSize(pnlSpacerSize);
		advParamPanel.add(thirdPnlSpacer);

		JLabel paramTenLabel = new JLabel("Param #10");

		paramTenLabel.setPreferredSize(advLabelSize);
		paramTenLabel.setFont(advLabelFont);
		paramTenLabel.setHorizontalAlignment(SwingConstants.LEFT);

		SpinnerNumberModel paramTenSpinnerModel = new SpinnerNumberModel(0,-10000,10000,10);
		paramTenSpinner = new JSpinner(paramTenSpinnerModel);
		paramTenSpinner.setPreferredSize(advValueSize);

		advParamPanel.add(paramTenLabel);
		advParamPanel.add(paramTenSpinner);
		labelMap.put(paramTenSpinner, paramTenLabel);

		// Final layout for this panel: no gaps between the tab pane, the options panel and the
		// timing display.
		this.setLayout(new FlowLayout(FlowLayout.LEADING,0,0));

		JPanel timingPanelDisplay = new JPanel();

		timingPanelDisplay.setPreferredSize(new Dimension(828,245));
		timingPanelDisplay.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Timing Diagram"));

		Dimension timingPanelSize = new Dimension(800,200);
		timingPanel = new TimingDiagramPanel(timingPanelSize);

		//Assign the relevant listeners
		this.numPulsesSpinner.addChangeListener(timingPanel);
		// These listeners sit on the spinners, not on their models, so they keep working after
		// updateTarget swaps the models.
		this.upsDNSGapSpinner.addChangeListener(timingPanel);
		this.dnsUPSGapSpinner.addChangeListener(timingPanel);

		timingPanelDisplay.add(timingPanel);

		this.add(timingPanelDisplay);

		//LPH button first, then the parameter components in panel order
		updateObjects.add(selectLPHButton);
		// Collects parameter controls in panel order; updateAll and saveConfig walk this list in
		// the same order. F2 is left out because its value travels inside F1's frame and saved
		// entry.
		for(Component paramPanelComp:paramPanel.getComponents()){
			if(paramPanelComp instanceof JSpinner || paramPanelComp instanceof JTextField || paramPanelComp instanceof JComboBox || paramPanelComp instanceof JToggleButton){	
				if(!(paramPanelComp == f2Spinner || paramPanelComp == selectGPMButton)){
					updateObjects.add(paramPanelComp);
				}
			}
		}
		// The advanced tab has no toggles, so only spinners, text fields and combo boxes are
		// gathered.
		for(Component advParamPanelComp:advParamPanel.getComponents()){
			if(advParamPanelComp instanceof JSpinner || advParamPanelComp instanceof JTextField || advParamPanelComp instanceof JComboBox){	
				updateObjects.add(advParamPanelComp);
			}
		}

		// Applies water-mode labels, ranges and defaults from the command definitions before the
		// panel is first shown.
		updateTarget();
		
		this.revalidate();
		this.repaint();

	}

	/**
	 * Get the cmd id associated with the component o
	 * 
	 * @param o JComponent of interest
	 * @return command id that value o represents
	 */
	public int getCmdID(Object o){
		// Ids are matched by object identity. The pattern selector's 156 is set first and left
		// alone by the chain below, since it matches none of those branches.
		int retVal = 0;
		
		if(o == patternSelector) {

			retVal = 156; 
		}
		
		if(o == f1Spinner) retVal = 155;
		else if(o == captureGapSpinner) retVal = 128;
		else if(o == numPulsesSpinner) retVal = 129;
		else if(o == upsDNSGapSpinner) retVal = 130;
		else if(o == dnsUPSGapSpinner) retVal = 131;
		else if(o == gainControlSpinner) retVal = 132;
		else if(o == meterConstantField) retVal = 133;
		else if(o == extFreqSpinner) retVal = 134;
		else if(o == adcSampFreqSpinner) retVal = 135;
		else if(o == sigSampFreqSpinner) retVal = 136;
		else if(o == adcOSRSelector) retVal = 137;
		else if(o == deltaTOFOffsetSpinner) retVal = 138;
		else if(o == absTOFDelaySpinner) retVal = 139;
		else if(o == captureDurationSpinner) retVal = 140; 
		else if(o == paramOneSpinner) retVal = 141;
		else if(o == paramTwoSpinner) retVal = 142;
		else if(o == paramThreeSpinner) retVal = 143;
		else if(o == paramFourSpinner) retVal = 144;
		else if(o == paramFiveSpinner) retVal = 158;
		else if(o == paramSixSpinner) retVal = 159;
		else if(o == paramSevenSpinner) retVal = 145;
		else if(o == paramEightSpinner) retVal = 146;
		else if(o == paramNineSpinner) retVal = 147;
		else if(o == paramTenSpinner) retVal = 148;
		else if(o == selectLPHButton)  retVal = 149; 
		
		// Any component not listed above, including f2Spinner and selectGPMButton, yields 0 and is
		// disabled as a side effect of this lookup. A null (no component for an id) yields 0 alone.
		if(retVal == 0 && o != null){ //Not recognized output, disable it 
			((Component) o).setEnabled(false);
		}
 
		return retVal;
	}

	/**
	 * Get the component for command id cmdID
	 * 
	 * @param cmdID command id of interest
	 * @return component represented by command id cmdID
	 */
	public Component getCompForCmdId(int cmdID) {
		Component cmp = null;
		// 2482 names F2, which is not in updateObjects, so it is resolved here directly.
		if(cmdID == 2482) {
			cmp = f2Spinner;
		}
		else {
			// Linear scan that calls getCmdID on every collected control. The ids are distinct, so
			// at most one control matches, and an unknown id returns null.
			for(Component c:updateObjects){
				if(getCmdID(c) == cmdID){
					cmp = c;
				}
			}
		}
		return cmp;
	}
	/**
	 * Get DNS to UPS Gap time
	 * @return the number of milliseconds to wait between DNS receive and UPS transmit
	 */
	public int getDNSUPS(){
		// Rounds the spinner's value to whole milliseconds, e.g. 850.4 gives 850; the cast expects
		// the model to hold a Float.
		return Math.round((Float)dnsUPSGapSpinner.getValue());
	}
	/**
	 * Takes a given Object and coerces it to a float value
	 * @param o The object to coerce
	 * @return The float value represented by the object cooerced to a float format if possible, 0 otherwise
	 */
	public float getSourceData(Object o){
		// Returns 0 for null or for any component type none of the branches handle.
		float data = 0;
		if(o instanceof JSpinner){
			JSpinner jsp = (JSpinner) o;
			Object value;
			
			//Check if we need to page through a set of options and offset from there
			if(o == gainControlSpinner){
				// The gain model's value is a display string; getDoubleValue maps it to a number
				// before the common conversion below.
				GainControlSpinnerModel gcsm = (GainControlSpinnerModel) jsp.getModel();
				value = gcsm.getDoubleValue((String) jsp.getModel().getValue());
			}
			else {
				value = jsp.getModel().getValue();
			}
			
			// Integer values come from the constructor's integer models and Double values from the
			// gain lookup; anything else is cast to Float.
			if(value instanceof Integer){
				data = 1f*(Integer)value;
			}else if(value instanceof Double){
				// Goes through BigDecimal, and floatValue then narrows the double to the nearest
				// float.
				BigDecimal bd = new BigDecimal((Double)value);
				data = bd.floatValue();
			}
			else{
				data = (Float) value;
			}
			
		}
		else if(o instanceof JTextField){
			// Float.parseFloat throws NumberFormatException if the text is empty or not a number;
			// the key filter only limits the characters typed.
			JTextField jtf = (JTextField) o;
			data = Float.parseFloat(jtf.getText());
		}
		else if(o instanceof JToggleButton){
			// The LPH toggle sends 1 when litres are selected and 0 when gallons are.
			JToggleButton jtog = (JToggleButton) o;
			if(jtog.isSelected()){ data = 1f; } else { data = 0f; }
		}
		else if(o instanceof JComboBox){
			JComboBox jcom = (JComboBox) o;
			String getStr = (jcom.getModel().getSelectedItem().toString());
			// Pattern names map to 0, 1 and 2, e.g. "F1 to F2 Sweep" gives 2. The OSR selector
			// falls through to its Integer item, e.g. 80 gives 80.0.
			if(getStr.equals(PATTERN_1)){
				data = 0f;
			}
			else if(getStr.equals(PATTERN_2)){
				data = 1f;
			}
			else if(getStr.equals(PATTERN_3)){
				data = 2f;
			}else{
				data = 1f*(Integer)((JComboBox) o).getSelectedItem();
			}
		}
		return data;
	}
	/**
	 * Turns the data associated with o into a byte array formatted to play nice with the declared payload size
	 * @param o The Java Swing Component that holds data to be sent over usb
	 * @return a byte array (little endian) of the data as part of o suitably foramtted for usb
	 */
	public byte[] getSourceDataAsByteload(Object o){
		// The command id picks the payload size from USSHidInterface. Sizes 1, 2 and 4 carry a
		// rounded integer, 40 carries a float in four bytes, and id 155 carries F1 and F2
		// together.
		int commID = getCmdID(o);
		int payloadSize = USSHidInterface.getConfigPayloadSize(commID);
		byte[] retData = new byte[payloadSize];
		// ByteBuffer writes big-endian; the copy loop below reverses the bytes, so the result is
		// little-endian.
		ByteBuffer byteBuffer = ByteBuffer.allocate(payloadSize);
		
		float data = getSourceData(o);
		
		// F1's buffer must hold four bytes. F2 is written first and F1 second, so after reversal
		// the order is F1 low, F1 high, F2 low, F2 high; F1 = 100 and F2 = 180 give 64 00 B4 00.
		if(commID == 155){
			short freqOne = (short) Math.round(data);
			byteBuffer.putShort((short) Math.round(getSourceData(f2Spinner)));
			byteBuffer.putShort(freqOne);
		}
		else if(payloadSize == 2){
			// Example: 3000 is 0B B8 in the buffer and B8 0B after reversal.
			byteBuffer.putShort((short) Math.round(data));
		}
		else if(payloadSize == 1){
			// Only the low eight bits survive, e.g. 300 (0x12C) is sent as 0x2C.
			byteBuffer.put((byte) (Math.round(data) & 0xff));
		}
		else if(payloadSize ==  4){
			// Math.round of a float returns an int, written here as four bytes.
			byteBuffer.putInt(Math.round(data));
		}
		else if(payloadSize ==  40){
			// Size 40 marks a float value, and its IEEE 754 bits are sent. payloadSize is cut to
			// four so the loop reverses only the bytes written, leaving the rest of retData zero.
			byteBuffer.putFloat(data);
			payloadSize = 4;
		}
		
		// Reads the buffer back to front, so retData[0] gets the last byte written.
		for(int idx = 0;idx < payloadSize;idx++){
			retData[idx] = byteBuffer.get(payloadSize-idx-1);
		}
		
		return retData;
	}

	/**
	 * Basic tests on user defined estimates of frequency one and frequency two  that are sent
	 * back to the MCU.  If F2-F1 exceeds the maximum limit, F2 is reset to F1+80; if it is
	 * below the minimum limit, F2 is reset to F1+20.  Outside water mode the user is notified.
	 */
	public void checkParameters() {
		// F2 must exceed F1 by at least 1 and at most 150 kHz; an F2 outside that window is
		// replaced rather than rejected.
		float MAX_FREQUENCY_LIMIT = 150.0f;
		float MIN_FREQUENCY_LIMIT = 1.0f;
		// Values are read through their text form, so Integer, Float and Double spinner values all
		// parse.
		float oldFreqOne = new Float(f1Spinner.getModel().getValue().toString());
		float oldFreqTwo = new Float(f2Spinner.getModel().getValue().toString());
		String str = "";
		boolean adjust = false;
		// Example: F1 = 100 and F2 = 300 differ by 200, over the maximum, so F2 becomes 180. F1 =
		// 100 and F2 = 100 differ by 0, under the minimum, so F2 becomes 120.
		if(oldFreqTwo-oldFreqOne>MAX_FREQUENCY_LIMIT)
		{
			f2Spinner.setValue(oldFreqOne+80.0f);
			// The dialog is shown only in gas mode; in water mode F2 is corrected silently.
			adjust = isWaterMode?false:true;
			str = "The value of frequency two must exceed frequency\n"+
		    		"one by no more than "+MAX_FREQUENCY_LIMIT+" KHz; F2 value has been\n"+
		    		"updated to "+String.format("%.2f", oldFreqOne+80.0f)+" accordingly.";
		}
		else if(oldFreqTwo-oldFreqOne<MIN_FREQUENCY_LIMIT)
		{
			f2Spinner.setValue(oldFreqOne+20.0f);
			adjust = isWaterMode?false:true;
			str = "The value of frequency two must exceed the\n"+
		    		"value of frequency one by at least "+MIN_FREQUENCY_LIMIT+" KHz; F2 value\n"+
		    		"has been updated to "+String.format("%.2f", oldFreqOne+20.0f)+" accordingly.";
		}
		
		if(adjust) JOptionPane.showMessageDialog(null,str);
    }

	/**
	 * Update request for the object of interest
	 *
	 * @param o JComponent the object of interest that needs to be refreshed
	 */

	public void sendUpdate(Object o){
		// F2 is corrected before any frame is built, so an F1 frame carries a pair within the
		// limits checked there.
		checkParameters();
		// Masked to one byte because b[1] holds it; a null or unknown component gives 0 here.
		int commID = getCmdID(o)&0xff;
		int payloadSize = USSHidInterface.getConfigPayloadSize(commID);
		// Float payloads take four bytes in the frame, matching the cut made in
		// getSourceDataAsByteload.
		if(payloadSize == 40) payloadSize = 4;
		// Frame layout: report id 4, command id, read/write flag 1, payload in bytes 3 to 6,
		// checksum in bytes 7 and 8. The payload area holds at most four bytes.
		byte[] b = new byte[9];
		b[0] = 4;  //Report ID
		b[1] = (byte) commID;//Input configuration number
		b[2] = (byte)0x01;	//Input read/write status
		
		// Stops before any payload work when the control has no command id, e.g. a null from
		// getCompForCmdId.
		if(b[1] == 0)	return;
		
		byte[] dataLoad = getSourceDataAsByteload(o);
		
		// Payloads shorter than four bytes leave the remaining payload bytes zero, and those zeros
		// are still covered by the checksum.
		for(int i = 3;i<3+payloadSize;i++){
			b[i] = dataLoad[i-3];
		}
		
		
        // The checksum is the sum of bytes 0 to 6 taken unsigned. Example: 04 82 01 B8 0B 00 00
        // sums to 330, which is 0x014A.
        short checkSum = 0;
		for(int i=0; i<7; i++)
		{
			checkSum += b[i]&0xFF;
		}
		
		// Stored low byte first: for 0x014A, b[7] is 4A and b[8] is 01.
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.putShort(checkSum);

		b[7] = bb.get(1);
		b[8] = bb.get(0);
		// Sent on the HID interface owned by the running Application instance.
		Application.appinstance().getHidInterface().sendData(b);

		// Hex dump of the frame, printed only at debug level 1 or higher.
		String TX = "";
		for(int i=0; i<9; i++)
		{
			TX += Integer.toHexString(b[i]&0xFF) + " ";
		}
		if(StaticInfo.getDebug() >= 1) System.err.println("TX --> " + TX);

	}

	@Override
	public void USSConfigEventUpdate() {
		return;
	}

	/**
	 * An rw of 0 sends the control's current value for event.id, and an rw of 1 writes event.data
	 * into the control; other rw values are ignored.
	 */
	@Override
	public void USSConfigEvent(USSConfigEvent event) {
		if(event.rw == 0){
			// An unknown id yields null, which sendUpdate drops after its F1/F2 check.
			sendUpdate(getCompForCmdId(event.id));
		}
		else if(event.rw == 1){
			Component comp = getCompForCmdId(event.id);
			float dataToInject = event.data;

			if(comp instanceof JTextField){
				((JTextField) comp).setText(""+dataToInject);
			}
			else if(comp instanceof JSpinner){
				// The gain model holds strings, so the float goes through setFloatValue instead of
				// a plain setValue.
				if(comp == gainControlSpinner){
					GainControlSpinnerModel gcsm = (GainControlSpinnerModel) ((JSpinner)comp).getModel();
					gcsm.setFloatValue(dataToInject);
				}else{
					((JSpinner)comp).getModel().setValue(dataToInject);
				}

			}
			else if(comp instanceof JCheckBox){

			}

		}
	}

	/**
	 * Update every object that is setup to talk to the config queue
	 * Sends these updates to the device
	 */
	public void updateAll(){
		// Sends one frame per collected control, the LPH toggle first, then panel order; each call
		// reruns checkParameters.
		for(Component c:updateObjects){
			sendUpdate(c);
		}
	}

	/**
	 * Wrapper method to load a configuration with interactive choice of the configuration file
	 */
	public void loadConfig(){
		loadConfig(false);
	}

	/**
	 * Load a configuration file into the USS Gui, optionally will try to read the for presence of a exit log file 
	 * and load its settings
	 * 
	 * @param findExitLog A flag to attempt to load from an existing exit log
	 */
	@SuppressWarnings("unchecked")
	public void loadConfig(boolean findExitLog){

		// configLoc stays null when the exit log is missing or the dialog is cancelled, and then
		// nothing is loaded.
		File configLoc = null;
		if(findExitLog){
			configLoc = new File(Application.appinstance().getProjectPath() + File.separatorChar + ".." + File.separatorChar + "USSGUIExitLog.xml");
			if(!configLoc.exists()){
				configLoc = null;
			}
		}else{
			USSFileChooser fc = new USSFileChooser();

			// Both dialogs start at the last chosen file's location if it still exists, otherwise
			// in the log path.
			if(lastChosenLocation != null){
				if(lastChosenLocation.exists()){
					fc.setCurrentDirectory(lastChosenLocation);
				}else{
					fc.setCurrentDirectory(new File(Application.getLogPath()));
				}
			}else{
				fc.setCurrentDirectory(new File(Application.getLogPath()));
			}

			fc.setFileSelectionMode(USSFileChooser.FILES_ONLY);
			fc.setApproveButtonText("Load");

			int returnVal = fc.showOpenDialog(this);
			if (returnVal == USSFileChooser.APPROVE_OPTION) {
				configLoc = fc.getSelectedFile();
				// Remembered for the next load or save dialog.
				lastChosenLocation = configLoc;
			}
		}

		if(configLoc!=null){
			// parseDocument returns two parallel lists: Integer command codes and their String
			// values.
			ArrayList[] dataIn = ConfigManager.parseDocument(configLoc);
			ArrayList<Integer> cmdCodes = dataIn[0];
			ArrayList<String> cmdData = dataIn[1];

			// Code 153 is not a control; it carries the mode text, and any value other than
			// "water" selects gas mode.
			int modePos = cmdCodes.indexOf(153);

			if(modePos != -1){
				String select = cmdData.get(modePos);
				// remove(int) removes by position, keeping the two lists aligned and taking this
				// entry out of the generic loop below.
				cmdCodes.remove(modePos);
				cmdData.remove(modePos);
				boolean isWater = select.equals("water");

				// The mode is switched before any value is loaded, so the values below are written
				// after any reset the mode change causes.
				Application.appinstance().setShowWaterMode(isWater);
				isWaterMode = isWater;
			}
	
			int flowUnitsPos = cmdCodes.indexOf(149);
			if(flowUnitsPos != -1){
				String select = cmdData.get(flowUnitsPos);
				cmdCodes.remove(flowUnitsPos);
				cmdData.remove(flowUnitsPos);
				// "lph" or "lpm" selects the litre toggle and anything else selects gallons;
				// doClick runs the handler so colours and fonts follow.
				boolean islph = (select.equals("lph")||select.equals("lpm"));
				if(islph){
					selectLPHButton.doClick();
				}
				else{
					selectGPMButton.doClick();
				}
			}

			// Code 155 holds both frequencies as "F1 F2", e.g. "100 180", the form saveConfig
			// writes.
			int freqPos = cmdCodes.indexOf(155);

			if(freqPos != -1){
				String freqStr = cmdData.get(freqPos);
				cmdCodes.remove(freqPos);
				cmdData.remove(freqPos);
				String f1Str = freqStr.split(" ")[0];
				String f2Str = freqStr.split(" ")[1];
				updateParameter(f1Spinner, f1Str);
				updateParameter(f2Spinner, f2Str);
			}
			// Remaining codes map through getCompForCmdId; a code with no control reaches
			// updateParameter as null and is reported there.
			for(int idx = 0;idx < cmdCodes.size();idx++){
				updateParameter(getCompForCmdId(cmdCodes.get(idx)), cmdData.get(idx));
			}

			//Pass the new F1 value to the frequency sweep panel
			Application.appinstance().getFreqSweepPanel().setF1((Float)f1Spinner.getValue());

		}
		// Only an interactive load records the DNS-to-UPS gap in Application.lastDNSUPSGap, even
		// when the dialog was cancelled.
		if(!findExitLog){
			Application.lastDNSUPSGap = (Float)dnsUPSGapSpinner.getValue();
		}
	}

	/**
	 * Wrapper method to save config that prompts user with configuration file location choices
	 */
	public void saveConfig(){
		saveConfig(false);
	}

	/**
	 * Save the currently loaded configuration 
	 * 
	 * @param useExit Save location will be set to exit log location
	 */
	public void saveConfig(boolean useExit){
		// With useExit the exit-log path is used directly and no dialog appears; otherwise a
		// cancelled dialog leaves configLoc null and nothing is written.
		File configLoc = null;
		if(useExit){
			configLoc = new File(Application.appinstance().getProjectPath() + File.separatorChar + ".." + File.separatorChar + "USSGUIExitLog.xml");

		}else{
			USSFileChooser fc = new USSFileChooser();

			if(lastChosenLocation != null){
				if(lastChosenLocation.exists()){
					fc.setCurrentDirectory(lastChosenLocation);
				}else{
					fc.setCurrentDirectory(new File(Application.getLogPath()));
				}
			}else{
				fc.setCurrentDirectory(new File(Application.getLogPath()));
			}

			fc.setFileSelectionMode(USSFileChooser.FILES_ONLY);
			fc.setApproveButtonText("Save");
			// Suggests USSConfig.xml as the file name.
			fc.setSelectedFile(new File("USSConfig.xml"));

			int returnVal = fc.showSaveDialog(this);
			if (returnVal == USSFileChooser.APPROVE_OPTION) {
				configLoc = fc.getSelectedFile();
				lastChosenLocation = fc.getSelectedFile();
			}
		}

		if( configLoc != null )
		{
			@SuppressWarnings("unchecked")
			ArrayList<String>[] dataOut = new ArrayList[2];
			ArrayList<String> cmd = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>();

			// The mode is the first entry, tagged "target" with the value "water" or "gas".
			cmd.add("target");
			if(isWaterMode){
				data.add("water");
			}else{
				data.add("gas");
			}
			// One tag/value pair per collected control, with tags taken from ConfigManager by
			// command id; ids 0 and 65535 are skipped.
			for(Component c:updateObjects){
				int commID = getCmdID(c);

				if(commID != 65535){
					if(commID != 0){
						cmd.add(ConfigManager.getTagFromCmdID(commID));

						// F1's entry carries both frequencies separated by a space, which is why
						// F2 has no entry of its own.
						if(c == f1Spinner){
							String freqOne = f1Spinner.getValue().toString();
							String freqTwo = f2Spinner.getValue().toString();
							data.add(freqOne+" "+freqTwo);
						}
						else if(c instanceof JSpinner){
							if(((JSpinner) c).getModel() instanceof SpinnerNumberModel){
								data.add(((JSpinner) c).getModel().getValue().toString());
							}
							else{
								// Spinners without a SpinnerNumberModel are cast to the gain
								// model, and only the first space-separated word of its display
								// string is saved.
								String contents = (String) ((GainControlSpinnerModel) ((JSpinner) c).getModel()).getValue();
								String gain =  contents.split(" ")[0];
								data.add(gain);
							}
						}
						else if(c instanceof JTextField){
							data.add(((JTextField) c).getText());
						}
						else if(c instanceof JToggleButton){
							// Saved as "lph" when the litre toggle is selected and "gpm"
							// otherwise.
							data.add((((JToggleButton) c).isSelected()?"lph":"gpm"));
						}
						else if(c instanceof JComboBox){

							int setIndex = -1;

							// The pattern is saved by index and the OSR by its value, matching how
							// updateParameter reads each back; any other combo box saves -1.
							if(c == patternSelector){
								setIndex = ((JComboBox)c).getSelectedIndex();
							}
							else if (c == adcOSRSelector){
								setIndex = (Integer) ((JComboBox)c).getSelectedItem();
							}
							else {
								System.out.println("Undefined JComboBox component in saveConfig");
							}
							data.add(""+setIndex);
						}
					}
				}
			}		
			dataOut[0] = cmd;
			dataOut[1] = data;
			ConfigManager.saveConfig(configLoc, dataOut);
		}
	}
	
	/**
	 * Parse the incoming string to the appropriate value type and place the value 
	 * into the correct Component
	 * 
	 * @param jComp The component to change the value of
	 * @param data The raw string from which to pull the value that will replace the value currently
	 * 		     represented by the component
	 */
	public void updateParameter(Object jComp, Object data) {
		// Every value is parsed as a float first, so a non-numeric string throws
		// NumberFormatException before any control changes.
		float dataFloat = Float.parseFloat((String)data);

		if(jComp instanceof JTextField){
			// Text fields show two decimals, e.g. "12742000" becomes "12742000.00".
			String text = String.format("%.2f", Float.parseFloat((String)data));
			((JTextField) jComp).setText(text);
		}
		else if(jComp instanceof JSpinner){
			// Number models receive a Float whatever type they held before.
			if(((JSpinner) jComp).getModel() instanceof SpinnerNumberModel){
				((SpinnerNumberModel) ((JSpinner)jComp).getModel()).setValue(dataFloat);
			}
			else if(((JSpinner) jComp).getModel() instanceof GainControlSpinnerModel){
				GainControlSpinnerModel gcsm = (GainControlSpinnerModel) ((JSpinner)jComp).getModel();
				boolean isValid = gcsm.setFloatValue(dataFloat);
				// If the gain model rejects the value, the gain falls back to 1.0.
				if(!isValid) gcsm.setFloatValue(1.0f);
			}
		}
		else if(jComp instanceof JCheckBox){
			((JCheckBox) jComp).setSelected((dataFloat != 0.0f));
		}
		else if(jComp instanceof JComboBox){
			JComboBox jcomc = (JComboBox) jComp;
			// Pattern values are indices 0 to 2; Integer.parseInt rejects text such as "1.0" after
			// the float parse above has accepted it.
			if(jcomc == patternSelector){
				jcomc.setSelectedIndex(Integer.parseInt( (String)data));
			}
			else if(jcomc == adcOSRSelector){
				String datain = (String)data;
				// Drops any decimal part before parsing, e.g. "40.0" selects item 40; a number not
				// among the choices leaves the selection unchanged.
				if(datain.contains("."))datain = datain.substring(0, datain.indexOf("."));
				jcomc.setSelectedItem(Integer.parseInt(datain));
			}
			else {
				System.out.println("Unrecognized JComboBox option passedto loadConfig");
			}
		}else{
			// Reached for a null component, i.e. a saved code with no matching control.
			System.err.println("Couldn't find object associated with "+jComp+", "+data.toString()+" to load from");
		}	
	}

	/**
	 * Set the gui to reflect either water or gas mode default values
	 */
	public void updateTarget(){
		((GainControlSpinnerModel) gainControlSpinner.getModel()).resetValue();
		// The pattern selector is usable only in gas mode and restarts at Single Tone on every
		// reset.
		patternSelector.setEnabled(!isWaterMode);
		patternSelector.setSelectedIndex(0);
		// Each command definition carries a label, enabled flag, hover text, range, default and
		// step for both water and gas; this loop copies the current mode's half onto the matching
		// control.
		for(CommandDefinition c:Application.cmdMap.cmdDefinitions){
			
			JComponent comp =  (JComponent) this.getCompForCmdId(c.cmdID);
			// 2481 and 2482 name F1 and F2 directly; getCompForCmdId resolves only 2482 by itself.
			if(c.cmdID == 2481 ) {
				comp = f1Spinner;
			}
			else if(c.cmdID == 2482 ) {
				comp = f2Spinner;
			}
			// A definition with no matching control is reported and skipped.
			if(comp == null){
				System.err.println("Wasn't able to identify a component for ID "+c.cmdID);
			}
			else{
				boolean isEnabled;
				if(isWaterMode){
					labelMap.get(comp).setText(c.waterLabel);
					isEnabled = c.waterEnabled;
				}
				else{
					labelMap.get(comp).setText(c.gasLabel);
					isEnabled = c.gasEnabled;
				}
				comp.setEnabled(isEnabled);
				// Hover text is applied only when it says something: empty text and "More
				// Information" leave the previous tooltip in place.
				if(isWaterMode && !(c.waterHoverText.equals("") || c.waterHoverText.equals("More Information"))){
					comp.setToolTipText(c.waterHoverText);
					labelMap.get(comp).setToolTipText(c.waterHoverText);
				}else if(!isWaterMode && !(c.gasHoverText.equals("") || c.gasHoverText.equals("More Information"))){
					comp.setToolTipText(c.gasHoverText);
					labelMap.get(comp).setToolTipText(c.gasHoverText);
				}
				// Every spinner except the gain spinner gets a fresh model with float maximum,
				// minimum and value and the definition's step. Replacing the model discards
				// whatever the user had entered.
				if(comp instanceof JSpinner && comp != gainControlSpinner){
					JSpinner t = (JSpinner) comp;
					SpinnerNumberModel snm = new SpinnerNumberModel();
				
					if(isWaterMode){
						snm.setMaximum(c.waterMax*1f);
						snm.setMinimum(c.waterMin*1f);
						snm.setValue(c.waterDefault*1f);
						
					}
					else{
						snm.setMaximum(c.gasMax*1f);
						snm.setMinimum(c.gasMin*1f);
						snm.setValue(c.gasDefault*1f);
					}
					
					snm.setStepSize(c.spinnerInterval);
					
					t.setModel(snm);
				}
				else if(comp instanceof JTextField){
					// The only text field is the meter constant, so the mode's default is written
					// straight to that field with two decimals.
					String text = String.format("%.2f", Float.valueOf(isWaterMode ? c.waterDefault : c.gasDefault));
					meterConstantField.setText(text);
				}
			}
		}
		// Redraws the diagram from the new pulse and gap ranges and values.
		updateTimingPanel();
	
	}

	/**
	 * Enable or disable each parameter component according to the current mode
	 */
	public void updateEnabled() {
		// Same id lookup as updateTarget but touches only the enabled state, so the user's values
		// survive.
		for(CommandDefinition c:Application.cmdMap.cmdDefinitions){
			JComponent comp =  (JComponent) this.getCompForCmdId(c.cmdID);
			if(c.cmdID == 2481 ) {
				comp = f1Spinner;
			}
			else if(c.cmdID == 2482 ) {
				comp = f2Spinner;
			}

			boolean isEnabled;
			if(isWaterMode){
				isEnabled = c.waterEnabled;
			}
			else{
				isEnabled = c.gasEnabled;
			}
			comp.setEnabled(isEnabled);
		}
	}

	/**
	 * updates the timing panel GUI object based upon GUI values of number of pulses and UPS-DNS, and DNS-UPS
	 * values
	 */
	public void updateTimingPanel()
	{
		// The casts to float expect Float bounds and values in these models.
		int min = Math.round((float)((SpinnerNumberModel)numPulsesSpinner.getModel()).getMinimum());
		int max = Math.round((float)((SpinnerNumberModel)numPulsesSpinner.getModel()).getMaximum());
		timingPanel.setMinPulses(min);
		timingPanel.setMaxPulses(max);
		timingPanel.setNumPulses(Math.round((float)((SpinnerNumberModel)numPulsesSpinner.getModel()).getValue()));

		min = Math.round((float)((SpinnerNumberModel)upsDNSGapSpinner.getModel()).getMinimum());
		max = Math.round((float)((SpinnerNumberModel)upsDNSGapSpinner.getModel()).getMaximum());
		timingPanel.setMinUPSGap(min);
		timingPanel.setMaxUPSGap(max);
		int ups = Math.round((float)((SpinnerNumberModel)upsDNSGapSpinner.getModel()).getValue());
		int dns = Math.round((float)((SpinnerNumberModel)dnsUPSGapSpinner.getModel()).getValue());
		timingPanel.setUPSGap(ups, dns, isWaterMode);	//use stored GUI values for UPS & DNS

		// The diagram's gap captions copy the labels' current text, which updateTarget sets per
		// mode.
		timingPanel.setUPSDNSGapText(labelMap.get(upsDNSGapSpinner).getText(),labelMap.get(dnsUPSGapSpinner).getText());

		timingPanel.repaint();
	}

	/**
	 * when feature status changes, set the flag and change gui objects
	 * 
	 * @param isWater isWaterMode is enabled
	 */
	@Override
	public void featureUpdate(boolean isWater) {
		// Ignores a repeat of the current mode. A real change reloads every default through
		// updateTarget and then, without an HID connection, disables the controls updateTarget
		// just enabled.
		if(isWater != isWaterMode){
			isWaterMode = isWater;
			updateTarget();
			if (!Application.appinstance().isHidConnected()){ disableParameters(); }
		}
	}

   /**
    * This returns the minimum number of pulses that the UI will allow in a Transmit event
    * 
    * @return Minumum number of pulses allowed in the UI
    */
    public int getMinPulses()
    {
        int min = Math.round((float)((SpinnerNumberModel)numPulsesSpinner.getModel()).getMinimum());
        return(min);
    }
    
    /**
     * This returns the maximum number of pulses that the UI will allow in a Transmit event
     * 
     * @return Maximum number of pulses allowed in a Transmit event
     */
     public int getMaxPulses()
     {
     	int max = Math.round((float)((SpinnerNumberModel)numPulsesSpinner.getModel()).getMaximum());
        return(max);
     }
    
     /**
      * This sets the number of pulses that the UI will use in GUI calculations, but will truncate to min/max
      * if it is beyond the allowable range
      * 
      * @param numPulses number of pulses that will be stored by UI
      * @return value pulses after truncation
      */
    public int setNumPulses(int numPulses)
    {
        // Clamps into the spinner's range, e.g. with bounds 1 to 20 a request for 25 stores and
        // returns 20.
        int min = Math.round((float)((SpinnerNumberModel)numPulsesSpinner.getModel()).getMinimum());
    	int max = Math.round((float)((SpinnerNumberModel)numPulsesSpinner.getModel()).getMaximum());
    	if (numPulses < min) {
    		numPulses = min;
    	} else if (numPulses > max) {
    		numPulses = max;
    	}
        numPulsesSpinner.setValue(numPulses);
        return(numPulses);
    }

    /**
     * Sets Time in between UPS and DNS, truncates time if correct range is not followed
     * 
     * @param  upsDNSGap time in msecs to take between UPS and DNS
     * @return value of gap after truncation
     */
   public int setUPSDNSGap(int upsDNSGap)
   {
       // Same clamping as setNumPulses, e.g. with bounds 200 to 4000 a request for 100 becomes
       // 200.
       int min = Math.round((float)((SpinnerNumberModel)upsDNSGapSpinner.getModel()).getMinimum());
	   int max = Math.round((float)((SpinnerNumberModel)upsDNSGapSpinner.getModel()).getMaximum());
	   if (upsDNSGap < min) {
		   upsDNSGap = min;
	   } else if (upsDNSGap > max) {
		   upsDNSGap = max;
	   }
       upsDNSGapSpinner.setValue(upsDNSGap);
       return(upsDNSGap);
   }

	
	/**
	 * Disable all parameters in the gui, does not disable any buttons
	 */
	public void disableParameters(){
		// Only direct children are scanned, so the unit toggles in their own panel and all buttons
		// stay enabled.
		for(Component c:paramPanel.getComponents()){
			if(c instanceof JSpinner || c instanceof JTextField || c instanceof JComboBox){
				c.setEnabled(false);
			}
		}
		for(Component c:advParamPanel.getComponents()){
			if(c instanceof JSpinner || c instanceof JTextField || c instanceof JComboBox){
				c.setEnabled(false);
			}
		}
	}


	public void requestUpdate()
	{
		// Passes 150 and 1 to the HID interface's changeUpdateStatus, tells the waveform panel
		// which flow units to show and records the current DNS-to-UPS gap.
		Application.appinstance().getHidInterface().changeUpdateStatus(150, 1);
		Application.appinstance().getWaveformPanel().setVolumeFlowRateUnits(selectGPMButton.isSelected()?"GPM":"\u2113PH");
		Application.lastDNSUPSGap = (Float)dnsUPSGapSpinner.getValue();
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// Dispatches by source; Reset Values reloads the current mode's defaults through
		// updateTarget.
		if(e.getSource() == updateButton){
			requestUpdate();
		}
		else if(e.getSource() == loadConfigButton){
			loadConfig();
		}
		else if(e.getSource() == saveConfigButton){
			saveConfig();
		}
		else if(e.getSource() == resetDefaultsButton){
			updateTarget();
		}
		else if(e.getSource() == genHeaderButton){
			CodeGenManager.saveHeader();
		}

	}
	@Override
	public void run() {
		// Without HID startup, the parameters and Request Update are disabled. With it, Request
		// Update is enabled and each control takes the current mode's enabled flag.
		if(!Application.isHIDStartup()){
			this.disableParameters();
			updateButton.setEnabled(false);
		}
		else{
			updateButton.setEnabled(true);
			this.updateEnabled();
		}

	}
}
