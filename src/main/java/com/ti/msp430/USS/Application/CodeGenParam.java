/*
 * Turns one template tag name into the text placed in the generated header. getOutputForParam
 * picks a getter by tag name. Most getters read configuration values through getValueForID, scale
 * or round them and return the result as a string. The water-mode flag affects only getAlgMode,
 * and the pattern type affects only the F2 and trill pulse counts. All other values come from the
 * panel at the moment the getter runs.
 */
package com.ti.msp430.USS.Application;

import java.awt.Component;
import java.math.BigDecimal;

import javax.swing.JSpinner;

public class CodeGenParam {
	String paramName;
	boolean isWaterMode;
	/**
	 * Read as 0 for single F1, 1 for single F2 and 2 for trill; any other value makes the pulse
	 * getters return -1.
	 */
	int patternType;

	public CodeGenParam(String param, boolean isWaterMode, int patternType) {
		this.paramName = param;
		this.isWaterMode = isWaterMode;
		this.patternType = patternType;

	}

	public String getOutputForParam() {
		String output = "Unknown output";

		// An unmatched tag is logged and yields the text "Unknown output" in the header.
		// USS_NUM_OF_EXCITATION_PULSES and its _F1 form give the same count.
		switch (paramName) {
		case "USS_TRANSDUCER_FREQ":
			output = getTransducerFreq();
			break;
		case "USS_F1_FREQ":
			output = getF1Freq();
			break;
		case "USS_F2_FREQ":
			output = getF2Freq();
			break;
		case "USS_VOLUME_SCALE_FACTOR":
			output = getVolumeScaleFactor();
			break;
		case "USS_NUM_OF_EXCITATION_PULSES":
			output = getNumExcitationPulsesF1();
			break;
		case "USS_NUM_OF_EXCITATION_PULSES_F1":
			output = getNumExcitationPulsesF1();
			break;
		case "USS_NUM_OF_EXCITATION_PULSES_F2":
			output = getNumExcitationPulsesF2();
			break;
		case "USS_NUM_OF_TRILL_PULSES":
			output = getNumTrillPulses();
			break;
		case "USS_START_CAPTURE_SEC":
			output = getStartCaptureSec();
			break;
		case "USS_TURN_ON_ADC_COUNT_SEC":
			output = getTurnOnADCCount();
			break;
		case "USS_PGA_IN_BIAS_COUNT_SEC":
			output = getPGAInBiasCount();
			break;
		case "USS_ADC_SAMP_COUNT_SEC":
			output = getUSSSampCount();
			break;
		case "USS_RESTART_CAP_COUNT_SEC":
			output = getRestartCapCount();
			break;
		case "USS_HSPLL_FREQ_IN_MHZ":
			output = getHSPLLFreq();
			break;
		case "USS_PLL_XTAL_IN_KHZ":
			output = getPLLXtal();
			break;
		case "USS_HSPLL_USSXTAL_SETTLING_USEC":
			output = getPGAInBiasCount();
			break;
		case "USS_OVER_SAMPLE_RATE":
			output = getADCOSR();
			break;
		case "USS_USER_CONFIG_NUMBER_OF_SAMPLES_PER_CAPTURE":
			output = getNumSamplesPerCapture();
			break;
		case "USS_GAIN_RANGE":
			output = getGainRange();
			break;
		case "USS_PULSE_MODE":
			output = getPulseMode();
			break;
		case "USS_ALG_OPTION":
			output = getAlgOption();
			break;
		case "USS_ALG_MODE":
			output = getAlgMode();
			break;
		case "USS_ALG_ADC_ADDITIONAL_CAP_DLY":
			output = getADCAdditionalDelay();
			break;
		case "USS_ALG_DCOFFSET":
			output = getAlgDCOffset();
			break;
		case "USS_ALG_GAS_NEG_RNG_ABS_TOF_SEC":
			output = getAlgGasNegRng();
			break;
		case "USS_ALG_GAS_POS_RNG_ABS_TOF_SEC":
			output = getAlgGasPosRng();
			break;
		default:
			System.out.println("Unable to match output for " + paramName);
		}
		return output;
	}

