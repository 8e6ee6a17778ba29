package org.hid4java;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for hid4java's HidServices (built with -Dstandin in place of the hid4java library):
 * one flow-meter evaluation board is attached, seen as two HID interfaces, 0 (the data channel)
 * and 1 (the debug channel).
 */
public class HidServices {

	private static final int VENDOR_ID = 0x2047;
	private static final int PRODUCT_ID = 0x0965;

	private final List<HidDevice> devices = new ArrayList<>();

	HidServices() {
		devices.add(new HidDevice(VENDOR_ID, PRODUCT_ID, 0));
		devices.add(new HidDevice(VENDOR_ID, PRODUCT_ID, 1));
	}

	/** @return both interfaces of the attached board */
	public List<HidDevice> getAttachedHidDevices() {
		return new ArrayList<>(devices);
	}
}
