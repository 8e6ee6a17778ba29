/*
 * Checks two rules the start depends on: StaticInfo's lookup of the value after a command-line
 * tag, and CommandSetup's parsing of a device configuration XML. The XML is placed with
 * Application.setDeviceConfigPath, and each test resets the path to null afterwards.
 */
package com.ti.msp430.USS.Application;

import static com.ti.msp430.USS.Application.AppFixture.*;
import static org.junit.Assert.*;

import com.ti.msp430.Common.StaticInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The rules the start rests on: the command-line tags and the parsing of cmd_setup.xml.
 */
public class StartupRulesTest {

	@Test
	public void taggedValueIsTheArgumentAfterTheTag() {
		// -debug is the last argument, so it has nothing after it, and -source_dir is absent; both
		// give the empty string.
		StaticInfo.setArgs(new String[] { "-batch", "run.xml", "-debug" });
		try {
			assertEquals("run.xml", StaticInfo.getTaggedValue("-batch"));
			assertEquals("a tag with nothing after it", "", StaticInfo.getTaggedValue("-debug"));
			assertEquals("", StaticInfo.getTaggedValue("-source_dir"));
		} finally {
			// The arguments are shared static state, so they are emptied for the tests that
			// follow.
			StaticInfo.setArgs(new String[0]);
		}
	}

	@Test
	public void aBadDeviceConfigurationKeepsWhatParsedAndIsReported() throws Exception {
		// The application is started so that the error dialog the parse raises can be answered.
		start();
		File xml = File.createTempFile("cmd_setup", ".xml");
		Files.write(xml.toPath(), ("<cmdSetup><cmd><id>81</id><waterMin>1</waterMin><waterDefault>2.5</waterDefault></cmd>"
				+ "<cmd><id>82</id><waterMin>1.5</waterMin></cmd></cmdSetup>").getBytes());
		Application.setDeviceConfigPath(xml.getPath());
		try {
			CommandSetup setup = new CommandSetup();
			assertEquals(1, setup.cmdDefinitions.size());
			// The id text 81 is read as hex: 0x81 = 129. The second entry, which has no
			// waterDefault, is not kept.
			assertEquals(129, setup.cmdDefinitions.get(0).cmdID);
			assertEquals(2.5f, setup.cmdDefinitions.get(0).waterDefault, 0);
			assertEquals("Unable to load device configuration xml", answer("OK"));

			// A missing file gives an empty list and raises another dialog.
			Application.setDeviceConfigPath(new File(xml.getParent(), "missing-" + xml.getName()).getPath());
			assertTrue(new CommandSetup().cmdDefinitions.isEmpty());
			answer("OK");
		} finally {
			Application.setDeviceConfigPath(null);
		}
	}

	@Test
	public void onlyAUsStandingAloneBecomesMicroseconds() throws Exception {
		File xml = File.createTempFile("cmd_setup", ".xml");
		Files.write(xml.toPath(), ("<cmdSetup><cmd><id>80</id><waterLabel>Gap (us)</waterLabel>"
				+ "<waterHoverText>Status of the bus, in 10us steps</waterHoverText></cmd></cmdSetup>").getBytes());
		Application.setDeviceConfigPath(xml.getPath());
		try {
			CommandDefinition c = new CommandSetup().cmdDefinitions.get(0);
			// "(us)" and "10us" become μs, while the "us" inside "bus" stays as it is.
			assertEquals("Gap (\u03bcs)", c.waterLabel);
			assertEquals("Status of the bus, in 10\u03bcs steps", c.waterHoverText);
		} finally {
			Application.setDeviceConfigPath(null);
		}
	}
}
