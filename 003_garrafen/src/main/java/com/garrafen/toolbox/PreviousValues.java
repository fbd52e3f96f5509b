/*
 * Groups an output configuration, calibration data and an identifier string into one object whose
 * final fields are set once by the constructor and only read afterward.
 */
package com.garrafen.toolbox;

import com.garrafen.proscript.CalibrationData;
import com.garrafen.proscript.OutputConfiguration;

/**
 * A simple Bean-like class to hold previously-set values.
 */
public class PreviousValues {
    private final OutputConfiguration outputSettings;
    private final CalibrationData calibration;
    private final String uuid;

    /**
     * Package-private, so only this package can create one; arguments are stored as given, with no
     * null checks.
     */
    PreviousValues(OutputConfiguration outputSettings, CalibrationData calibration, String uuid) {
        this.outputSettings = outputSettings;
        this.calibration = calibration;
        this.uuid = uuid;
    }

    public OutputConfiguration getOutputSettings() {
        return outputSettings;
    }

    public CalibrationData getCalibration() {
        return calibration;
    }

    public String getUuid() {
        return uuid;
    }
}
