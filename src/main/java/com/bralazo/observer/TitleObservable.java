/*
 * Observable holding a title that stays null until set; setTitle does not notify, so callers
 * invoke notifyChanged after it.
 */
package com.bralazo.observer;

import java.util.Observable;

public class TitleObservable extends Observable {

	private String title = null;

	public TitleObservable() {

	}

	public void notifyChanged() {
		this.setChanged();
		this.notifyObservers();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
