/*
 * Stand-in for the maker's ProScript Java library: a handle on one attached (simulated) pad.
 * DeviceManager hands out one Device per attached pad; after the pad drops off and comes back it
 * is a new Device. The pad keeps its state (Pad) for the life of the process.
 *
 * A pad answers only while open: every call but the descriptors (path, ids, names), isOpen and
 * read throws IOException on a closed or detached Device. A call the pad refuses records its
 * error, which getDeviceStatus reports until clearLastError:
 *   0x11 invalid error-correction table (set when one is written; old pads start with it)
 *   0x12 an error-correction table of the wrong length      0x21 display command other than 0x01
 *   0x22 no card reader                                     0x40 firmware file rejected
 *
 * read() waits for input and hands it to the registered listener. It returns without input once
 * the Device is closed, so a reading loop that checks isOpen() ends quietly; only a pad that has
 * dropped off makes it throw IOException. Card swipes are lines appended to the file named by the
 * system property proscript.swipes (default <java.io.tmpdir>/proscript-swipes.txt), polled every
 * 100 ms; an open Device sees the lines appended since it was opened (a file made shorter is read
 * again from its start).
 * One line is one swipe, fields separated by '|':
 *   TRACK1|TRACK2|TRACK3                  e.g. %B4111^DOE/JOHN^2912?|;4111=2912?|
 *   TRACK1|TRACK2|TRACK3|S1|S2|S3         with the status of each track given
 * Statuses: 0 valid, 1 parity error, 16 unknown format, 17 corrupt. Without them a track is 0
 * when all its characters are in its ISO 7811 set (track 1: ' '..'_', tracks 2 and 3: '0'..'?'),
 * else 16; a status that is not a number is 17. Blank lines and lines starting with '#' are
 * skipped. Pads without a card reader ignore swipes. The line "!unplug SECONDS" is no swipe: the
 * open pad drops off the bus as if its cable were pulled, and comes back after that many seconds.
 *
 * The screen: drawing calls draw into an image the size of the display, and after each change it
 * is written to <proscript.screens>/<uuid>.png (default folder <java.io.tmpdir>/proscript-screens).
 *
 * Firmware: updateFirmwareFromFw/FromMot read and check the whole file first (formats in
 * FirmwareFile); a bad file throws IOException and changes nothing but the last error. Then the
 * pad reports progress 0..1 over about two seconds, takes the new version (output settings and
 * calibration back to factory values, screen blank), reports completion, drops off the bus (its
 * Device is closed, read() fails, listeners get the detach) and comes back 1.5 s later as a new
 * Device (attach).
 */
package com.garrafen.proscript;

