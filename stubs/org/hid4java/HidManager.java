package org.hid4java;

/**
 * Stand-in for hid4java's HidManager (built with -Dstandin in place of the hid4java library):
 * hands out the one HidServices behind which the stand-in flow-meter evaluation board is attached.
 */
public class HidManager {

	private static final HidServices SERVICES = new HidServices();

	/** @return the one shared HidServices */
	public static HidServices getHidServices() {
		return SERVICES;
	}
}
