/*
 * Drives the running application through the AppFixture helpers. The first test checks what
 * start() shows, the second switches between water and gas in the Mode dialog, and the third
 * closes the window and then exits with a save. Each test begins with start() and reads or changes
 * Swing components inside edt calls. A click that raises a dialog is posted through later, and the
 * dialog is closed with answer or by clicking its buttons.
 */
package com.ti.msp430.USS.Application;

import static com.ti.msp430.USS.Application.AppFixture.*;
import static org.junit.Assert.*;

import com.ti.msp430.USS.DesignCenter.BeanBox;
import com.ti.msp430.USS.DesignCenter.DesignCenter;

import java.awt.event.WindowEvent;
import java.io.File;
import java.security.Permission;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JViewport;

import org.junit.Test;

/**
 * The start, the water/gas mode and exit.
 */
public class StartAndModeTest {

	@Test
	public void startOpensTheWindowWithTheWaterConfiguration() throws Exception {
		Application app = start();
		assertEquals("Ultrasonic Sensing Evaluation", DesignCenter.getFrame().getTitle());
		JViewport box = find(DesignCenter.getFrame().getContentPane(), JViewport.class, v -> v.getView() instanceof BeanBox);
		// The viewport's extent equals the bean box's preferred size, so the frame is large enough
		// that no part of the box is scrolled away.
		assertEquals("the frame shows the whole bean box", box.getView().getPreferredSize(), edt(() -> box.getExtentSize()));
		for (String item : new String[] { "Mode...", "Exit", "Connect", "Disconnect", "Settings..." }) {
			assertNotNull(item, menuItem(item));
		}
		// This cast works only while the configuration panel sits directly in the tabbed pane.
		JTabbedPane tabs = (JTabbedPane) app.getConfigPanel().getParent();
		assertEquals("[Configuration, Waveforms, ADC Capture, Frequency Sweep, Debug Waveform]",
				edt(() -> { String s = "["; for (int i = 0; i < 5; i++) s += (i > 0 ? ", " : "") + tabs.getTitleAt(i); return s + "]"; }));

		// In water mode the component for command 155 starts at 950 with a maximum of 1500, and it
		// stays disabled until a board connects.
		JSpinner f1 = (JSpinner) app.getConfigPanel().getCompForCmdId(155);
		assertEquals(950f, f1.getValue());
		assertEquals(1050f, ((JSpinner) app.getConfigPanel().getCompForCmdId(2482)).getValue());
		assertEquals(1500f, ((javax.swing.SpinnerNumberModel) f1.getModel()).getMaximum());
		assertNotNull(f1.getToolTipText());
		assertFalse("parameters wait for a board", f1.isEnabled());

		DesignCenter.setStatus("checking the status bar");
		settle();
		assertEquals("checking the status bar", status());
		assertTrue(new File(app.getWorkspace(), "waveform.data").exists());
	}

	@Test
	public void modeSwitchesEveryFeatureListenerAndCancelChangesNothing() throws Exception {
		Application app = start();
		// Gas changes command defaults, the waveform panel's Delta TOF units and the sweep panel's
		// end label, so one value per listener is checked.
		chooseMode("Gas", "OK");
		assertFalse(app.isWaterMode());
		assertEquals(170f, ((JSpinner) app.getConfigPanel().getCompForCmdId(155)).getValue());
		assertEquals(10f, ((JSpinner) app.getConfigPanel().getCompForCmdId(129)).getValue());
		assertEquals("2548000.00", ((JTextField) app.getConfigPanel().getCompForCmdId(133)).getText());
		assertEquals("ns", app.getWaveformPanel().deltaTOFUnits);
		assertEquals("Transmit Frequency End: 182.00 KHz", sweepEndLabel(app));

		// Cancel keeps gas even though the Water radio button was selected.
		chooseMode("Water", "Cancel");
		assertFalse(app.isWaterMode());

		chooseMode("Water", "OK");
		assertTrue(app.isWaterMode());
		assertEquals(950f, ((JSpinner) app.getConfigPanel().getCompForCmdId(155)).getValue());
		assertEquals("ps", app.getWaveformPanel().deltaTOFUnits);
		assertEquals("Transmit Frequency End: 1050.00 KHz", sweepEndLabel(app));
	}

	@Test
	public void exitSavesTheExitLogAsksAndEndsUnlessCancelled() throws Exception {
		Application app = start();
		File exitLog = new File(app.getWorkspace(), "USSGUIExitLog.xml");
		JSpinner pulses = (JSpinner) app.getConfigPanel().getCompForCmdId(129);
		edt(() -> pulses.setValue(33f));
		assertTrue("the bean added at the start is not saved yet", app.isModified());

		// The close is posted through later because it raises a modal question that answer must
		// close. After Cancel the frame stays open, yet the exit log already exists.
		later(() -> DesignCenter.getFrame().dispatchEvent(new WindowEvent(DesignCenter.getFrame(), WindowEvent.WINDOW_CLOSING)));
		assertTrue(answer("Cancel").contains("save"));
		settle();
		assertTrue(DesignCenter.getFrame().isShowing());
		assertTrue(exitLog.exists());

		int[] exitStatus = { -1 };
		// System.exit would end the test JVM. This manager allows every permission, records the
		// exit status and throws instead, and the finally block removes it.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit caught by the test");
			}
		});
		try {
			later(() -> menuItem("Exit").doClick());
			answer("Save");
			waitFor(() -> exitStatus[0] == 0, 5000);
		} finally {
			System.setSecurityManager(null);
		}
		assertFalse(app.isModified());

		// The next start loads the exit log
		edt(() -> pulses.setValue(5f));
		edt(() -> app.getConfigPanel().loadConfig(true));
		// Reloading brings back the saved 33 and overwrites the 5 set just before.
		assertEquals(33f, pulses.getValue());
	}

	/**
	 * Selects the radio button whose text is mode among the first radio button's siblings, clicks
	 * the dialog button named button, then settles.
	 */
	private static void chooseMode(String mode, String button) throws Exception {
		later(() -> menuItem("Mode...").doClick());
		JRadioButton radio = dialogComponent(JRadioButton.class);
		edt(() -> {
			((JRadioButton) button(radio.getParent(), mode)).setSelected(true);
			button(radio.getRootPane(), button).doClick();
		});
		settle();
	}

	private static String sweepEndLabel(Application app) {
		return find(app.getFreqSweepPanel(), JLabel.class, l -> l.getText().startsWith("Transmit Frequency End")).getText();
	}
}
