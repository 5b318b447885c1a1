package com.bralazo.observer;

import android.util.SparseArray;

import java.util.Observable;

/**
 * Singleton class that registers all Observables used across the app
 */
public class ObservableRegistry {
	private static ObservableRegistry instance = null;

	/**
	 * Synchronized with a null check, so only one registry instance is ever created.
	 */
	private static synchronized ObservableRegistry createInstance() {
		if (instance == null) {
			instance = new ObservableRegistry();
		}

		return instance;
	}

	/**
	 * Static method to get instance of ObservableRegistry
	 */
	public static ObservableRegistry getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	/**
	 * hiding the constructor to prevent outside instantiation
	 */
	private ObservableRegistry() {

	}

	/**
	 * Holds one instance per Observable class, using the hash code of the class name as key and
	 * the instance as value.
	 */
	private final SparseArray<Observable> observers = new SparseArray<Observable>();

	/**
	 * Getter for Observables that are already registered, if there is no Observable of this class
	 * it is created, registered and returned.
	 * 
	 * @param clazz The Class that extends Observable which will be returned
	 * @return The registered Observable subclass, or null if it could not be created
	 */
	public synchronized <T extends Observable> T get(Class<T> clazz) {
		// The key is the hash of the class's full name, so each Observable class maps to one
		// shared instance.
		Observable wud = observers.get(clazz.getName().hashCode());
		if (wud == null) {
			// Failed creation returns null and stores nothing, so the next get tries again.
			wud = create(clazz);
		}
		return wud == null ? null : (T) wud;
	}

	/**
	 * Creation method shouldn't be called directly that's why it is private; to use register
	 * directly call <code>get(Class)</code>.
	 * 
	 * @param clazz The Class that extends Observable which should be registered in {@link #observers}
	 * @return The instance created
	 */
	private <T extends Observable> T create(Class<T> clazz) {
		T wud = null;
		try {
			// Needs an accessible no-argument constructor. Otherwise the exception is swallowed
			// and null is returned.
			wud = clazz.newInstance();
			if (wud != null) {
				observers.put(clazz.getName().hashCode(), wud);
			}
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
		return wud;
	}

	/**
	 * Removes the observers of all registered observables and clears the registry.
	 */
	public synchronized void clearAll() {
		if (observers == null) {
			return;
		}
		// Observers are detached first, so instances still held elsewhere stop notifying them.
		// After clear, get builds fresh instances.
		for (int i = 0, count = observers.size(); i < count; i++) {
			Observable obs = observers.valueAt(i);
			if (obs != null) {
				obs.deleteObservers();
			}
		}
		observers.clear();
	}
}
