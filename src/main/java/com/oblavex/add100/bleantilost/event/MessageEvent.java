/*
 * An app-wide notice by type; 12 means a message could not be sent to the tag.
 */
package com.oblavex.add100.bleantilost.event;

public class MessageEvent {
    private int eventType;

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }
}
