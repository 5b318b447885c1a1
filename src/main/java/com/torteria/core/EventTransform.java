package com.torteria.core;

/**
 * Turns events into the bytes that FilesManager stores.
 */
class EventTransform {
}
