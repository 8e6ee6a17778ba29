package com.ti.msp430.Gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * A text field that holds a whole number; typed keys other than digits are dropped.
 */
public class IntegerField extends JTextField {
	private static final long serialVersionUID = 1L;

	public IntegerField(int value, int columns) {
		super(Integer.toString(value), columns);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				if (!Character.isDigit(e.getKeyChar())) {
					e.consume();
				}
			}
		});
	}

	/**
	 * An empty field gives 0.
	 */
	public int getValue() {
		String text = getText().trim();
		return text.isEmpty() ? 0 : Integer.parseInt(text);
	}

	public void setValue(int value) {
		setText(Integer.toString(value));
	}
}
