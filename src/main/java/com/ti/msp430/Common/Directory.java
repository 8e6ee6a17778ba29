package com.ti.msp430.Common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Folder utilities.
 */
public class Directory {

	/**
	 * Copies the folder tree src into dst, creating dst and its sub-folders as needed; files
	 * already in dst are replaced.
	 */
	public static void copy(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			Files.createDirectories(dst.toPath());
			for (String name : src.list()) {
				copy(new File(src, name), new File(dst, name));
			}
		} else {
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
