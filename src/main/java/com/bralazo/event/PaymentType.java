package com.bralazo.event;

/**
 * EventBus event posted after a login; GameCityFragment reloads its page so that it is served
 * for the logged-in user.
 */
public class PaymentType {
}
