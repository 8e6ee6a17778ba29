package com.ti.msp430.USS.Application;

/* This class is to identify each command's properties used in reading cmd_setup.xml */
class CommandDefinition {
	protected int cmdID;
	protected String waterLabel;
	protected String gasLabel;
	protected String waterHoverText;
	protected String gasHoverText;
	protected boolean waterEnabled;
	protected boolean gasEnabled;
	protected float gasMin;
	protected float gasMax;
	protected float gasDefault;
	protected float waterMin;
	protected float waterMax;
	protected float waterDefault;
	protected int spinnerInterval;
}
