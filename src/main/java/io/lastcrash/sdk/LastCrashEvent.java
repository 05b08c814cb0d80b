/*
 * A plain mutable record with package-private fields and no behaviour.
 */
package io.lastcrash.sdk;

/**
 * One analytics event: its name, an optional value and the time in milliseconds.
 */
class LastCrashEvent {
    String name;
    String value;
    long time;
}
