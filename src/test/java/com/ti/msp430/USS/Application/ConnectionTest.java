package com.ti.msp430.USS.Application;

import static com.ti.msp430.USS.Application.AppFixture.*;
import static org.junit.Assert.*;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.Gui.IntegerField;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.junit.Test;

/**
 * Connect, Disconnect, the Settings dialog and the debug echo, with the stand-in board.
 */
public class ConnectionTest {

	@Test
	public void connectFindsTheBoardAndDisconnectReleasesIt() throws Exception {
		Application app = start();
		connect();
		settle();
		// Once connected, Request Update, parameter 155, Start and Frequency Sweep are enabled,
		// and disconnecting disables them again.
		assertEquals("HID connected to MSP430FR6047 on Evaluation Module", status());
		assertTrue(app.isWaterMode());
		assertTrue(button(app.getConfigPanel(), "Request Update").isEnabled());
		assertTrue(((JComponent) app.getConfigPanel().getCompForCmdId(155)).isEnabled());
		assertTrue(button(app.getWaveformPanel(), "Start").isEnabled());
		assertTrue(button(app.getFreqSweepPanel(), "Frequency Sweep").isEnabled());

		disconnect();
		settle();
		assertEquals("HID disconnected", status());
		assertFalse(button(app.getConfigPanel(), "Request Update").isEnabled());
		assertFalse(((JComponent) app.getConfigPanel().getCompForCmdId(155)).isEnabled());
		assertFalse(button(app.getWaveformPanel(), "Start").isEnabled());
		assertFalse(button(app.getFreqSweepPanel(), "Frequency Sweep").isEnabled());
		assertTrue(menuItem("Connect").isEnabled());
	}

	@Test
	public void settingsTakeEffectAtOkAndResetRefillsTheDefaults() throws Exception {
		Application app = start();
		// Settings are changed while disconnected. A product id of 0x0966 is accepted at OK, but
		// Connect then finds no board.
		if (app.isHidConnected()) {
			disconnect();
		}
		IntegerField[] ids = openSettings();
		edt(() -> ids[1].setValue(0x0966));
		edt(() -> button(ids[1].getRootPane(), "OK").doClick());
		assertEquals(0x0966, app.getHidInterface().getPid());
		edt(() -> menuItem("Connect").doClick());
		settle();
		assertFalse("a wrong product id finds no board", app.isHidConnected());

		IntegerField[] again = openSettings();
		// Reset refills 0x2047, 0x0965 and 0, and OK applies them so connect can reach the board
		// again.
		edt(() -> button(again[0].getRootPane(), "Reset").doClick());
		assertEquals(0x2047, again[0].getValue());
		assertEquals(0x0965, again[1].getValue());
		assertEquals(0, again[2].getValue());
		edt(() -> button(again[0].getRootPane(), "OK").doClick());
		connect();
	}

	@Test
	public void automaticLoggingWritesEachEventToTheLogsUnderTheChosenLocation() throws Exception {
		Application app = start();
		connect();
		File location = new File(app.getWorkspace(), "logs-" + System.nanoTime());
		location.mkdirs();
		IntegerField[] ids = openSettings();
		// Recording is checked only after OK, since the location and the tick box are applied
		// there.
		chooseFile(() -> button(ids[0].getRootPane(), " Select Log Location ").doClick(), location);
		JCheckBox log = (JCheckBox) button(ids[0].getRootPane(), "Automatically Log Data");
		edt(() -> log.doClick());
		edt(() -> button(ids[0].getRootPane(), "OK").doClick());
		assertTrue(app.isRecording());

		// A data value on 0xB3, a configuration value on 0x8A (id 138) and error 5 on 0x9A should
		// each reach the single file in their own folder.
		feedFloat(0xB3, 1, 321.5f);
		feedFloat(0x8A, 1, 250f);
		feed(4, 0x9A, 0, 5, 0, 0, 0);
		settle();
		app.stopRecording();

		assertTrue(read(only(new File(location, "Data Logs"))).contains(",Volume Flow Rate,321.5"));
		assertTrue(read(only(new File(location, "Configuration Logs"))).contains(",138,1,250.0"));
		assertTrue(read(only(new File(location, "Error Logs"))).contains(",5,Volume Flow Rate,"));
	}

	@Test
	public void debugLevelEchoesPacketsSentAndReceived() throws Exception {
		Application app = start();
		connect();
		PrintStream stderr = System.err;
		ByteArrayOutputStream echo = new ByteArrayOutputStream();
		System.setErr(new PrintStream(echo, true));
		// Level 1 echoes sent and received packets to System.err, which is captured here. Both the
		// level and the stream are restored in finally, even if the dialog never comes.
		StaticInfo.setDebug(1);
		try {
			edt(() -> button(app.getConfigPanel(), "Request Update").doClick());
			answer("OK");
		} finally {
			StaticInfo.setDebug(0);
			System.setErr(stderr);
		}
		assertTrue(echo.toString().contains("TX --> 4 96 1 1 "));
		assertTrue(echo.toString().contains("RX -->  0x04 0x9B 0x00"));
		// The last echo is 155's update payload, b6 3 1a 4, written in hex without padding.
		assertTrue(echo.toString().contains("TX --> 4 9b 1 b6 3 1a 4 "));
	}

	/** Opens Communications > Settings and gives its Vendor ID, Product ID and Interface fields. */
	private static IntegerField[] openSettings() throws Exception {
		// The click is queued with later instead of run with edt, and dialogComponent then finds
		// the dialog's first IntegerField.
		later(() -> menuItem("Settings...").doClick());
		IntegerField first = dialogComponent(IntegerField.class);
		IntegerField[] fields = new IntegerField[3];
		int[] n = { 0 };
		// The visitor returns false so the search goes on and fills the array in the order met.
		find(first.getRootPane(), IntegerField.class, f -> {
			fields[n[0]++] = f;
			return false;
		});
		return fields;
	}

	private static File only(File folder) {
		File[] files = folder.listFiles();
		// Each log folder must hold exactly one file.
		assertEquals(1, files.length);
		return files[0];
	}
}
