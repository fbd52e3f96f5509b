/*
 * Stand-in for the maker's ProScript Java library: how a pad sends signatures.
 */
package com.garrafen.proscript;

public class OutputConfiguration {

    private int outputMode;
    private int packetsPerSecond;
    private int compressionMode;
    private long outputReport;
    private boolean loadFactorySettings;

    OutputConfiguration(int outputMode, int packetsPerSecond, int compressionMode,
            long outputReport) {
        this.outputMode = outputMode;
        this.packetsPerSecond = packetsPerSecond;
        this.compressionMode = compressionMode;
        this.outputReport = outputReport;
    }

    /** A copy of the values, without the marks for the next write. */
    OutputConfiguration copy() {
        return new OutputConfiguration(outputMode, packetsPerSecond, compressionMode, outputReport);
    }

    /** 0 streaming, 1 command/response. */
    public int getOutputMode() {
        return outputMode;
    }

    public void setOutputMode(int outputMode) {
        this.outputMode = outputMode;
    }

    /** 0 means as fast as the pad can. */
    public int getPacketsPerSecond() {
        return packetsPerSecond;
    }

    public void setPacketsPerSecond(int packetsPerSecond) {
        this.packetsPerSecond = packetsPerSecond;
    }

    /** 0 off, 3 compressed. */
    public int getCompressionMode() {
        return compressionMode;
    }

    public void setCompressionMode(int compressionMode) {
        this.compressionMode = compressionMode;
    }

    public boolean isCompressionEnabled() {
        return compressionMode != 0;
    }

    /**
     * Bit 0x02: ProScript output (clear: EasyScript). Bit 0x10000: the pad can load its factory
     * output settings on request.
     */
    public long getOutputReport() {
        return outputReport;
    }

    void setOutputReport(long outputReport) {
        this.outputReport = outputReport;
    }

    /**
     * Marks that the pad keeps the values as its power-on default on the next write. The stand-in's
     * pad keeps its settings while the process runs anyway, so the mark changes nothing.
     */
    public void setSaveAsDefault() {
    }

    /** Marks that the pad goes back to its factory output settings on the next write. */
    public void setLoadFactorySettings() {
        loadFactorySettings = true;
    }

    boolean isLoadFactorySettings() {
        return loadFactorySettings;
    }
}
