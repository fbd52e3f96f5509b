/*
 * Stand-in for the maker's ProScript Java library: the settings of one pad screen (chosen with
 * Device.setScreenIndex).
 */
package com.garrafen.proscript;

public class Screen {

    private int timeout;

    Screen(int timeout) {
        this.timeout = timeout;
    }

    /** Seconds without input before the pad leaves the screen. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
