/*
 * Stand-in for the maker's ProScript Java library: one simulated signature pad, its fixed make-up
 * and the state it keeps for the life of the process (see DeviceManager for the kinds).
 */
package com.garrafen.proscript;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

final class Pad {

    final int index;
    final String path;
    final String uuid;
    final int vendorId = 0x18fb;
    final int productId;
    final String model;
    final int displayWidth = 240;
    final int displayHeight = 64;
    final int colorDepth;
    final int regionCount;
    /** Size of the sensor in millimetres. */
    final int digitizerWidth = 96;
    final int digitizerHeight = 26;
    /** Range of the sensor's coordinates, used by the error-correction table and calibration. */
    static final int SENSOR_WIDTH = 3000;
    static final int SENSOR_HEIGHT = 800;
    /** 0 for no card reader; see Capabilities.getCardReader. */
    final int cardReader;
    /** Older firmware cannot report its capabilities. */
    final boolean reportsCapabilities;
    final boolean screens;
    final int brightnessLevels;
    final int contrastLevels;
    private final long factoryReport;

    Version version;
    String serial;
    OutputConfiguration output;
    int runMode = 2;
    int magCardOutput;
    int brightness;
    int contrast;
    final Map<Integer, Integer> timeouts = new HashMap<>();
    int screenIndex = 1;
    int activeScreen = 1;
    int savedScreensRegions;
    boolean defaultRegions = true;
    int[] ect;
    CalibrationData calibration;
    /** When calibration started (System.currentTimeMillis), or -1 when not calibrating. */
    long calibrationStart = -1;
    int lastError;
    String errorInfo = "";
    final BufferedImage screen;

    private Pad(String kind, int index) {
        this.index = index;
        this.path = "usb:1-" + (index + 1);
        this.uuid = UUID.nameUUIDFromBytes(("proscript stand-in " + kind + " pad " + index)
                .getBytes(StandardCharsets.UTF_8)).toString();
        boolean current = kind.equals("current");
        productId = current ? 0x0020 : 0x0001;
        model = current ? "ScripTouch Pad" : "ScripTouch Pad (old)";
        colorDepth = current ? 4 : 1;
        regionCount = current ? 8 : 4;
        cardReader = current ? 0x81 : 0;
        reportsCapabilities = current;
        screens = current;
        brightnessLevels = current ? 16 : 101;
        contrastLevels = current ? 64 : 101;
        factoryReport = current ? 0x10002L : 0L;
        version = current ? new Version(3, 6, 4) : new Version(3, 4, 61);
        serial = current ? "" : String.format("OLD%05d", index + 1);
        output = factoryOutput();
        magCardOutput = current ? 0x09 : 0;
        brightness = current ? 10 : 50;
        contrast = current ? 32 : 50;
        // Old pads left the factory without an error-correction table.
        ect = current ? factoryTable() : new int[ErrorCorrectionTable.LENGTH];
        lastError = current ? 0 : 0x11;
        calibration = factoryCalibration();
        screen = new BufferedImage(displayWidth, displayHeight, colorDepth == 1
                ? BufferedImage.TYPE_BYTE_BINARY : BufferedImage.TYPE_BYTE_GRAY);
        clear();
    }

    static Pad create(String kind, int index) {
        return kind.equals("current") || kind.equals("old") ? new Pad(kind, index) : null;
    }

    OutputConfiguration factoryOutput() {
        return new OutputConfiguration(0, 100, 0, factoryReport);
    }

    /** The five calibration targets (centre and corners, 10% in) in sensor coordinates. */
    CalibrationData factoryCalibration() {
        int w = SENSOR_WIDTH;
        int h = SENSOR_HEIGHT;
        return new CalibrationData(new int[] {w / 2, h / 2, w / 10, h / 10, w / 10, h * 9 / 10,
            w * 9 / 10, h * 9 / 10, w * 9 / 10, h / 10});
    }

    /** A 26 x 26 grid across the sensor, slightly bowed, as a pad measures it at the factory. */
    private int[] factoryTable() {
        int[] t = new int[ErrorCorrectionTable.LENGTH];
        t[2] = SENSOR_WIDTH;
        t[3] = SENSOR_HEIGHT;
        int n = ErrorCorrectionTable.GRID - 1;
        int i = 4;
        for (int row = 0; row <= n; row++) {
            for (int col = 0; col <= n; col++) {
                double bow = Math.sin(Math.PI * row / n) * Math.sin(Math.PI * col / n);
                t[i++] = 40 + col * (SENSOR_WIDTH - 80) / n + (int) Math.round(25 * bow);
                t[i++] = 20 + row * (SENSOR_HEIGHT - 40) / n + (int) Math.round(12 * bow);
            }
        }
        t[i] = ErrorCorrectionTable.checksum(t);
        return t;
    }

    /** Settles a calibration that has run through its five targets, one a second. */
    void settleCalibration() {
        if (calibrationStart >= 0 && System.currentTimeMillis() - calibrationStart >= 5000) {
            calibrationStart = -1;
            calibration = factoryCalibration();
        }
    }

    /** New firmware starts from factory output settings and calibration, with a blank screen. */
    void takeFirmware(Version newVersion) {
        version = newVersion;
        output = factoryOutput();
        calibration = factoryCalibration();
        calibrationStart = -1;
        runMode = 2;
        clear();
    }

    void clear() {
        Graphics2D g = screen.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, displayWidth, displayHeight);
        g.dispose();
    }

    /** Writes the screen to <proscript.screens>/<uuid>.png. */
    void saveScreen() throws IOException {
        File dir = new File(System.getProperty("proscript.screens",
                new File(System.getProperty("java.io.tmpdir"), "proscript-screens").getPath()));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot make the screens folder " + dir);
        }
        ImageIO.write(screen, "png", new File(dir, uuid + ".png"));
    }
}
