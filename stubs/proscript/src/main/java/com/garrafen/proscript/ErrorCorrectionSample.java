/*
 * Stand-in for the maker's ProScript Java library: one point of an error-correction grid.
 */
package com.garrafen.proscript;

public class ErrorCorrectionSample {

    private final int x;
    private final int y;

    public ErrorCorrectionSample(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
