/*
 * Stand-in for the maker's ProScript Java library: the base of the listeners that Device.read()
 * hands pad input to. Only card swipes are simulated.
 */
package com.garrafen.proscript;

import com.garrafen.proscript.input.MagneticCardSwipe;

public abstract class AbstractInputListener {

    /**
     * Called by Device.read() for each card swiped on the pad. Does nothing unless overridden.
     */
    public void recieveMagneticStripEvent(MagneticCardSwipe cardSwipe) {
    }
}
