package com.bralazo.event;

/**
 * EventBus event posted by the charge screen when the user's balance may have changed.
 */
public class UserInfoRefreshEvent {
}
