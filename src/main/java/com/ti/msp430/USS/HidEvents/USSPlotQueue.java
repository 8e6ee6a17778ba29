package com.ti.msp430.USS.HidEvents;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Static queue of USSPlotEvents waiting for delivery to the USSPlotEventListeners.
 */
public class USSPlotQueue {

	public static final LinkedBlockingQueue<USSPlotEvent> lbqQueue = new LinkedBlockingQueue<USSPlotEvent>();

	private static final EventDispatcher<USSPlotEvent, USSPlotEventListener> dispatcher = new EventDispatcher<USSPlotEvent, USSPlotEventListener>(lbqQueue,
			USSPlotEventListener::USSPlotEvent, USSPlotEventListener::USSPlotEventUpdate);

	public static void put(USSPlotEvent evt) {
		lbqQueue.add(evt);
	}

	public static boolean isEmpty() {
		return lbqQueue.isEmpty();
	}

	/**
	 * Removes every queued event.
	 */
	public static void clear() {
		lbqQueue.clear();
	}

	/**
	 * A listener already registered is not added again.
	 */
	public static void addListener(USSPlotEventListener listener) {
		dispatcher.addListener(listener);
	}

	/**
	 * Delivers up to numEvents queued events to every listener; gives whether any was delivered.
	 */
	public static boolean notifyListeners(int numEvents) {
		return dispatcher.notifyListeners(numEvents);
	}

	public static void notifyListenersDataUpdate() {
		dispatcher.notifyListenersDataUpdate();
	}
}
