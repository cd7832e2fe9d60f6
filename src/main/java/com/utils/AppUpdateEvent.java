/*
 * Download status carrier; defaults: incomplete, zero progress, empty error.
 */
package com.utils;

public class AppUpdateEvent{
    public boolean complete = false;
    public int progress = 0;
    public String error = "";

    AppUpdateEvent() {
    }
}
