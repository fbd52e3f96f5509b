/*
 * Stand-in for the maker's ProScript Java library: told how a firmware update goes.
 */
package com.garrafen.proscript;

public interface FirmwareListener {

    /** @param percent the part written so far, a fraction from 0 to 1 */
    void receiveFirmwareUpdateNotification(double percent);

    void receiveFirmwareUpdateComplete();
}
