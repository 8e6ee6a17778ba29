package com.ti.msp430.USS.HidEvents;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 *  Utility class to provide static functions to manage tuning parameter data events
 */
public class TuningParamDataQueue {

	/**
	 * The LinkedBlockingQueue used as thread safe queue to hold TuningParamDataEvents
	 */
	public static LinkedBlockingQueue lbqQueue = new LinkedBlockingQueue();

	/**
	*  List of registered listeners for this dispatcher.
	*/
	protected static final transient CopyOnWriteArrayList<TuningParamDataEventListener> tuningParamDataListeners =
			new CopyOnWriteArrayList<TuningParamDataEventListener>();


	/**
	*  Return the next event, waiting if necessary.
	*/
	public static TuningParamDataEvent get() throws InterruptedException {
		// Blocks until an event is available.
		return (TuningParamDataEvent)lbqQueue.take();
	}

	/**
	*  Return whether the queue is empty. 
	*/
	public static boolean isEmpty() {
		// Only a snapshot; another thread may add or take an event right after.
		if(lbqQueue.peek() == null) {
			return true;
		}

		return false;
	}
	/**
	*  Add an event to the queue. 
	*/
	public static void put(TuningParamDataEvent evt) {
		// The queue has no capacity bound, so adding never blocks or fails for lack of space.
		lbqQueue.add(evt);
	}

	/**
	 * Clear the queue. This function removes all objects in the queue, irrespective of type.
         */
	public static void clear() {
		lbqQueue.clear();
	}


	/**
	 *  Add a TuningParamDataEventListener. 
	 */
	public static void addListener(TuningParamDataEventListener listener) {
		java.util.List list = java.util.Collections.synchronizedList(tuningParamDataListeners);
		synchronized(list) {
			// A listener already present is not added again.
			if(!list.contains(listener)) {
				list.add(listener);
			}
		}
	}

	/**
	 * Remove  a TuningParamDataEventListener.
	 */
	public static void removeListener(TuningParamDataEventListener listener) {
		java.util.List list = java.util.Collections.synchronizedList(tuningParamDataListeners);
		synchronized(list) {
			// Removing an absent listener does nothing.
			if(list.contains(listener)) {
				list.remove(listener);
			}
		}
	}

	/**
	 * Notify the listeners of up to numEvents enqueued events.
	 * This method removes items from the queue.
	 * @return true if events were retrieved from the queue,
	 *	   false if not
	 */
	public static boolean notifyListeners(int numEvents) {
   		// Stops after numEvents events or when the queue empties; with numEvents of 0 or less
   		// nothing is taken and false is returned.
   		int taken = 0;
		boolean returnVal = false;
   		while(!isEmpty() && (taken < numEvents)) {
      			try {
				// Normally returns at once after the isEmpty check, but blocks if another consumer
				// took the last event in between.
				TuningParamDataEvent evt = get();
				taken++;
				returnVal = true;

		      		java.util.List list = java.util.Collections.synchronizedList(tuningParamDataListeners);
		      		synchronized(list) {
		         		// Each event goes to every listener on the caller's thread; the
		         		// copy-on-write list lets listeners add or remove themselves during the
		         		// loop without an exception.
		         		for (Iterator ii=list.iterator(); ii.hasNext();) {
		            			TuningParamDataEventListener l = (TuningParamDataEventListener)(ii.next());
		            			l.tuningParamDataEvent(evt);
                                        }
				}
      			} catch (InterruptedException ex) {
				// take clears the interrupt status, so after logging the loop goes on.
				Logger.getLogger(TuningParamDataQueue.class.getName()).log(Level.SEVERE, null, ex);
         		}
      		}//end while
		return returnVal;
   	}

	/**
	 * Notify all listeners of a Data update. 
	 * This method has no way of checking whether clients have processed available data.
	 */
	public static void notifyListenersDataUpdate() {

      		java.util.List list = java.util.Collections.synchronizedList(tuningParamDataListeners);
      		synchronized(list) {
         		for (Iterator ii=list.iterator(); ii.hasNext();) {
            			TuningParamDataEventListener l = (TuningParamDataEventListener)(ii.next());
            			// Called whether or not any events remain queued.
            			l.tuningParamDataUpdate();
			}
		}
   	}
}
