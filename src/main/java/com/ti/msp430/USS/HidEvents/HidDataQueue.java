package com.ti.msp430.USS.HidEvents;

/**
 * The raw packets every HID interface receives, as TuningParamDataEvents: the TuningParamDataQueue
 * under the name the application uses.
 */
public class HidDataQueue extends TuningParamDataQueue {
}
