/*
 * Stand-in for the maker's ProScript Java library: a pad's calibration, the sensor
 * coordinates measured at the five calibration targets (x, y pairs in target order).
 */
package com.garrafen.proscript;

public class CalibrationData {

    private final int[] points;

    CalibrationData(int[] points) {
        this.points = points.clone();
    }

    int[] getPoints() {
        return points.clone();
    }
}
