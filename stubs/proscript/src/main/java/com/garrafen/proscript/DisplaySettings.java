/*
 * Stand-in for the maker's ProScript Java library: a pad's screen brightness and contrast.
 */
package com.garrafen.proscript;

public class DisplaySettings {

    /** The command that makes the pad take the values on the next write. */
    static final int SET = 0x01;

    private int brightness;
    private int contrast;
    private int setCommand;

    DisplaySettings(int brightness, int contrast) {
        this.brightness = brightness;
        this.contrast = contrast;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    /** What the pad does with these values on the next write: 0x01 sets them. */
    public void setSetCommand(int setCommand) {
        this.setCommand = setCommand;
    }

    int getSetCommand() {
        return setCommand;
    }
}
