/*
 * Drives one 50 ms tick loop on the main looper and hands each tick to weakly held
 * CountdownListener objects. Ticks (what 1), additions (what 2) and removals (what 3) all run as
 * handler messages, so the map is changed only on the main thread and never while tick() is
 * iterating it. Registering alone produces no ticks: the loop runs only between start() and
 * stop().
 */
package com.bralazo.countdown;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a tick to the registered listeners every 50 ms on the main thread while started.
 * Listeners are held weakly and keyed by their hash code.
 */
public class CountdownManager {

    /**
     * Eagerly created single instance shared by every caller of getInstance().
     */
    private static CountdownManager instance = new CountdownManager();
    /**
     * Keyed by listener hashCode(): a second listener with an equal hash is not added, and entries
     * whose referent was collected stay until unregistered but are skipped by tick().
     */
    private Map<Integer, WeakReference<CountdownListener>> listeners = new HashMap<Integer, WeakReference<CountdownListener>>();
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    tick();
                    break;
                case 2:
                    addListenerFromMessage(msg);
                    break;
                case 3:
                    removeListenerFromMessage(msg);
                    break;
            }
        }
    };

    private boolean running;

    private CountdownManager() {
    }

    public static CountdownManager getInstance() {
        return instance;
    }

    /**
     * Removing any pending tick first keeps repeated start() calls from running two loops at once.
     */
    public void start() {
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
        running = true;
    }

    public void stop() {
        running = false;
        handler.removeMessages(1);
    }

    public void register(CountdownListener listener) {
        Message msg = handler.obtainMessage(2, listener);
        handler.sendMessage(msg);
    }

    public void unregister(CountdownListener listener) {
        Message msg = handler.obtainMessage(3, listener);
        handler.sendMessage(msg);
    }

    /**
     * The next tick is queued before listeners run, so a listener that calls stop() inside
     * onCountdown() cancels it; register or unregister calls made there only queue messages and
     * take effect after the loop.
     */
    private void tick() {
        if (running) {
            handler.sendEmptyMessageDelayed(1, 50);
        }
        Collection<WeakReference<CountdownListener>> c = listeners.values();
        for (WeakReference<CountdownListener> ref : c) {
            CountdownListener listener = ref.get();
            if (listener != null) {
                listener.onCountdown();
            }
        }
    }

    private void addListenerFromMessage(Message msg) {
        if (msg.obj instanceof CountdownListener) {
            CountdownListener listener = (CountdownListener) msg.obj;
            int key = listener.hashCode();
            if (!listeners.containsKey(key)) {
                listeners.put(key, new WeakReference<CountdownListener>(listener));
            }
        }
    }

    private void removeListenerFromMessage(Message msg) {
        if (msg.obj instanceof CountdownListener) {
            int key = (msg.obj).hashCode();
            listeners.remove(key);
        }
    }
}
