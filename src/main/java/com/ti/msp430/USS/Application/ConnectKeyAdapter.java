package com.ti.msp430.USS.Application;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Connect and disconnect keys of the configuration panel: F1 connects, F2 disconnects.
 */
public class ConnectKeyAdapter extends KeyAdapter {

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_F1) {
			Application.appinstance().HidConnect();
		} else if (e.getKeyCode() == KeyEvent.VK_F2) {
			Application.appinstance().HidDisconnect();
		}
	}
}
