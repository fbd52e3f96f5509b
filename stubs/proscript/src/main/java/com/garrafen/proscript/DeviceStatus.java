/*
 * Stand-in for the maker's ProScript Java library: the last error a pad recorded.
 */
package com.garrafen.proscript;

public class DeviceStatus {

    private final int lastError;
    private final String errorInfo;

    DeviceStatus(int lastError, String errorInfo) {
        this.lastError = lastError;
        this.errorInfo = errorInfo;
    }

    /** 0 when there was no error, 0x11 when the error-correction table is invalid. */
    public int getLastError() {
        return lastError;
    }

    /** The pad's text for the error, empty when it has none. */
    public String getErrorInfo() {
        return errorInfo;
    }
}
