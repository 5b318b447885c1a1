/*
 * Observable carrying public progress and total counts; notifyChanged sets the changed flag, then
 * broadcasts.
 */
package com.bralazo.observer;

import java.util.Observable;

public class ProgressObservable extends Observable {

	public int progress;
	public int total;

	public void notifyChanged() {
		this.setChanged();
		this.notifyObservers();
	}

}
