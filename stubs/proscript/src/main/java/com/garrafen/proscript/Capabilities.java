/*
 * Stand-in for the maker's ProScript Java library: what a (newer) pad says it can do.
 */
package com.garrafen.proscript;

public class Capabilities {

    private final Pad pad;

    Capabilities(Pad pad) {
        this.pad = pad;
    }

    public int getDigitizerWidth() {
        return pad.digitizerWidth;
    }

    public int getDigitizerHeight() {
        return pad.digitizerHeight;
    }

    /** 0 when the pad has no display. */
    public int getDisplayId() {
        return pad.displayWidth == 0 ? 0 : 1;
    }

    public int getDisplayWidth() {
        return pad.displayWidth;
    }

    public int getDisplayHeight() {
        return pad.displayHeight;
    }

    /** Bit 0x1: a card reader is fitted; bit 0x80: it can print a preamble. */
    public int getCardReader() {
        return pad.cardReader;
    }

    public int getBrightnessLevels() {
        return pad.brightnessLevels;
    }

    public int getContrastLevels() {
        return pad.contrastLevels;
    }

    public boolean isCompressionSupported() {
        return true;
    }

    public boolean isThrottlingSupported() {
        return true;
    }

    public boolean isBufferingSupported() {
        return true;
    }

    public boolean isStreamingSupported() {
        return true;
    }

    public boolean getSupportsScreensResources() {
        return pad.screens;
    }
}