import com.garrafen.proscript.input.MagneticCardSwipe;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Device {

    private final Pad pad;
    private boolean open;
    private boolean attached = true;
    private volatile AbstractInputListener listener;
    private long swipePos;

    Device(Pad pad) {
        this.pad = pad;
    }

    /*
     * Descriptors: known without talking to the pad.
     */
    public String getPath() {
        return pad.path;
    }

    public String getManufacturer() {
        return "Garrafen";
    }

    public String getModel() {
        return pad.model;
    }

    public int getVendorId() {
        return pad.vendorId;
    }

    public int getProductId() {
        return pad.productId;
    }

    /** How the pad is reached: directly over USB. */
    public String getDriverName() {
        return "REAL";
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void open() throws IOException {
        if (!attached) {
            throw new IOException("The pad at " + pad.path + " is no longer attached");
        }
        if (!open) {
            open = true;
            swipePos = swipeFile().length();
        }
    }

    /** Closes the pad; a read() waiting on it returns. */
    public synchronized void close() throws IOException {
        close0();
    }

    /** Called by DeviceManager when the pad drops off the bus. */
    synchronized void detach() {
        attached = false;
        close0();
    }

    private void close0() {
        open = false;
        notifyAll();
    }

    /** The pad, when this Device is open on an attached pad. */
    private Pad live() throws IOException {
        if (!attached) {
            throw new IOException("The pad at " + pad.path + " is no longer attached");
        }
        if (!open) {
            throw new IOException("The pad at " + pad.path + " is not open");
        }
        return pad;
    }

    private synchronized void ensureLive() throws IOException {
        live();
    }

    private IOException fail(int code, String info) {
        pad.lastError = code;
        pad.errorInfo = info;
        return new IOException(info);
    }

    /*
     * Identity and status.
     */
    public synchronized String getUuidString() throws IOException {
        return live().uuid;
    }

    public synchronized String getSerialNumber() throws IOException {
        return live().serial;
    }

    public synchronized void setSerialNumber(String serialNumber) throws IOException {
        live().serial = serialNumber;
    }

    public synchronized Version getVersionInfo() throws IOException {
        return live().version;
    }

    public synchronized Display getDisplayInfo() throws IOException {
        live();
        return new Display(pad.displayWidth, pad.displayHeight, pad.colorDepth, pad.regionCount);
    }

    /** Null on pads whose firmware cannot report capabilities (3.4.61 and older). */
    public synchronized Capabilities getCapabilities() throws IOException {
        return live().reportsCapabilities ? new Capabilities(pad) : null;
    }

    public synchronized DeviceStatus getDeviceStatus() throws IOException {
        live();
        return new DeviceStatus(pad.lastError, pad.errorInfo);
    }

    public synchronized void clearLastError() throws IOException {
        live().lastError = 0;
        pad.errorInfo = "";
    }

    /** 0 stops signature output, 2 resumes it. */
    public synchronized void setRunMode(int runMode) throws IOException {
        live().runMode = runMode;
    }

    /*
     * Settings.
     */
    public synchronized OutputConfiguration getOutputConfiguration() throws IOException {
        return live().output.copy();
    }

    public synchronized void setOutputConfiguration(OutputConfiguration config) throws IOException {
        live().output = config.isLoadFactorySettings() ? pad.factoryOutput() : config.copy();
    }

    /** @param saveAsDefault whether the pad keeps the mode as its power-on default */
    public synchronized void setProscriptMode(boolean saveAsDefault) throws IOException {
        live().output.setOutputReport(pad.output.getOutputReport() | 0x02L);
    }

    /** @param saveAsDefault whether the pad keeps the mode as its power-on default */
    public synchronized void setEasyscriptMode(boolean saveAsDefault) throws IOException {
        live().output.setOutputReport(pad.output.getOutputReport() & ~0x02L);
    }

    public synchronized PeripheralConfiguration getPeripheralConfiguration() throws IOException {
        if (live().cardReader == 0) {
            throw fail(0x22, "The pad has no card reader");
        }
        return new PeripheralConfiguration(pad.magCardOutput);
    }

    public synchronized void setPeripheralConfiguration(PeripheralConfiguration config)
            throws IOException {
        if (live().cardReader == 0) {
            throw fail(0x22, "The pad has no card reader");
        }
        pad.magCardOutput = config.getMagCardOutput();
    }

    public synchronized DisplaySettings getDisplaySettings() throws IOException {
        live();
        return new DisplaySettings(pad.brightness, pad.contrast);
    }

    public synchronized void setDisplaySettings(DisplaySettings settings) throws IOException {
        live();
        if (settings.getSetCommand() != DisplaySettings.SET) {
            throw fail(0x21, "Unknown display settings command " + settings.getSetCommand());
        }
        pad.brightness = settings.getBrightness();
        pad.contrast = settings.getContrast();
    }

    /** Chooses the screen that getScreen and setScreen work on. */
    public synchronized void setScreenIndex(int index) throws IOException {
        live().screenIndex = index;
    }

    public synchronized Screen getScreen() throws IOException {
        return new Screen(live().timeouts.getOrDefault(pad.screenIndex, 30));
    }

    public synchronized void setScreen(Screen screen) throws IOException {
        live().timeouts.put(pad.screenIndex, screen.getTimeout());
    }

    public synchronized void saveScreensRegions(int slot) throws IOException {
        live().savedScreensRegions = slot;
    }

    public synchronized void setActiveScreen(int screen) throws IOException {
        live().activeScreen = screen;
    }

    public synchronized void restoreDefaultRegions() throws IOException {
        live().defaultRegions = true;
    }

    /*
     * Sensor: error correction and calibration.
     */
    /** The raw table (see ErrorCorrectionTable). */
    public synchronized int[] getErrorCorrectionTable() throws IOException {
        return live().ect.clone();
    }

    public synchronized void setErrorCorrectionTable(int[] table) throws IOException {
        if (live().ect.length != table.length) {
            throw fail(0x12, "An error-correction table holds " + ErrorCorrectionTable.LENGTH
                    + " values, not " + table.length);
        }
        pad.ect = table.clone();
        if (!new ErrorCorrectionTable(table).isValid()) {
            pad.lastError = 0x11;
            pad.errorInfo = "";
        } else if (pad.lastError == 0x11) {
            pad.lastError = 0;
        }
    }

    public synchronized CalibrationData getCalibrationData() throws IOException {
        live().settleCalibration();
        return pad.calibration;
    }

    public synchronized void setCalibrationData(CalibrationData data) throws IOException {
        live().calibration = new CalibrationData(data.getPoints());
    }

    /** Starts calibration: the pad shows its five targets, about a second each. */
    public synchronized void calibrate() throws IOException {
        live().calibrationStart = System.currentTimeMillis();
    }

    public synchronized CalibrationState getCalibrationState() throws IOException {
        live().settleCalibration();
        if (pad.calibrationStart < 0) {
            return new CalibrationState(false, 0);
        }
        long step = (System.currentTimeMillis() - pad.calibrationStart) / 1000;
        return new CalibrationState(true, (int) step * 2);
    }

    /** Ends calibration, keeping the calibration the pad had. */
    public synchronized void cancelCalibration() throws IOException {
        live().calibrationStart = -1;
    }

    /*
     * Screen.
     */
    public synchronized void clearScreen() throws IOException {
        live().clear();
        pad.saveScreen();
    }

    public synchronized void writeImage(int x, int y, BufferedImage image) throws IOException {
        Graphics2D g = live().screen.createGraphics();
        g.drawImage(image, x, y, null);
        g.dispose();
        pad.saveScreen();
    }

    /**
     * Draws text with its top left corner at x, y.
     *
     * @param font 0 for the smallest font, each step 4 pixels larger
     * @param inverted white on black instead of black on white
     */
    public synchronized void drawText(String text, int x, int y, int font, boolean inverted)
            throws IOException {
        Graphics2D g = live().screen.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 12 + 4 * Math.max(0, font)));
        FontMetrics m = g.getFontMetrics();
        g.setColor(inverted ? Color.BLACK : Color.WHITE);
        g.fillRect(x, y, m.stringWidth(text), m.getHeight());
        g.setColor(inverted ? Color.WHITE : Color.BLACK);
        g.drawString(text, x, y + m.getAscent());
        g.dispose();
        pad.saveScreen();
    }

    /*
     * Input.
     */
    public void registerInputListener(AbstractInputListener inputListener) {
        this.listener = inputListener;
    }

    /**
     * Waits for input and hands it to the registered listener; returns without input once the
     * Device is closed, and throws IOException when the pad has dropped off.
     */
    public void read() throws IOException {
        List<String> lines;
        synchronized (this) {
            while ((lines = newSwipeLines()).isEmpty()) {
                if (!open) {
                    return;
                }
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("Interrupted while reading");
                }
            }
        }
        AbstractInputListener l = listener;
        for (String line : lines) {
            if (line.startsWith("!unplug")) {
                DeviceManager.restart(this, pad, 1000L * Integer.parseInt(line.substring(7).trim()));
            } else if (l != null && pad.cardReader != 0) {
                l.recieveMagneticStripEvent(parseSwipe(line));
            }
        }
    }

    private static File swipeFile() {
        return new File(System.getProperty("proscript.swipes",
                new File(System.getProperty("java.io.tmpdir"), "proscript-swipes.txt").getPath()));
    }

    /** The complete swipe lines appended since the last look. */
    private List<String> newSwipeLines() throws IOException {
        if (!attached) {
            throw new IOException("The pad at " + pad.path + " is no longer attached");
        }
        List<String> lines = new ArrayList<>();
        File file = swipeFile();
        if (!open || !file.isFile()) {
            return lines;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (in.length() < swipePos) {
                swipePos = 0;
            }
            byte[] b = new byte[(int) (in.length() - swipePos)];
            in.seek(swipePos);
            in.readFully(b);
            int start = 0;
            for (int i = 0; i < b.length; i++) {
                if (b[i] == '\n') {
                    String line = new String(b, start, i - start, StandardCharsets.UTF_8).trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        lines.add(line);
                    }
                    start = i + 1;
                }
            }
            swipePos += start;
        }
        return lines;
    }

    static MagneticCardSwipe parseSwipe(String line) {
        String[] f = line.split("\\|", -1);
        String[] tracks = new String[3];
        int[] statuses = new int[3];
        for (int t = 0; t < 3; t++) {
            tracks[t] = t < f.length ? f[t] : "";
            if (t + 3 < f.length) {
                try {
                    statuses[t] = Integer.parseInt(f[t + 3].trim());
                } catch (NumberFormatException e) {
                    statuses[t] = 17;
                }
            } else {
                char low = t == 0 ? ' ' : '0';
                char high = t == 0 ? '_' : '?';
                statuses[t] = tracks[t].chars().allMatch(c -> c >= low && c <= high) ? 0 : 16;
            }
        }
        return new MagneticCardSwipe(tracks, statuses);
    }

    /*
     * Firmware.
     */
    public void updateFirmwareFromFw(InputStream in, FirmwareListener listener) throws IOException {
        flash(FirmwareFile::readFw, in, listener);
    }

    public void updateFirmwareFromMot(InputStream in, FirmwareListener listener) throws IOException {
        flash(FirmwareFile::readMot, in, listener);
    }

    private interface FirmwareReader {
        FirmwareFile read(InputStream in) throws IOException;
    }

    private synchronized IOException rejected(IOException e) {
        fail(0x40, "Firmware rejected: " + e.getMessage());
        return new IOException("Firmware rejected: " + e.getMessage(), e);
    }

    private void flash(FirmwareReader reader, InputStream in, FirmwareListener fl)
            throws IOException {
        ensureLive();
        FirmwareFile fw;
        try {
            fw = reader.read(in);
        } catch (IOException e) {
            throw rejected(e);
        }
        String ids = String.format("%04x:%04x", pad.vendorId, pad.productId);
        if (fw.product != null && !fw.product.equalsIgnoreCase(ids)) {
            throw rejected(new IOException("the file is for " + fw.product + ", the pad is " + ids));
        }
        for (int step = 0; step <= 20; step++) {
            ensureLive();
            fl.receiveFirmwareUpdateNotification(step / 20.0);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new InterruptedIOException("Interrupted while writing firmware");
            }
        }
        synchronized (this) {
            live().takeFirmware(fw.version);
            try {
                pad.saveScreen();
            } catch (IOException e) {
                // The blank screen is only a picture for people to look at.
            }
        }
        DeviceManager.restart(this, pad, 1500);
        fl.receiveFirmwareUpdateComplete();
    }
}
