/*
 * Stand-in for the maker's ProScript Java library: what a pad reports about its screen.
 */
package com.garrafen.proscript;

public class Display {

    private final int width;
    private final int height;
    private final int colorDepth;
    private final int regionCount;

    Display(int width, int height, int colorDepth, int regionCount) {
        this.width = width;
        this.height = height;
        this.colorDepth = colorDepth;
        this.regionCount = regionCount;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Bits per pixel: 1 black and white, 4 grayscale, 24 full colour. */
    public int getColorDepth() {
        return colorDepth;
    }

    public int getRegionCount() {
        return regionCount;
    }
}
