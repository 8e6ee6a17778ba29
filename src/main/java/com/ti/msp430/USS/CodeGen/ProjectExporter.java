package com.ti.msp430.USS.CodeGen;

import com.ti.msp430.Common.Directory;
import com.ti.msp430.USS.Application.Application;
import com.ti.msp430.USS.Application.CodeGenManager;
import com.ti.msp430.USS.Application.CodeGenParam;

import java.io.File;
import java.io.IOException;

/**
 * Writes a project's source into a folder: the application's source folder (-source_dir), when
 * there is one, and USS_userConfig.h generated from the configuration on the Configuration tab.
 */
public class ProjectExporter {
	private final File dest;
	private final String projectName;

	ProjectExporter(File dest, String projectName) {
		this.dest = dest;
		this.projectName = projectName;
	}

	/**
	 * Creates the folder, copies the source folder into it and writes USS_userConfig.h.
	 */
	public void export() throws IOException {
		dest.mkdirs();
		File source = new File(Application.appinstance().getSourceDir());
		if (source.isDirectory()) {
			Directory.copy(source, dest);
		}
		updateUserConfig();
	}

	/**
	 * Rewrites only USS_userConfig.h.
	 */
	public void updateUserConfig() throws IOException {
		String captureType = "" + CodeGenParam.getValueForID(156);
		new CodeGenManager().parseTemplateFile(new File(dest, "USS_userConfig.h"),
				Application.appinstance().isWaterMode(), Integer.parseInt(captureType.substring(0, captureType.indexOf("."))));
		System.out.println("Wrote the source of " + projectName + " to " + dest);
	}
}
