/*
 * The tests implement this as a lambda that queues each event code, or prints it with its source.
 */
package com.mt.rt.aoapi;

/**
 * Receives AOScale's events: event is one of the AOScale.EVT_ codes, yourInfo names the source
 * (a scale's IP address, or a "writeapi-N" tag for write-level events).
 */
public interface CommListener {
    void onEvent(int event, String yourInfo);
}