	public String getTransducerFreq() {
		// Averages IDs 155 and 2482 after scaling each by 1000: 170 and 180 give (170000 + 180000)
		// / 2 = 175000.
		float up_freq = 1000.00f * (Float) getValueForID(155);
		float down_freq = 1000.00f * (Float) getValueForID(2482);
		float diff = (up_freq + down_freq) / 2;
		return "" + Integer.parseInt("" + Math.round(diff));
	}

	public String getF1Freq() {
		float freq = (Float) getValueForID(155);
		return "" + Integer.parseInt("" + Math.round(freq * 1000));
	}

	public String getF2Freq() {
		float freq = (Float) getValueForID(2482);
		return "" + Integer.parseInt("" + Math.round(freq * 1000));
	}

	public String getVolumeScaleFactor() {
		float volume = (Float) getValueForID(133);
		// A BigDecimal built from a float prints the float's exact binary value, so 0.1 appears as
		// 0.100000001490116119384765625 rather than 0.1.
		return "" + new BigDecimal(volume).toPlainString();
	}

	public String getNumExcitationPulsesF1() {
		float num = (Float) getValueForID(129);
		int pulses = Integer.parseInt("" + Math.round(num));
		return "" + pulses;
	}

	public String getNumExcitationPulsesF2() {
		float num = (Float) getValueForID(129);
		int pulses = Integer.parseInt("" + Math.round(num));
		int result;
		// F2 gets the full count only for single F2; single F1 and trill give 0.
		if (this.patternType == 0) { /* Single F1 */
			result = 0;
		} else if (this.patternType == 1) { /* Single F2 */
			result = pulses;
		} else if (this.patternType == 2) { /* Trill */
			result = 0;
		} else {
			result = -1;

		}
		return "" + result;
	}

	public String getNumTrillPulses() {
		float num = (Float) getValueForID(129);
		int pulses = Integer.parseInt("" + Math.round(num));
		int result;
		if (this.patternType == 0) { /* Single F1 */
			result = 0;
		} else if (this.patternType == 1) { /* Single F2 */
			result = 0;
		} else if (this.patternType == 2) { /* Trill */
			// Integer division halves the count rounding down, so 7 pulses give 3 trill pulses.
			result = pulses / 2;
		} else {
			result = -1;

		}
		return "" + result;
	}

	public String getStartCaptureSec() {
		float start = (Float) getValueForID(143);
		// Float-to-string conversion switches to scientific notation below 0.001, so a value of
		// 500 is written as 5.0E-7.
		start /= (float) Math.pow(10, 9);
		return "" + start;
	}

	public String getTurnOnADCCount() {
		float ADCCount = (Float) getValueForID(144);
		ADCCount /= (float) Math.pow(10, 9);
		return "" + ADCCount;
	}

	public String getPGAInBiasCount() {
		float PGAInBiasCount = (Float) getValueForID(158);
		PGAInBiasCount /= (float) Math.pow(10, 9);
		return "" + PGAInBiasCount;
	}

	public String getUSSSampCount() {
		// Parses the start time back from its text, then adds ID 128 divided by 10^6: with 500 and
		// 40 the sum is 5.0E-7 + 4.0E-5, about 4.05E-5.
		final float start_capture = Float.parseFloat(getStartCaptureSec());
		float up_time = (Float) getValueForID(128);
		up_time /= (float) Math.pow(10, 6);
		return "" + (start_capture + up_time);
	}

	public String getRestartCapCount() {
		float restartCount = (Float) getValueForID(131);
		restartCount /= (float) Math.pow(10, 3);
		return "" + restartCount;
	}

