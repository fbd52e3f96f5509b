/*
 * Stand-in for the maker's ProScript Java library: told by DeviceManager when a pad attaches or
 * drops off. The calls come from the library's own thread.
 */
package com.garrafen.proscript;

public interface DeviceNotificationListener {

    void receiveDeviceAttachedNotification(String path, Device source);

    void receiveDeviceDetachedNotification(String path, Device dev);
}
