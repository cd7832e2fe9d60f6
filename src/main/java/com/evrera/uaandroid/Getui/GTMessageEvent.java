/*
 * Holds one message string as an event payload.
 */
package com.evrera.uaandroid.Getui;

public class GTMessageEvent {
    public String message;
    public GTMessageEvent(String message){
        this.message = message;
    }
}
