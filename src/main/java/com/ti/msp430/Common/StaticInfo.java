package com.ti.msp430.Common;

/**
 * Program-wide settings read from the command line: the arguments main was given and the debug
 * level.
 */
public class StaticInfo {
	private static String[] args = new String[0];
	private static int debug = 0;

	public static void setArgs(String[] arguments) {
		args = arguments;
	}

	/**
	 * Gives the argument that follows the tag, or "" when the tag is absent or is the last
	 * argument. For "-batch run.xml", getTaggedValue("-batch") gives "run.xml".
	 */
	public static String getTaggedValue(String tag) {
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals(tag)) {
				return args[i + 1];
			}
		}
		return "";
	}

	/**
	 * From 1 up, every packet sent and received is echoed on stderr.
	 */
	public static int getDebug() {
		return debug;
	}

	public static void setDebug(int level) {
		debug = level;
	}
}
