package com.ti.msp430.Gui;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Panel refreshes queued from any thread and run on the Swing event thread.
 */
public class GuiUpdateQueue {
	private static final LinkedBlockingQueue<GuiUpdateEvent> queue = new LinkedBlockingQueue<GuiUpdateEvent>();

	/** How long processAll waits for a refresh when none is queued. */
	private static final long WAIT_MS = 10;

	public static void put(GuiUpdateEvent evt) {
		queue.add(evt);
	}

	/**
	 * Hands every queued refresh to the Swing event thread. When none is queued it waits up to
	 * WAIT_MS for one, so a loop that calls it does not spin a core.
	 */
	public static void processAll() {
		GuiUpdateEvent evt;
		try {
			evt = queue.poll(WAIT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return;
		}
		while (evt != null) {
			SwingUtilities.invokeLater(evt.panel);
			evt = queue.poll();
		}
	}
}
