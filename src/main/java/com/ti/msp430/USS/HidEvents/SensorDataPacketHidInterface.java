package com.ti.msp430.USS.HidEvents;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.USS.Application.Application;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * USSHidInterface specific for SensorDataPacket. Received packets are
 * checksummed, decoded and put into the matching event queues.
 * 
 */
public class SensorDataPacketHidInterface extends USSHidInterface {
	/**
	 * Class constructor, set the interfaceNumber and the PID for this type of
	 * packet
	 */
	public SensorDataPacketHidInterface() {
		DEFAULT_INTERFACE = 0;
		setPid(DEFAULT_PID);
	}

	/*** Open connection, and start receiving packets from the HID parent */
	@Override
	public boolean connect() {
		// The receive thread starts only if the connection opened.
		if (!openConnection())
			return false;
		return startThread();
	}

	/** Disconnect from HID device and free OS and Java resources */
	@Override
	public boolean disconnect() {
		return super.disconnect();
	}

	/***
	 * notify listeners when transmission unable to read; pass-through for
	 * majority of parent's capabilities
	 **/
	@Override
	public void fireUnableToReadEvent() {
		// Besides the parent's notification, the application is marked disconnected and every
		// panel refreshed.
		super.fireUnableToReadEvent();
		Application.appinstance().setHidConnectionStatus(false);
		Application.appinstance().updateAllPanels();
	}

	/**
	 * Once an entire SensorDataPacket packet has been received, the cmdBuf can
	 * be examined and the decoded event queued.
	 */
	private void processReceivedCmd() {
		// Copies the cmdIndex bytes filled by fireByteReceivedEvent, i.e. the packet without its
		// two checksum bytes. Byte 1 is the command type.
		int tmpBuf[] = new int[cmdIndex];
		System.arraycopy(cmdBuf, 0, tmpBuf, 0, cmdIndex);
		cmdType = tmpBuf[1];

		Thread currentThread = Thread.currentThread();
		// Raises the priority of the delivering thread; the change stays in effect after this
		// method returns.
		currentThread.setPriority(Thread.MAX_PRIORITY - 1);

		if (StaticInfo.getDebug() >= 1) {
			String receive = "RX --> ";
			for (int ii = 0; ii < tmpBuf.length; ii++) {
				receive += String.format(" 0x%02X", tmpBuf[ii]);
			}
			// Error packets are not echoed
			if (!isErrorCommand(cmdType)) {
				System.err.println(receive);
			}
		}
		// Dispatch by command type
		if (isConfigCommand(cmdType)) {
			processConfigCommand(tmpBuf);
		} else if (isADCPlotCommand(cmdType)) {
			processADCCommand(tmpBuf);
		} else if (isADCStartStopCommand(cmdType)) {
			processADCStartStopCommand(tmpBuf);
		} else if (isErrorCommand(cmdType)) {
			processErrorPackage(tmpBuf);
		} else if (cmdType == 0x99) {
			updateDevice(tmpBuf);
		} else if (isPlotCommand(cmdType)) {
			processPlotCommand(tmpBuf);
		} else {
			System.err.println("No command found for "+cmdType);
		}
	}

	@Override
	public void fireByteReceivedEvent(byte[] byteArray) {
		// The parent notification always runs, even for packets rejected below.
		super.fireByteReceivedEvent(byteArray);
		int receivedPktSize;
		int sum;
		int chkSum;
		// Do not have enough bytes, return immediately
		if (byteArray == null || byteArray.length <= 3) {
			return;
		}
		if ((byteArray[0] & 0xff) != 4)
			return;
		receivedPktSize = byteArray.length;
		sum = 0;
		// The sum covers every byte except the last two, including the leading 4, and is not
		// truncated to 16 bits, so a sum above 65535 never matches. Example: bytes summing to 419
		// (0x01A3) need checksum bytes 0xA3, 0x01.
		for (cmdIndex = 0; cmdIndex < receivedPktSize - 2; cmdIndex++) {
			cmdBuf[cmdIndex] = (byteArray[cmdIndex] & 0xff);
			sum += cmdBuf[cmdIndex];
		}
		// The last two bytes hold the checksum, low byte first
		int chkSumUpper = (byteArray[cmdIndex + 1] & 0xff) << 8;
		int chkSumLower = (byteArray[cmdIndex] & 0xff);
		chkSum = chkSumUpper + chkSumLower;
		// On a mismatch the packet is only reported to stderr and no event is queued.
		if (sum == chkSum) {
			processReceivedCmd();
		} else {
			System.err.println("Checksum did not match calc: " + sum + " sent: " + chkSum);
		}
	}
	
	/**
	 * ************************************************************************
	 * HELPER FUNCTIONS
	 ** ********************************************************************
	 */

