package com.ti.msp430.USS.Application;

import static com.ti.msp430.USS.Application.AppFixture.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Dialog;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hid4java.StandInBoard;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The configuration jobs of the Configuration tab (Request Update, Reset Values, Save and
 * Load Configuration, Generate Header) and batch mode.
 */
public class ConfigurationJobsTest {

	/** The ids of the tab's parameters; 2482 is F2 */
	private static final int[] IDS = { 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141,
			142, 143, 144, 145, 146, 147, 148, 149, 155, 156, 158, 159, 2482 };

	/**
	 * Parameter 155 goes out as two little-endian 16-bit values, F1 then F2, so 1000 and 1100
	 * become E8 03 and 4C 04. Gain 20 and the text value 1234567.50 go out as the four
	 * little-endian bytes of a float.
	 */
	@Test
	public void requestUpdateSendsTheTabToTheBoardWhichAcceptsOrRefuses() throws Exception {
		Application app = start();
		connect();
		restore();
		edt(() -> {
			spinner(155).setValue(1000f);
			spinner(2482).setValue(1100f);
			spinner(128).setValue(45.5f);
			((GainControlSpinnerModel) spinner(132).getModel()).setFloatValue(20f);
			((JTextField) comp(133)).setText("1234567.50");
		});
		assertEquals("Configuration update successful", requestUpdate(app));
		assertArrayEquals(new byte[] { (byte) 0xE8, 3, 0x4C, 4 }, StandInBoard.heldPayload(155));
		assertArrayEquals(floatBytes(20f), StandInBoard.heldPayload(132));
		assertArrayEquals(floatBytes(1234567.5f), StandInBoard.heldPayload(133));
		assertArrayEquals(floatBytes(45.5f), StandInBoard.heldPayload(128));

		// Packets on 0x8A and 0x9B, which are ids 138 and 155, are fed as if the board had pushed
		// them, and the tab shows 250 and 1600. With those values the next Request Update is
		// answered as failed.
		feedFloat(0x8A, 1, 250f);
		feedFloat(0x9B, 1, 1600f);
		waitFor(() -> spinner(155).getValue().equals(1600f), 5000);
		assertEquals(250f, spinner(138).getValue());
		assertEquals("Configuration update failed", requestUpdate(app));

		// After restore the update succeeds again, and 155 carries 0x03B6 and 0x041A, that is 950
		// and 1050.
		restore();
		assertEquals("Configuration update successful", requestUpdate(app));
		assertArrayEquals(new byte[] { (byte) 0xB6, 3, 0x1A, 4 }, StandInBoard.heldPayload(155));
	}

	/** sendUpdate's payload of each size (1, 2 signed, 4) and of the combo boxes and ℓ/h, as the board holds it, little-endian. */
	@Test
	public void sendUpdatePayloadsHaveTheSizeAndByteOrderOfTheirId() throws Exception {
		// Each id is sent on its own, and the width follows the id. For example 129 at 37 takes
		// one byte, 130 at 1300 = 0x0514 gives 14 05, and 138 at -300 = 0xFED4 gives D4 FE as
		// signed 16 bits. Combo 137 sends its item 40, combo 156 its index 2, and every payload is
		// padded to four bytes.
		Application app = start();
		connect();
		restore();
		edt(() -> {
			spinner(129).setValue(37f);
			spinner(130).setValue(1300f);
			spinner(138).setValue(-300f);
			spinner(140).setValue(300f);
			((JComboBox<?>) comp(137)).setSelectedItem(40);
			((JComboBox<?>) comp(156)).setSelectedIndex(2);
			((JToggleButton) comp(149).getParent().getComponent(1)).doClick();
			// The sends run in the same event-thread block as the edits, so each one reads the
			// value just set.
			for (int id : new int[] { 129, 130, 138, 140, 137, 156, 149 }) {
				app.getConfigPanel().sendUpdate(comp(id));
			}
		});
		assertHeld(129, 37, 0, 0, 0);
		assertHeld(130, 0x14, 5, 0, 0);
		assertHeld(138, 0xD4, 0xFE, 0, 0);
		assertHeld(140, 0x2C, 1, 0, 0);
		assertHeld(137, 40, 0, 0, 0);
		assertHeld(156, 2, 0, 0, 0);
		// Clicking the second button in 149's group makes the board hold 0.
		assertHeld(149, 0, 0, 0, 0);
		// restore clicks 149's own button, which the board then holds as 1.
		restore();
		edt(() -> app.getConfigPanel().sendUpdate(comp(149)));
		assertHeld(149, 1, 0, 0, 0);
	}

