/*
 * Marks itself changed and notifies observers, then calls TipsManager.refreshTips with a fixed
 * key.
 */
package com.bralazo.observer;

import com.bralazo.cart.TipsManager;

import java.util.Observable;

public class CartObservable extends Observable {
	public void notifyChanged() {
		this.setChanged();
		this.notifyObservers();

		TipsManager.getInstance().refreshTips("my_message");
	}
}
