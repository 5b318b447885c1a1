/*
 * notifyChanged sets the changed flag first, since notifyObservers otherwise dispatches nothing.
 */
package com.bralazo.observer;

import java.util.Observable;

public class UpdateObservable extends Observable {
	public void notifyChanged() {
		this.setChanged();
		this.notifyObservers();
	}
}
