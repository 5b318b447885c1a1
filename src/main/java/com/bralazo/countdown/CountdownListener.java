package com.bralazo.countdown;

/**
 * Receives the ticks of a countdown manager.
 */
public interface CountdownListener {

    /**
     * Called on the main thread on each tick of the manager it is registered with.
     */
    void onCountdown();
}
