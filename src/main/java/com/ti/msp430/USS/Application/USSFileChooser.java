package com.ti.msp430.USS.Application;

import javax.swing.JFileChooser;

/**
 * The file chooser of the application's load, save and capture dialogs.
 */
public class USSFileChooser extends JFileChooser {
	private static final long serialVersionUID = 1L;
}
