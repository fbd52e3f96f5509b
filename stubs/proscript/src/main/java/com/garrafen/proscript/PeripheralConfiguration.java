/*
 * Stand-in for the maker's ProScript Java library: the pad's card-reader output setting.
 */
package com.garrafen.proscript;

public class PeripheralConfiguration {

    private int magCardOutput;

    PeripheralConfiguration(int magCardOutput) {
        this.magCardOutput = magCardOutput;
    }

    /** Bit 0x1: card output on; bit 0x8: card data printed with a preamble. */
    public int getMagCardOutput() {
        return magCardOutput;
    }

    public void setMagCardOutput(int magCardOutput) {
        this.magCardOutput = magCardOutput;
    }
}