	public String getHSPLLFreq() {
		float pllFreq = ((Float) getValueForID(136))
				* ((Float) getValueForID(137));
		// The product of IDs 136 and 137 is divided by 1000 and rounded: 8000 and 10 give 80.
		pllFreq = pllFreq / ((float) Math.pow(10, 3));
		int roundedFreq = Integer.parseInt("" + Math.round(pllFreq));
		return "" + roundedFreq;
	}

	public String getPLLXtal() {
		float pllXtal = (Float) getValueForID(134);
		return "" + Integer.parseInt("" + Math.round(pllXtal));
	}

	public String getADCOSR() {
		float ADCOSR = (Float) getValueForID(137);
		return "USS_Capture_Over_Sample_Rate_" + Integer.parseInt("" + Math.round(ADCOSR));
	}

	public String getNumSamplesPerCapture() {
		float pllFreq = ((Float) getValueForID(136));
		float captureDuration = ((Float) getValueForID(140));
		// ID 136 divided by 1000, times ID 140, rounded: 8000 and 50 give 400.
		float ussSampleCount = (pllFreq / 1000.0f) * captureDuration;
		return "" + Integer.parseInt("" + Math.round(ussSampleCount));
	}

	public String getGainRange() {
		// Read straight from the spinner for ID 132, whose model value must be text containing
		// "db".
		final JSpinner spinner = (JSpinner) Application.appinstance().getConfigPanel().getCompForCmdId(132);
		String gain = (String) spinner.getModel().getValue();
		gain = gain.substring(0, gain.indexOf("db")).trim().replace('.', '_').replace("-", "minus_"); /* -1.2 → minus_1_2 */
		return "USS_Capture_Gain_Range_" + gain;
	}

	public String getPulseMode() {
		// 0x009c is ID 156, the same value CodeGenManager reads to get the capture type.
		float pulseMode = (Float) getValueForID(0x009c);
		return "" + Integer.parseInt("" + Math.round(pulseMode));
	}

	public String getAlgOption() {
		float algOption = (Float) getValueForID(142);
		algOption = Integer.parseInt("" + Math.round(algOption));
		String output = "";
		// A value other than 0, 1, 2, 82 or 85 leaves the empty string in the header.
		switch ((int) algOption) {
		case 0:
			output = "USS_Algorithm_option_flow_highflow_disabled";
			break;
		case 1:
			output = "USS_Algorithm_option_flow_highflow_version1";
			break;
		case 2:
			output = "USS_Algorithm_option_flow_highflow_version2";
			break;
		case 82:
			output = "USS_Algorithm_option_gas_version2";
			break;
		case 85:
			output = "USS_Algorithm_option_gas_version5";
			break;
		}
		return output;
	}

	public String getAlgMode() {
		int mode = 0;

		if (isWaterMode) {
			mode = 0;
		} else {
			mode = 1;
		}

		return "" + mode;
	}

	public String getADCAdditionalDelay() {
		float additionalDelay = (Float) getValueForID(139);
		additionalDelay /= (float) Math.pow(10, 9);
		return "" + additionalDelay;
	}

	public String getAlgDCOffset() {
		float offset = (Float) getValueForID(138);
		offset /= (float) Math.pow(10, 12);
		return "" + offset;
	}

	public String getAlgGasNegRng() {
		float negativeRange = (Float) getValueForID(147);
		negativeRange /= (float) Math.pow(10, 6);
		return "" + negativeRange;
	}

	public String getAlgGasPosRng() {
		float positiveRange = (Float) getValueForID(148);
		positiveRange /= (float) Math.pow(10, 6);
		return "" + positiveRange;
	}

	/**
	 * Finds the config panel's component for the command ID and returns that component's source
	 * data. Callers cast the result to Float, so an ID whose data is another type throws
	 * ClassCastException.
	 */
	public static Object getValueForID(final int id) {

		final Component comp = Application.appinstance().getConfigPanel().getCompForCmdId(id);
		return Application.appinstance().getConfigPanel().getSourceData(comp);
	}

}
