/*
 * Carries no data. MainActivity posts it when the selected tag disconnects; BaseActivity hands it
 * to onCureenDeviceDisconnect.
 */
package com.oblavex.add100.bleantilost.event;

public class CurrentDeviceDisconnectEvent {
}