	/**
	 * Each mode is first scrambled off its defaults so Reset Values has something to undo.
	 */
	@Test
	public void resetValuesBringsBackTheDefaultsOfTheModeAndOfAnotherDeviceConfig() throws Exception {
		Application app = start();
		// A copied device configuration in which every gasDefault of 170 becomes 180 is installed
		// with a fresh CommandSetup. After Reset Values, gas-mode 155 reads 180.
		File custom = new File(app.getWorkspace(), "cmd_setup_custom.xml");
		try {
			for (boolean water : new boolean[] { true, false }) {
				edt(() -> app.setShowWaterMode(water));
				scramble();
				edt(() -> button(app.getConfigPanel(), "Reset Values").doClick());
				assertDefaults(water);
			}
			String xml = new String(getClass().getResourceAsStream("/DeviceConfig/cmd_setup.xml").readAllBytes());
			Files.write(custom.toPath(), xml.replace("<gasDefault>170</gasDefault>", "<gasDefault>180</gasDefault>").getBytes());
			Application.setDeviceConfigPath(custom.getPath());
			Application.cmdMap = new CommandSetup();
			edt(() -> button(app.getConfigPanel(), "Reset Values").doClick());
			assertEquals(180f, spinner(155).getValue());
			assertDefaults(false);
		} finally {
			// The static path and cmdMap are put back even when an assertion fails, since later
			// tests in this JVM use the same statics.
			Application.setDeviceConfigPath(null);
			Application.cmdMap = new CommandSetup();
			restore();
		}
	}

