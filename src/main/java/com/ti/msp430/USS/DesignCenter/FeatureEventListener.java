package com.ti.msp430.USS.DesignCenter;

/**
 * Told when the execution mode changes between water and gas.
 */
public interface FeatureEventListener {

	/**
	 * @param isWater true for water mode, false for gas mode
	 */
	public void featureUpdate(boolean isWater);
}
