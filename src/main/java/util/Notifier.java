/*
 * Keeps one process-wide Observable; publish marks it changed and passes arg to every registered
 * observer.
 */
package util;

import java.util.Observable;

public class Notifier extends Observable {

	private static Notifier instance = new Notifier();

	public static Notifier getInstance() {
		return instance;
	}

	private Notifier(){}

	public void publish(Object arg) {
		// setChanged must come before notifyObservers, or Observable sends nothing. Holding the
		// lock stops another publish from clearing the flag in between. Observers run on the
		// publishing thread while this lock is held.
		synchronized(this){
			setChanged();
			notifyObservers(arg);
		}
	}
}
