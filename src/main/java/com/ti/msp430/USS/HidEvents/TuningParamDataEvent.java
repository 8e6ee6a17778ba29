package com.ti.msp430.USS.HidEvents;

/**
 * Tuning parameter data event. Contains the data array.
 */
public class TuningParamDataEvent  {
	/**
	 * Command id.
	 */
	public int cmd = 0xffff;
	public int readWrite = 0xff;
	public int sensorId = 0xff;
	public int[] data = null;

	public String stringValue = null;

	public TuningParamDataEvent(){
	}

	public TuningParamDataEvent(int[] respBuf){
		// cmd is 16 bits, low byte first: 0x34 then 0x12 give 0x1234. The buffer needs at least
		// five entries, and data copies all of it, header included.
		cmd = (respBuf[2]<<8) + respBuf[1];
		readWrite = respBuf[3];
		sensorId = respBuf[4];
		data = new int[respBuf.length];
		System.arraycopy(respBuf, 0, data, 0, respBuf.length);
	}

	/**
	 * Return the low byte of each data entry as a byte array.
	 */
	public byte[] toByteArray(){
		byte[] returnVal = new byte[data.length];
		for (int ii=0; ii<data.length; ii++){
			returnVal[ii] = (byte)(data[ii] & 0xFF);
		}

		return returnVal;
	}
}
