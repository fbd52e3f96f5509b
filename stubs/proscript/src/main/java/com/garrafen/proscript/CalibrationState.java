/*
 * Stand-in for the maker's ProScript Java library: whether a pad is calibrating, and which target
 * it shows (0 centre, 2 upper left, 4 lower left, 6 lower right, 8 upper right).
 */
package com.garrafen.proscript;

public class CalibrationState {

    private final boolean calibrationMode;
    private final int point;

    CalibrationState(boolean calibrationMode, int point) {
        this.calibrationMode = calibrationMode;
        this.point = point;
    }

    public boolean isCalibrationMode() {
        return calibrationMode;
    }

    public int getPoint() {
        return point;
    }
}
