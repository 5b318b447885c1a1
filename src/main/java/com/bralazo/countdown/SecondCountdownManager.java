/*
 * Same message-driven design as the 50 ms manager, but the loop reschedules itself every 1000 ms.
 * Ticks, additions and removals are all handled on the main looper one message at a time, so
 * listeners are called and the map is changed only there. Nothing ticks until start() is called.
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
 * Sends a tick to the registered listeners every second on the main thread while started.
 * Listeners are held weakly and keyed by their hash code.
 */
public class SecondCountdownManager {
    /**
     * Single eagerly built instance, so every SecondCountdownView shares one loop.
     */
    private static SecondCountdownManager instance = new SecondCountdownManager();
    /**
     * Weak values let listeners be collected without unregistering; the hashCode() key means two
     * listeners with equal hashes share one slot.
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

    private SecondCountdownManager() {
    }

    public static SecondCountdownManager getInstance() {
        return instance;
    }

    public void start() {
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
        running = true;
    }

    /**
     * Clearing running as well as the queued tick keeps a tick already being handled from queuing
     * another.
     */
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
     * After start() at t=0, ticks run at about 0, 1000 and 2000 ms; each delay is counted from
     * before the listener calls, so the time listeners take does not add to the interval.
     */
    private void tick() {
        if (running) {
            handler.sendEmptyMessageDelayed(1, 1000L);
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

    /**
     * Looks up by hash alone, so the entry removed is whichever one is stored under that hash.
     */
    private void removeListenerFromMessage(Message msg) {
        if (msg.obj instanceof CountdownListener) {
            int key = ((CountdownListener) msg.obj).hashCode();
            listeners.remove(key);
        }
    }
}