	/*
	 * Helper to process plot commands
	 */
	@Override
	protected void processPlotCommand(int[] tmpBuf) {
		// Layout: byte 1 id, byte 2 read/write, bytes 3 to 6 a 32-bit float, least significant
		// byte first.
		USSPlotEvent evt = new USSPlotEvent();
		evt.setSystemTime();
		evt.time = (System.currentTimeMillis() - Application.APP_START_TIME);

		// Extract the id
		evt.id = tmpBuf[1];
		evt.rw = tmpBuf[2];
		// Extract the data
		{
			int startIndex = 3;
			int dataLength = 4;
			String temp = "";
			// Each byte is padded to 8 bits and prepended, so byte 6 ends up most significant.
			// Example: 00 00 80 3F gives bits 0x3F800000, which is 1.0f.
			for (int jj = startIndex; jj < startIndex + dataLength; jj++) {
				byte b = (byte) tmpBuf[jj];
				String byteBits = String.format("%s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
				while (byteBits.length() != 8) {
					byteBits = "0" + byteBits;
				}
				temp = byteBits + temp;

			}
			// BigInteger reads the 32 bits as positive; intValue keeps the low 32 bits, so the
			// float sign bit is preserved.
			BigInteger bi = new BigInteger(temp, 2);
			evt.data = Float.intBitsToFloat(bi.intValue());
		}
		
		evt.logData();
		
		// Ids 0xB0 to 0xB3 inclusive go to the plot queue; every other id goes to the debug queue.
		if (evt.id >= 0xB0 && evt.id <= 0xB3) {
			USSPlotQueue.put(evt);
		}else {
			USSDebugQueue.put(evt);
		}

	}

	/*
	 * Helper to process ADC-related start and stop signals
	 */
	@Override
	protected void processADCStartStopCommand(int[] tmpBuf) {
		// Layout: byte 1 id, byte 3 start/stop flag, byte 4 packet size; byte 2 is not read.
		int id = tmpBuf[1];
		int startStop = tmpBuf[3];
		int packetSize = tmpBuf[4];
		long time = (System.currentTimeMillis() - Application.APP_START_TIME);
		USSADCQueue.put(new USSADCEvent(id, startStop, packetSize, time));
	}

	/*
	 * Helper to process plot commands, applies to ADC data
	 */
	@Override
	protected void processADCCommand(int[] tmpBuf) {
		// Layout: byte 1 id, byte 2 read/write, byte 3 packet index, byte 4 sample count, then
		// that many 16-bit samples from byte 5, low byte first. The buffer must hold 5 + 2 * count
		// entries; a count of 0 gives an empty array.
		int id = tmpBuf[1];
		int rw = tmpBuf[2];
		int packetIndex = tmpBuf[3];
		int dataLength = tmpBuf[4];
		int[] data = new int[dataLength];
		int count = 0;		
		
		while (count < dataLength) {

			// count advances by two per sample, so data[count/2] fills each slot once and the
			// outer loop ends after one pass.
			for (int jj = 5; jj < dataLength*2 + 5; jj+=2) { 

				int raw, actual;
				
				byte b1 = (byte) tmpBuf[jj];
				String lowBits = String.format("%s", Integer.toBinaryString(b1 & 0xFF)).replace(' ', '0');
				while (lowBits.length() != 8) {
					lowBits = "0" + lowBits;
				}

				byte b2 = (byte) tmpBuf[jj+1];
				String highBits = String.format("%s", Integer.toBinaryString(b2 & 0xFF)).replace(' ', '0');
				while (highBits.length() != 8) {
					highBits = "0" + highBits;
				}	
				
				String sampleBits = highBits+lowBits;
	
				
				raw = Integer.parseInt(sampleBits,2);
				
				// 16-bit two's complement: 0xFFFE gives -32768 + 0x7FFE = -2, while values below
				// 0x8000 stay positive.
				if (raw < 32768) {
					actual = raw;
				} else {
					actual = -32768 
							+ (raw&0x7fff);
				}
				
				data[count/2] = actual;
				count+=2;
			}
		}
				
		USSADCEvent evt = new USSADCEvent(id, rw, packetIndex, data,
				(System.currentTimeMillis() - Application.APP_START_TIME));
		
		// Freq sweep has started
		if (Application.appinstance().freqSweepOn()){
		    float freq = Application.appinstance().getFreqSweepPanel().getIntermediateFreq();
		    evt.setFrequency(freq);
		}
		
		USSADCQueue.put(evt);
	}

	/*
	 * Helper to process configuration commands
	 */
	@Override
	protected void processConfigCommand(int[] tmpBuf) {
		USSConfigEvent evt = new USSConfigEvent();

		evt.id = tmpBuf[1];
		evt.rw = tmpBuf[2];
		
		int startIndex = 3;
		int dataLength = 4;
		String temp = "";
		for (int jj = startIndex; jj < startIndex + dataLength; jj++) {
			byte b = (byte) tmpBuf[jj];
			String byteBits = String.format("%s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
			while (byteBits.length() != 8) {
				byteBits = "0" + byteBits;
			}
			temp = byteBits + temp;

		}
		BigInteger bi = new BigInteger(temp, 2);
		evt.data = Float.intBitsToFloat(bi.intValue());
		evt.time = (System.currentTimeMillis() - Application.APP_START_TIME);

		evt.logData();
		
		USSConfigQueue.put(evt);
	}

	/*
	 * Helper to process INVALID PARAMETERS returned from Application Side
	 */
	@Override
	public void processErrorPackage(int[] tmpBuf) {
		// Byte 3 holds the error code and byte 1 the command type.
		int errorCode = (tmpBuf[3] & 0xFF);

		// Make sure freqSweep or freqSweep_warning, or INVALID PARAM code
		if ((tmpBuf[1] != 0x9D) && (errorCode == 0))
			return;

		// Packets of type 0x9D are handled by the branches below and never reach the error queue.
		boolean fromFreqSweep = (tmpBuf[1] == 0x9D);
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd hh:mm a");
		Date date = new Date();

		final String timeHeader = sdf.format(date);
		if (Application.appinstance().freqSweepOn() && fromFreqSweep) {
			// code 1 means the sweep can't proceed with this configuration
			boolean cannotProceed = (errorCode == 1);
			Application.appinstance().notifyFreqSweepPanelProceed(!cannotProceed);
			// Can't proceed, show error message
			if (cannotProceed) {
				float freq = Application.appinstance().getFreqSweepPanel(). getIntermediateFreq();
				final String freqStr = String.format("%.2f",freq);
				String msg = "Failed to set F1 frequency " + freqStr	+ " kHz -- invalid parameter configuration.\n"
						+ "Try decreasing the number of steps or decreasing the initial F1 value in the Configuration tab.";
				Application.showMessage("Frequency Sweep Error", msg);
			}
			return;
		}
		// Freq sweep has stopped
		else if (!Application.appinstance().freqSweepOn() && fromFreqSweep
				&& Application.appinstance().getFreqSweepPanel().getBlockingMessages().availablePermits() == 0) {
			// Releases one permit, and only when none are available.
			Application.appinstance().getFreqSweepPanel().getBlockingMessages().release();
			return;
		} else if (fromFreqSweep) {
			// Any other 0x9D packet is shown as a dialog chosen by its error code.
			Application.showDialog(errorCode);
			return;
		}

		// Log it to file, and add the event to queue
		USSErrorEvent evt = new USSErrorEvent();

		evt.id = errorCode;
		// errorLookup and getErrorType are both keyed by the error code.
		evt.errorMessage = evt.errorLookup.get(errorCode);
		evt.affectedSet = evt.getErrorType(errorCode);
		evt.time = (System.currentTimeMillis() - Application.APP_START_TIME);
		evt.timeHeader = timeHeader;
		
		evt.logData();
		
		USSErrorQueue.put(evt);
	}

	/*
	 * Helper to update the device information, as well as all GUI panels
	 */
	@Override
	protected void updateDevice(int[] tmpBuf) {
		// Byte 3 is the application type, byte 4 the device code, byte 5 the hardware code. Codes
		// outside the cases below leave the name empty.
		Application.setHIDStartup(true);
		String device = "";
		String hardware = "";
		int applicationType = tmpBuf[3];
		Application.appinstance().setApplicationType(applicationType);   
        int deviceCode = tmpBuf[4];
        int hardwareCode = tmpBuf[5];

        String fr6047 = "MSP430FR6047";
        String fr5994 = "MSP430FR5994";
        String fr6043 = "MSP430FR6043";
        String evalBoard = "Evaluation Module";
        String LaunchPad = "LaunchPad";
        switch(deviceCode){
            case 0:
                device = fr6047;
                break;
            case 1:
                device = fr5994;
                break;
            case 2:
                device = fr6043;
                break;
        }
        switch (hardwareCode){
            case 0:
                hardware = evalBoard;
                break;
            case 1:
                hardware = LaunchPad;
                break;
        }

		Application.appinstance().setDevice(device);
		Application.appinstance().setHardware(hardware);
		
		Application.setStatus("HID connected to " + device + " on " + hardware);
		// Water mode is shown only for device code 0.
		Application.appinstance().setShowWaterMode(device.equals(fr6047));
		Application.appinstance().updateAllPanels();
	}

}
