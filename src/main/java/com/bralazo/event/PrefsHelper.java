package com.bralazo.event;

/**
 * EventBus event posted when the charge turntable may have changed state (login, logout, a
 * purchase, leaving the turntable page); FloatViewManager then asks the server again whether the
 * charge float may show.
 */
public class PrefsHelper {
}
