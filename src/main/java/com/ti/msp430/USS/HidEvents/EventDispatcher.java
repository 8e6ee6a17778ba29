package com.ti.msp430.USS.HidEvents;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * A thread-safe queue of events and the listeners they are delivered to, as TuningParamDataQueue
 * does it; each named queue keeps one behind its static methods.
 */
class EventDispatcher<E, L> {
	private final LinkedBlockingQueue<E> queue;
	private final CopyOnWriteArrayList<L> listeners = new CopyOnWriteArrayList<L>();
	private final BiConsumer<L, E> deliver;
	private final Consumer<L> update;

	/**
	 * @param deliver hands one event to one listener
	 * @param update tells one listener that the queue has been updated
	 */
	EventDispatcher(LinkedBlockingQueue<E> queue, BiConsumer<L, E> deliver, Consumer<L> update) {
		this.queue = queue;
		this.deliver = deliver;
		this.update = update;
	}

	void addListener(L listener) {
		listeners.addIfAbsent(listener);
	}

	/**
	 * Delivers up to numEvents queued events, in order, to every listener on the caller's thread.
	 * @return whether any event was taken from the queue
	 */
	boolean notifyListeners(int numEvents) {
		int taken = 0;
		E evt;
		while (taken < numEvents && (evt = queue.poll()) != null) {
			taken++;
			for (L listener : listeners) {
				deliver.accept(listener, evt);
			}
		}
		return taken > 0;
	}

	void notifyListenersDataUpdate() {
		for (L listener : listeners) {
			update.accept(listener);
		}
	}
}