	@Test
	public void saveThenLoadBringsBackEveryValueTheModeAndTheUnitsAndABadFileLoadsNothing() throws Exception {
		Application app = start();
		// The nanoTime suffix gives a new file each run, so waiting for a non-zero length cannot
		// see an older save.
		File file = new File(app.getWorkspace(), "saved-" + System.nanoTime() + ".xml");
		edt(() -> app.setShowWaterMode(false));
		scramble();
		edt(() -> ((JToggleButton) comp(149).getParent().getComponent(1)).doClick());
		// Values are taken before saving, so Load is compared against exactly what Save read.
		Map<Integer, Float> saved = values();
		chooseFile(() -> button(app.getConfigPanel(), "Save Configuration").doClick(), file);
		waitFor(() -> file.length() > 0, 5000);
		settle();

		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		// The saved root must hold exactly target plus the tag of each id except 2482. Both
		// missing and extra elements fail the comparison.
		TreeSet<String> tags = new TreeSet<>(Arrays.asList("target"));
		for (int id : IDS) {
			if (id != 2482) {
				tags.add(ConfigManager.getTagFromCmdID(id));
			}
		}
		TreeSet<String> written = new TreeSet<>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				written.add(n.getNodeName());
			}
		}
		assertEquals(tags, written);
		// target reads gas because water mode was switched off before saving.
		assertEquals("gas", root.getElementsByTagName("target").item(0).getTextContent());

		restore();
		chooseFile(() -> button(app.getConfigPanel(), "Load Configuration").doClick(), file);
		// Load switches the mode back to gas, and that switch is awaited before the values are
		// compared.
		waitFor(() -> !app.isWaterMode(), 5000);
		settle();
		assertEquals(saved, values());
		assertFalse(((JToggleButton) comp(149)).isSelected());

		// A truncated XML file brings up an XML Parsing Error dialog, and the tab keeps the values
		// loaded before.
		File bad = new File(app.getWorkspace(), "bad.xml");
		Files.write(bad.toPath(), "<ussConfiguration><gain>".getBytes());
		chooseFile(() -> button(app.getConfigPanel(), "Load Configuration").doClick(), bad);
		JOptionPane pane = dialogComponent(JOptionPane.class);
		assertEquals("XML Parsing Error", ((Dialog) SwingUtilities.getWindowAncestor(pane)).getTitle());
		assertEquals("Unable to load configuration xml " + bad, answer("OK"));
		assertEquals(saved, values());
		restore();
	}

	@Test
	public void generateHeaderFillsTheWaterTemplateWithTheTabsValues() throws Exception {
		start();
		restore();
		edt(() -> {
			spinner(155).setValue(1000f);
			spinner(2482).setValue(1100f);
			((GainControlSpinnerModel) spinner(132).getModel()).setFloatValue(20f);
		});
		Map<String, String> h = header();
		assertEquals("1050000", h.get("USS_TRANSDUCER_FREQ"));
		assertEquals("1000000", h.get("USS_F1_FREQ"));
		assertEquals("1100000", h.get("USS_F2_FREQ"));
		assertEquals("12742000", h.get("USS_VOLUME_SCALE_FACTOR"));
		assertEquals("USS_Capture_Gain_Range_20_0", h.get("USS_GAIN_RANGE"));
		assertEquals("0.5", h.get("USS_RESTART_CAP_COUNT_SEC"));
		assertEquals("0", h.get("USS_ALG_MODE"));
		assertEquals(24, h.size());

		// The folder does not exist, so the write fails, and the dialog text starts with Unable to
		// write and the path.
		File nowhere = new File(Application.appinstance().getWorkspace(), "missing-folder/USS_userConfig.h");
		chooseFile(() -> button(Application.appinstance().getConfigPanel(), "Generate Header").doClick(), nowhere);
		assertTrue(answer("OK").startsWith("Unable to write " + nowhere));
		restore();
	}

	/** CodeGenParam's conversions in gas mode, then a template given by -header_file_path. */
	@Test
	public void headerConvertsTheGasValuesAndUsesTheGivenTemplate() throws Exception {
		// In gas mode with pulse-mode index 2, F1 pulses are written as 11 and F2 pulses as 0.
		// Gain -1.5 becomes minus_1_5, over-sampling 80 gives both the enum and HSPLL 80, and 138
		// at -500 comes out as -5.0E-10. The gas template yields 26 defines.
		Application app = start();
		File template = new File(app.getWorkspace(), "custom.h");
		try {
			edt(() -> {
				app.setShowWaterMode(false);
				((JComboBox<?>) comp(156)).setSelectedIndex(2);
				spinner(129).setValue(11f);
				((GainControlSpinnerModel) spinner(132).getModel()).setFloatValue(-1.5f);
				((JComboBox<?>) comp(137)).setSelectedItem(80);
				spinner(142).setValue(85f);
				spinner(138).setValue(-500f);
				spinner(148).setValue(40f);
			});
			Map<String, String> h = header();
			assertEquals("200000", h.get("USS_TRANSDUCER_FREQ"));
			assertEquals("2548000", h.get("USS_VOLUME_SCALE_FACTOR"));
			assertEquals("11", h.get("USS_NUM_OF_EXCITATION_PULSES_F1"));
			assertEquals("0", h.get("USS_NUM_OF_EXCITATION_PULSES_F2"));
			assertEquals("5", h.get("USS_NUM_OF_TRILL_PULSES"));
			assertEquals("2", h.get("USS_PULSE_MODE"));
			assertEquals("USS_Capture_Gain_Range_minus_1_5", h.get("USS_GAIN_RANGE"));
			assertEquals("USS_Capture_Over_Sample_Rate_80", h.get("USS_OVER_SAMPLE_RATE"));
			assertEquals("80", h.get("USS_HSPLL_FREQ_IN_MHZ"));
			assertEquals("200", h.get("USS_USER_CONFIG_NUMBER_OF_SAMPLES_PER_CAPTURE"));
			assertEquals("USS_Algorithm_option_gas_version5", h.get("USS_ALG_OPTION"));
			assertEquals("1", h.get("USS_ALG_MODE"));
			assertEquals("2.0E-5", h.get("USS_START_CAPTURE_SEC"));
			assertEquals("0.25", h.get("USS_RESTART_CAP_COUNT_SEC"));
			assertEquals("-5.0E-10", h.get("USS_ALG_DCOFFSET"));
			assertEquals("2.0E-5", h.get("USS_ALG_GAS_NEG_RNG_ABS_TOF_SEC"));
			assertEquals("4.0E-5", h.get("USS_ALG_GAS_POS_RNG_ABS_TOF_SEC"));
			assertEquals(26, h.size());

			// The two-line template replaces the stock one and each <tag_NAME> is filled in. The
			// header then holds only these two defines, and gas-mode F1 is written as 170000
			// inside its parentheses.
			Files.write(template.toPath(), "#define USS_ALG_MODE <tag_USS_ALG_MODE>\n#define F1 (<tag_USS_F1_FREQ>)\n".getBytes());
			Application.setHeaderFilePath(template.getPath());
			h = header();
			assertEquals("{USS_ALG_MODE=1, F1=(170000)}", h.toString());
		} finally {
			// The header path is cleared so later header calls use the stock template again.
			Application.setHeaderFilePath(null);
			restore();
		}
	}

	/** -batch runs GENERATE_SOURCE_CODE create and update without a window and ends. */
	@Test
	public void batchModeCreatesAndUpdatesProjectsFromTheStartConfigurationAndEnds() throws Exception {
		// The child's user.home points under dir, so it finds home/USS_Workspace with an exit log
		// that sets water mode, F1 1000, F2 1100 and 33 pulses. log[0] holds the tags and log[1]
		// holds the value at the same index.
		File dir = Files.createTempDirectory("uss-batch").toFile();
		File workspace = new File(dir, "home/USS_Workspace");
		workspace.mkdirs();
		@SuppressWarnings("unchecked")
		java.util.ArrayList<String>[] log = new java.util.ArrayList[] { new java.util.ArrayList<>(), new java.util.ArrayList<>() };
		log[0].addAll(Arrays.asList("target", "transmitFrequency", "numberOfPulses"));
		log[1].addAll(Arrays.asList("water", "1000.0 1100.0", "33.0"));
		ConfigManager.saveConfig(new File(workspace, "USSGUIExitLog.xml"), log);
		File source = new File(dir, "src");
		source.mkdirs();
		Files.write(new File(source, "main.c").toPath(), "int main(void);\n".getBytes());
		File created = new File(dir, "created");
		File updated = new File(dir, "updated");
		updated.mkdirs();
		Files.write(new File(updated, "USS_userConfig.h").toPath(), "old\n".getBytes());
		Files.write(new File(updated, "keep.c").toPath(), "mine\n".getBytes());
		File batch = new File(dir, "batch.xml");
		// The first command creates a project from the source folder. The second updates an
		// existing project that already has an old header and a file of its own.
		Files.write(batch.toPath(), ("<batch>\n<cmd id=\"GENERATE_SOURCE_CODE\"><mode>create</mode><location>" + created
				+ "</location></cmd>\n<cmd id=\"GENERATE_SOURCE_CODE\"><mode>update</mode><location>" + updated
				+ "</location></cmd>\n</batch>\n").getBytes());

		batch(dir, "-batch", batch.getPath(), "-source_dir", source.getPath());

		// The created project gets a copy of the source file.
		assertEquals("int main(void);\n", read(new File(created, "main.c")));
		for (File project : new File[] { created, updated }) {
			// Both projects get a header built from the exit log, with F1 written as 1000000 and
			// 33 pulses.
			String h = read(new File(project, "USS_userConfig.h"));
			assertTrue(h, h.matches("(?s).*#define USS_F1_FREQ +1000000\n.*#define USS_NUM_OF_EXCITATION_PULSES +33\n.*"));
		}
		// The update rewrites only the header: keep.c is untouched and main.c is not added.
		assertEquals("mine\n", read(new File(updated, "keep.c")));
		assertFalse(new File(updated, "main.c").exists());

		// A device configuration that fails after its last good entry is reported without a window, and the run ends
		File setup = new File(dir, "cmd_setup.xml");
		String xml = new String(ConfigurationJobsTest.class.getResourceAsStream("/DeviceConfig/cmd_setup.xml").readAllBytes());
		// One cmd entry with id A0 and only waterMin is appended before the closing tag, so
		// loading fails after the last good entry. The run must still exit with 0 and print the
		// error.
		Files.write(setup.toPath(), xml.replace("</cmdSetup>", "<cmd><id>A0</id><waterMin>1.5</waterMin></cmd></cmdSetup>").getBytes());
		Files.write(batch.toPath(), "<batch/>".getBytes());
		String out = batch(dir, "-batch", batch.getPath(), "-deviceconfigpath", setup.getPath());
		assertTrue(out, out.contains("XML Parsing Error: Unable to load device configuration xml"));
		// Paths are deleted in reverse sorted order so each file goes before its folder.
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
			files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}

	/** Runs the program with the arguments in its own process, which must end, and gives what it printed. */
	private static String batch(File dir, String... args) throws Exception {
		// The child uses the same JVM and class path, exports sun.print to unnamed modules, and
		// moves user.home under dir.
		java.util.List<String> command = new java.util.ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "--add-exports", "java.desktop/sun.print=ALL-UNNAMED",
				"-Duser.home=" + new File(dir, "home"), Application.class.getName()));
		command.addAll(Arrays.asList(args));
		// Standard error is merged into out.txt. That file serves as the message for a non-zero
		// exit and as the return value.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		// A run still going after 60 seconds is killed so the test cannot hang.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("batch mode did not end");
		}
		assertEquals(read(new File(dir, "out.txt")), 0, p.exitValue());
		return read(new File(dir, "out.txt"));
	}

	private static Component comp(int id) {
		return Application.appinstance().getConfigPanel().getCompForCmdId(id);
	}

	private static JSpinner spinner(int id) {
		return (JSpinner) comp(id);
	}

	/** The value of each parameter, as sendUpdate reads it */
	private static Map<Integer, Float> values() throws Exception {
		// The components are Swing state, so they are read on the event thread.
		return edt(() -> {
			Map<Integer, Float> map = new LinkedHashMap<>();
			for (int id : IDS) {
				map.put(id, Application.appinstance().getConfigPanel().getSourceData(comp(id)));
			}
			return map;
		});
	}

	/** Moves every parameter off its default. */
	private static void scramble() throws Exception {
		edt(() -> {
			for (int id : IDS) {
				// Every spinner except gain goes up by 7. Gain 132 is set through its model below,
				// and F2 is then set from F1's new value plus 77.
				if (comp(id) instanceof JSpinner && id != 132) {
					spinner(id).setValue((Float) spinner(id).getValue() + 7f);
				}
			}
			spinner(2482).setValue((Float) spinner(155).getValue() + 77f);
			((GainControlSpinnerModel) spinner(132).getModel()).setFloatValue(27.5f);
			((JTextField) comp(133)).setText("4321.25");
			((JComboBox<?>) comp(137)).setSelectedItem(160);
			((JComboBox<?>) comp(156)).setSelectedIndex(1);
		});
	}

	/** Every parameter but the over-sampling rate, which Reset Values leaves, holds its default. */
	private static void assertDefaults(boolean water) throws Exception {
		Map<Integer, Float> expected = new LinkedHashMap<>();
		Map<Integer, Float> actual = values();
		// Expected values come from cmdMap's definitions for the chosen mode. Definition 2481 is
		// compared against component 155, and 137 is left out.
		for (CommandDefinition c : Application.cmdMap.cmdDefinitions) {
			int id = c.cmdID == 2481 ? 155 : c.cmdID;
			if (id != 137) {
				expected.put(id, water ? c.waterDefault : c.gasDefault);
			}
		}
		// Ids without a definition are dropped from the actual values. The sorted maps then list
		// both sides in id order on failure.
		actual.keySet().retainAll(expected.keySet());
		assertEquals(new TreeMap<>(expected), new TreeMap<>(actual));
		// Combo 156 must also be back at index 0.
		assertEquals(0f, values().get(156), 0f);
	}

	/** Water mode with its defaults, the first over-sampling rate and ℓ/h. */
	private static void restore() throws Exception {
		Application app = Application.appinstance();
		edt(() -> {
			// Water mode is set before Reset Values so the water defaults are applied. 137 is then
			// put on its first item by hand, since Reset Values leaves it.
			app.setShowWaterMode(true);
			button(app.getConfigPanel(), "Reset Values").doClick();
			((JComboBox<?>) comp(137)).setSelectedIndex(0);
			((JToggleButton) comp(149)).doClick();
		});
	}

	private static String requestUpdate(Application app) throws Exception {
		edt(() -> button(app.getConfigPanel(), "Request Update").doClick());
		// answer waits for the OK dialog that Request Update shows and returns its message.
		return answer("OK");
	}

	private static byte[] floatBytes(float value) {
		// The float's four bytes in the little-endian order the board holds.
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
	}

	private static void assertHeld(int id, int... bytes) throws Exception {
		byte[] expected = new byte[4];
		for (int i = 0; i < 4; i++) {
			expected[i] = (byte) bytes[i];
		}
		// The board may receive the packet after sendUpdate returns, so its payload is polled
		// every 20 ms for up to 3 seconds before the final assertion.
		long end = System.currentTimeMillis() + 3000;
		while (!Arrays.equals(expected, StandInBoard.heldPayload(id)) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertArrayEquals("id " + id, expected, StandInBoard.heldPayload(id));
	}

	/** Generate Header into a new file: each #define's name and value. */
	private static Map<String, String> header() throws Exception {
		// A new name per call keeps the wait for the file from being satisfied by an earlier
		// header.
		File file = new File(Application.appinstance().getWorkspace(), "USS_userConfig-" + System.nanoTime() + ".h");
		chooseFile(() -> button(Application.appinstance().getConfigPanel(), "Generate Header").doClick(), file);
		waitFor(() -> file.exists(), 5000);
		settle();
		String text = read(file);
		// Any <tag_ placeholder left in the text, or the text Unknown output, fails the test.
		assertFalse(text, text.contains("Unknown output") || text.contains("<tag_"));
		Map<String, String> defines = new LinkedHashMap<>();
		for (String line : text.split("\n")) {
			// The line is split into at most three words so a value may hold spaces, such as F1
			// (170000). A #define without a value is not listed.
			String[] words = line.trim().split(" +", 3);
			if (words[0].equals("#define") && words.length == 3) {
				defines.put(words[1], words[2]);
			}
		}
		return defines;
	}
}
