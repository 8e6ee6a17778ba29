package com.ti.msp430.USS.CodeGen;

import java.io.File;

/**
 * Makes the exporter that writes a project's source.
 */
public class ProjectExporterFactory {

	/**
	 * @return the exporter, or null when there is no project or the destination is a file
	 */
	public static ProjectExporter buildProjectExporter(File dest, String projectName) {
		if (projectName == null || projectName.isEmpty() || dest.isFile()) {
			return null;
		}
		return new ProjectExporter(dest, projectName);
	}
}
