/*
 * Writes a C header by copying a template line by line and replacing each tagged line with a value
 * built from the current configuration panel. saveHeader gets the destination from showSaveDialog
 * and reads the capture type. It then hands both, with the water-mode flag, to parseTemplateFile,
 * which creates one CodeGenParam per tag. The static lastSavedLocation links successive dialogs,
 * so each one opens where the previous save went.
 */
package com.ti.msp430.USS.Application;

import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import javax.swing.JFileChooser;

public class CodeGenManager {
	/**
	 * Null until the first approved save, and shared by every call to showSaveDialog.
	 */
	public static File lastSavedLocation;

	public static void saveHeader() {
		final File outputFile = showSaveDialog();

		if (outputFile == null) {
			return;
		}

		final boolean water_mode = Application.appinstance().isWaterMode();
		String ussCaptureType = "" + CodeGenParam.getValueForID(156);
		// The value's text is cut at its first '.', so a stored 2.0 gives "2" and capture type 2.
		ussCaptureType = ussCaptureType.substring(0, ussCaptureType.indexOf("."));
		int capture_type = Integer.parseInt(ussCaptureType);

		CodeGenManager codeGenManager = new CodeGenManager();
		try {
			codeGenManager.parseTemplateFile(outputFile, water_mode, capture_type);
		} catch (IOException e) {
			Application.showMessage("Header Error", "Unable to write " + outputFile + ": " + e.getMessage());
		}
	}

	public static File showSaveDialog() {
		final USSFileChooser chooser = new USSFileChooser();

		chooser.setCurrentDirectory(new File(Application.getLogPath()));
		chooser.setDialogTitle("Choose Capture Location");
		chooser.setApproveButtonText("Set Location");
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		/* Start in the folder of the last save, if there was one */
		chooser.setSelectedFile(new File("capture.jpg"));
		// The directory and name set last are the ones shown. The dialog opens in the folder of
		// the previous save, or in the log path the first time, with USS_userConfig.h proposed as
		// the name.
		if (lastSavedLocation == null) {
			chooser.setCurrentDirectory(new File(Application.getLogPath()));
		} else {
			chooser.setCurrentDirectory(lastSavedLocation);
		}
		chooser.setSelectedFile(new File("USS_userConfig.h"));

		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		final Frame modalFrame = new Frame();
		// A throwaway Frame parents the dialog and is disposed whatever the user picks; cancelling
		// or closing returns null.
		final int returnValue = chooser.showSaveDialog(modalFrame);
		modalFrame.dispose();
		File output = null;
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			output = chooser.getSelectedFile();
			/* Remember the folder for the next save */
			lastSavedLocation = output.getParentFile();
			chooser.setVisible(false);
			modalFrame.setVisible(false);
		}
		return output;
	}

	/**
	 * The template and the output file are closed however the copy ends. A template or an output
	 * file that cannot be opened, or a failed write, ends it with an IOException.
	 */
	public void parseTemplateFile(final File outFile, final boolean is_water_mode, final int cap_type) throws IOException {

		InputStream stream = null;
		String fileBasePath = "USS_userConfig";
		String fileName = null;
		// The template follows the application's current mode, USS_userConfig_water.h or
		// USS_userConfig_gas.h, unless headerFilePath names a file to read instead.
		if (Application.appinstance().isWaterMode() == true) {
			fileName = fileBasePath + "_water" + ".h";
		} else {
			fileName = fileBasePath + "_gas" + ".h";
		}
		if (Application.headerFilePath == null) {
			stream = getClass().getResourceAsStream("/CodeGen_Template/" + fileName);
		} else {
			File xmlFile = new File(Application.headerFilePath);
			stream = new FileInputStream(xmlFile);
		}

		try (Scanner scanner = new Scanner(stream);
				BufferedWriter writer = new BufferedWriter(new FileWriter(outFile))) {

			String newString = null;
			while (scanner.hasNextLine()) {

				String line = scanner.nextLine();

				if (line.contains("<tag_")) {
					final boolean hasMacro = (line.contains("(") && line.contains(")"));

					// Trace: "#define USS_F1_FREQ (<tag_USS_F1_FREQ>)" keeps "#define USS_F1_FREQ
					// (", looks up USS_F1_FREQ, and because the line holds both brackets, appends
					// ")". Anything after the first '>' is dropped.
					final String tagString = line.substring(line.indexOf("<tag_") + "<tag_".length(), line.indexOf(">"));
					final String readString = line.substring(0, line.indexOf("<tag_"));
					CodeGenParam param = new CodeGenParam(tagString, is_water_mode, cap_type);
					newString = readString + param.getOutputForParam();
					/* Add closing bracket if this was a macro */
					if (hasMacro) {
						newString = newString + ")";
					}
				} else {
					// Lines without a tag are copied unchanged, and every output line ends with
					// the platform line separator.
					newString = line;
				}
				writer.write(newString);
				writer.newLine();

			}
		}
	}
}
