package com.garrafen.toolbox;

import com.garrafen.autoupdater.AutoUpdater;
import com.garrafen.licenses.LicenseManager;
import com.garrafen.proscript.AbstractInputListener;
import com.garrafen.proscript.CalibrationState;
import com.garrafen.proscript.Device;
import com.garrafen.proscript.DeviceManager;
import com.garrafen.proscript.DeviceNotificationListener;
import com.garrafen.proscript.Display;
import com.garrafen.proscript.DisplaySettings;
import com.garrafen.proscript.ErrorCorrectionTable;
import com.garrafen.proscript.FirmwareListener;
import com.garrafen.proscript.OutputConfiguration;
import com.garrafen.proscript.PeripheralConfiguration;
import com.garrafen.proscript.Screen;
import com.garrafen.proscript.Version;
import com.garrafen.proscript.input.MagneticCardSwipe;
import com.garrafen.toolbox.resources.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Taskbar;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Main class responsible for starting and running the ScripTouch ToolBox
 * program. Creates instances of the various classes used by this application.
 *
 */
public class ToolboxController extends AbstractInputListener
    implements DeviceNotificationListener {

    /** Specifies the interface to our logger. */
    private static final Logger LOGGER =
            Logger.getLogger(ToolboxController.class.getName());

    /** Specifies your current locale, guessed from your system. */
    private static final Locale locale = Locale.getDefault();

    /** Specifies the language file used to get message text. */
    private static final ResourceBundle msgs = ResourceBundle.getBundle(
            "com.garrafen.toolbox.intl.Strings", locale);

    /** Reference to the actual main GUI. */
    private final Toolbox toolbox;
    /** Reference to the current Garrafen device. */
    private Device device;
    /** Thread that reads data from the current Garrafen device. */
    private Thread thread;
    /** A disconnect of the current device is expected. */
    private boolean expectingDisconnect = false;
    /** The file used for logging. */
    private static File logfile;
    /** Reference to the previous signature output settings. */
    private PreviousValues previousValues;
    /** Whether the device was disconnected unexpectedly. */
    private boolean deviceDisconnected = false;
    /** Dialog alerting user an unexpected disconnect has occurred. */
    private DeviceDisconnectingDialog deviceDisconnectedMessage = null;
    /** Dialog alerting a user an unexpected disconnect has occurred. */
    private JDialog dialog = new JDialog();
    /** Reference to the autoupdater. */
    private static AutoUpdater updater;

    static {
        // Set everything up for logging.
        initializeLogging();
    }

    /**
     * @param args Arguments from the command line.
     */
    public static void main(String[] args) {
        new ToolboxController().init();
    }

    /**
     * Constructs the main toolbox class and runs initialization.
     */
    public ToolboxController() {
        // Runs before the GUI exists. device is still null here, so every attached device is
        // briefly opened to read its UUID.
        setupLicenseDevices();

        // Taskbar.getTaskbar throws UnsupportedOperationException where there is no taskbar
        // support. The icon is optional, so that case is ignored.
        try {
            // Set application icon.
            Taskbar.getTaskbar().setIconImage(
                    new ImageIcon(
                        Resources.class.
                        getResource("icon.png")
                    ).getImage()
            );
        } catch (final UnsupportedOperationException uoe) {
            // Taskbar icons aren't supported on this platform.
        }

        // Create the GUI.
        toolbox = new Toolbox(this);

        // Set up the autoupdater.
        initializeAutoUpdater();
    }

    /**
     * Finishes initializing the toolbox.
     */
    private void init() {
        // Display Toolbox.
        toolbox.setVisible(true);

        // Set the state of all objects in the gui to be disabled.
        toolbox.disableAll();
        // Clear various information.
        toolbox.clearAll();

        // Start listening for device changes.
        DeviceManager.registerDeviceListener(this);

        // An enumeration failure at startup is only logged. The device list fills in on the next
        // attach or detach notification.
        try {
            // Display what's attached at startup.
            toolbox.setDevices(DeviceManager.getAttachedDevices());
        } catch (IOException e) {
            LOGGER.log(
                Level.WARNING,
                msgs.getString("toolbox.error.enumerationinitial"),
                e
            );
        }
    }

    /**
     * Tells the licensing system to use all devices attached, since we need
     * one of the devices to match the key on the hard drive.
     */
    private void setupLicenseDevices() {
        // The license list is rebuilt from scratch on every call, so detached devices drop out of
        // it. It is called at construction and on every attach and detach.
        LicenseManager.removeAllDevices();
        try {
            for (final Device order : DeviceManager.getAttachedDevices()) {

                // The device already open as the connected device is read in place. Opening and
                // then closing it here would close the connection the reading thread depends on.
                if (device != null
                        && device.isOpen()
                        && device.getPath().equals(order.getPath())) {

                    try {
                        final String uuid = order.getUuidString();
                        LicenseManager.addDeviceUuid(uuid);
                        LOGGER.log(
                            Level.INFO,
                            msgs.getString("toolbox.error.uuidenum"),
                            new Object[] { uuid, order.getPath() }
                        );
                    } catch (IOException ex2) {
                        LOGGER.log(
                            Level.WARNING,
                            msgs.getString("toolbox.error.problemenumeratinguuids"),
                            ex2
                        );
                    }

                } else {
                    // Any other attached device is opened only long enough to read its UUID. The
                    // finally block closes it even when reading the UUID fails.
                    order.open();
                    try {
                        final String uuid = order.getUuidString();
                        LicenseManager.addDeviceUuid(uuid);
                        LOGGER.log(
                            Level.INFO,
                            msgs.getString("toolbox.error.uuidenum"),
                            new Object[] { uuid, order.getPath() }
                        );
                    } catch (IOException ex3) {
                        LOGGER.log(
                            Level.WARNING,
                            msgs.getString("toolbox.error.problemenumeratinguuids"),
                            ex3
                        );
                    } finally {
                        order.close();
                    }
                }
            }
        } catch (IOException ex) {
            // A failure while enumerating leaves the license list holding only the UUIDs added
            // before the failure.
            LOGGER.log(
                Level.WARNING,
                msgs.getString("toolbox.error.problemenumeratinguuids"),
                ex
            );
        }

    }

    /**
     * Sets up the logging for the toolbox.
     */
    private static void initializeLogging() {
        // Runs from the static initializer, before the constructor, so logfile is set before
        // initializeAutoUpdater reads it. If this fails, logfile stays null and building the
        // updater properties throws.
        try {
            // Create a temporary log file.
            logfile = File.createTempFile("garrafen-toolbox", ".log");
            // The log is a temporary file removed when the JVM exits.
            logfile.deleteOnExit();
            LOGGER.log(
                Level.INFO,
                msgs.getString("toolbox.cli.creatinglogfile"),
                logfile.getAbsolutePath()
            );

            // Create log file handler.
            final Handler fileHandler = new FileHandler(logfile.getAbsolutePath());
            fileHandler.setFormatter(new XMLFormatter());

            fileHandler.setLevel(Level.INFO);

            // The root logger's default handlers are removed, so from here on log records go only
            // to the XML file at INFO and above.
            Logger globalLog = LogManager.getLogManager().getLogger("");

            // Remove all handlers.
            for (final Handler handler : globalLog.getHandlers()) {
                globalLog.removeHandler(handler);
            }

            // Add our handler now.
            globalLog.addHandler(fileHandler);
            LOGGER.info(msgs.getString("toolbox.cli.initedlogging"));
            LOGGER.log(
                Level.INFO,
                msgs.getString("toolbox.cli.runtimeinfo"),
                new Object[]{
                    System.getProperty("os.name"),
                    System.getProperty("os.version"),
                    System.getProperty("os.arch"),
                    System.getProperty("java.vendor"),
                    System.getProperty("java.version")
                }
            );

        } catch (IOException ex3) {
            LOGGER.log(
                Level.WARNING,
                msgs.getString("toolbox.errors.loghandlerexception"),
                ex3
            );
        }

    }

    /**
     * Convert an embedded resource to a Base64 encoded string.
     *
     * @param file Filename to get from our resources.
     * @return A Base64 encoded representation of the specified file.
     */
    private static String embeddedResourceToBase64(final String file) {
        try (final InputStream is = Resources.class.getResourceAsStream(file);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();) {

            // A missing resource yields an empty string instead of an exception. A read failure
            // does the same.
            if (is == null) {
                return "";
            }

            is.transferTo(baos);
            return Base64.getEncoder().encodeToString(baos.toByteArray());

        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * Determines the path of the Windows executable the application was
     * launched from.
     *
     * @return Absolute path to the .exe, or to SignAndSave.exe in the working
     * directory if not launched from an executable.
     */
    private static String getWindowsExePath() {
        String decodedPath = URLDecoder.decode(
                ToolboxController.class.getProtectionDomain()
                        .getCodeSource().getLocation().getPath(),
                StandardCharsets.UTF_8
        );
        // Strip the URL scheme and anything after the executable name.
        if (decodedPath != null && decodedPath.contains(".exe")) {
            if (decodedPath.startsWith("file:///")) {
                decodedPath = decodedPath.substring(8);
            } else if (decodedPath.startsWith("file:/")) {
                decodedPath = decodedPath.substring(6);
            }
            // Keeps everything up to and including the last ".exe". For example,
            // "C:/x/app.exe!/lib" becomes "C:/x/app.exe".
            final String exePath = decodedPath.substring(0,
                    decodedPath.lastIndexOf(".exe") + 4);

            return new File(exePath).getAbsolutePath();
        } else {
            return new File("SignAndSave.exe").getAbsolutePath();
        }
    }

    /**
     * Loads the properties file baked in at compile time providing information
     * such as the current version of the app and the date of the build.
     *
     * @return A loaded collection of properties.
     */
    private static Properties loadBuildProperties() {
        final Properties prop = new Properties();
        try (InputStream input = ToolboxController.class.getResourceAsStream("toolbox.properties")) {
            // A missing resource makes load throw a NullPointerException, which this catch does
            // not handle. Only an IOException falls back to version 0.0.0.
            prop.load(input);
        } catch (IOException er) {
            prop.setProperty("version.major", "0");
            prop.setProperty("version.minor", "0");
            prop.setProperty("version.release", "0");
            prop.setProperty("build.date", "0000-00-00 00:00:00");
        }
        return prop;
    }

    /**
     * Starts up the autoupdater.
     */
    private static void initializeAutoUpdater() {
        final Properties buildProperties = loadBuildProperties();
        final Properties prop = new Properties();

        prop.setProperty("service.url",
                "https://services.vendor.example/releases");
        prop.setProperty("project.name",
                "scriptouch-toolbox");
        prop.setProperty("project.icon",
                embeddedResourceToBase64("icon.png"));
        prop.setProperty("project.license",
                embeddedResourceToBase64("license.rtf"));
        prop.setProperty("project.log",
                logfile.getAbsolutePath());

        prop.setProperty("friendly.name",
                "ScripTouch Toolbox");
        prop.setProperty("friendly.description",
                "This software allows you to upgrade, modify, and debug "
                        + "ScripTouch Signature pads.");

        prop.setProperty("version.major",
                buildProperties.getProperty("version.major"));
        prop.setProperty("version.minor",
                buildProperties.getProperty("version.minor"));
        prop.setProperty("version.release",
                buildProperties.getProperty("version.release"));
        prop.setProperty("version.date",
                buildProperties.getProperty("build.date"));

        // The OS name is checked for "win" first, then "mac". Linux builds are recognized by their
        // release files, and anything else is treated as Windows.
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            prop.setProperty("artifact.name",
                    "scriptouch-toolbox-windows.exe");
            prop.setProperty("restart.command",
                    getWindowsExePath());
        } else if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            prop.setProperty("artifact.name",
                    "scriptouch-toolbox-mac.dmg");
            prop.setProperty("restart.command",
                    "/Applications/ScripTouch Toolbox.app/Contents/MacOS/universalJavaApplicationStub.sh");
        } else if (new File("/etc/lsb-release").exists()) {
            prop.setProperty("artifact.name",
                    "scriptouch-toolbox-debian.deb");
            prop.setProperty("restart.command",
                    "/usr/bin/scriptouch-toolbox");
        } else if (new File("/etc/redhat-release").exists()) {
            prop.setProperty("artifact.name",
                    "scriptouch-toolbox-redhat.rpm");
            prop.setProperty("restart.command",
                    "/usr/bin/scriptouch-toolbox");
        } else {
            // Assume Windows.
            prop.setProperty("artifact.name",
                    "scriptouch-toolbox-windows.exe");
            prop.setProperty("restart.command",
                    getWindowsExePath());
        }

        LOGGER.log(
                Level.INFO,
                "Detected artifact name: {0}",
                prop.getProperty("artifact.name")
        );

        LOGGER.log(
                Level.INFO,
                "Detected restart command: {0}",
                prop.getProperty("restart.command")
        );

        prop.setProperty("library.0.name",
                "Garrafen ProScript Java Library");
        prop.setProperty("library.0.version",
                DeviceManager.getWrapperVersion());
        prop.setProperty("library.0.website",
                "http://vendor.example");
        prop.setProperty("library.0.license",
                "Proprietary");
        prop.setProperty("library.0.description",
                "Allows communication with ProScript ScripTouch "
                    + "Signature digitizers from Java.");

        prop.setProperty("library.1.name",
                "Google Gson");
        prop.setProperty("library.1.version",
                "2.8.5");
        prop.setProperty("library.1.website",
                "https://github.com/google/gson");
        prop.setProperty("library.1.license",
                "Apache 2.0 License");
        prop.setProperty("library.1.description",
                "Allows ScripTouch Sign and Save to understand JSON.");

        prop.setProperty("library.2.name",
                "Launch4j");
        prop.setProperty("library.2.version",
                "3.9");
        prop.setProperty("library.2.website",
                "http://launch4j.sourceforge.net/");
        prop.setProperty("library.2.license",
                "MIT License");
        prop.setProperty("library.2.description",
                "Launches ScripTouch Sign and Save on Windows.");

        try {
            // If construction fails, updater stays null. The update thread then throws a
            // NullPointerException when it calls getUpdater(), and that thread ends.
            updater = new AutoUpdater(prop);
        } catch (IOException ioe) {
            LOGGER.log(
                Level.SEVERE,
                "Unable to start autoupdater.",
                ioe
            );
        }

        // The update check runs off the startup thread, so network access does not delay the GUI.
        // Each stage is gated by the updater's own policy checks.
        final Runnable r = () -> {
            try {
                if (getUpdater().shouldCheckForUpdates()) {
                    LOGGER.log(
                        Level.INFO,
                        "Checking for updates."
                    );
                    if (getUpdater().checkForUpdates()) {
                        LOGGER.log(
                            Level.INFO,
                            "Update available."
                        );
                        if (getUpdater().shouldShowUpdateDialog()) {
                            LOGGER.log(
                                Level.INFO,
                                "Showing update"
                            );
                            getUpdater().showUpdateDialog(null);
                        } else {
                            LOGGER.log(
                                Level.INFO,
                                "Not supposed to notify user for this version."
                            );
                        }
                    } else {
                        LOGGER.log(
                            Level.INFO,
                            "No updates available."
                        );
                    }
                } else {
                    LOGGER.log(
                        Level.INFO,
                        "Skipping update check, since we're not "
                                + "supposed to check yet."
                    );
                }
            } catch (IOException ioe) {
                LOGGER.log(
                    Level.WARNING,
                    "There was a problem checking for updates.",
                    ioe
                );
            }
        };

        final Thread updateThread
                = new Thread(r, "Update Checking Thread");
        updateThread.start();
    }

    @Override
    public void receiveDeviceAttachedNotification(String path, Device source) {

        this.setupLicenseDevices();

        try {
            // Dismisses the unexpected-disconnect dialog the first time any device attaches
            // afterwards, whether or not it is the same device.
            if (deviceDisconnected) {
                if (dialog != null) {
                    dialog.dispose();
                }
                deviceDisconnected = false;
            }
            // previousValues is non-null only between setExpectingDisconnect and a successful restore
            // or a failed update. A reattached device whose UUID matches the saved one gets the
            // saved calibration and output settings back.
            if (null != previousValues) {
                for (Device d : DeviceManager.getAttachedDevices()) {
                    // The connected device is skipped. Every other attached device is opened, and
                    // its UUID is compared against the saved one, until one matches.
                    if (device == null || !device.isOpen() || !device.getPath().equals(d.getPath())) {
                        d.open();
                        // Closed even when reading its UUID throws; the exception is then logged
                        // by the outer handler.
                        try {
                            if (d.getUuidString().equals(previousValues.getUuid())) {
                                previousValuesToDevice(d);
                                break;
                            }
                        } finally {
                            d.close();
                        }
                    }
                }

            }
            toolbox.setDevices(DeviceManager.getAttachedDevices());
        } catch (IOException ex) {
            LOGGER.log(
                Level.WARNING,
                msgs.getString("toolbox.error.enumerationattached"),
                ex
            );
        }

    }

    @Override
    public void receiveDeviceDetachedNotification(String path, Device dev) {

        setupLicenseDevices();

        try {
            toolbox.setDevices(DeviceManager.getAttachedDevices());
        } catch (IOException ex) {
            LOGGER.log(
                Level.WARNING,
                msgs.getString("toolbox.error.enumerationdetached"),
                ex
            );
        }
    }

    /**
     * Set a flag that notifies the reading thread that a disconnect is
     * expected.
     */
    void setExpectingDisconnect() {
        expectingDisconnect = true;
        setPreviousValues();
    }

    /**
     * Clears the flag and the saved settings after an operation that was to
     * make the device drop off has failed.
     */
    void clearExpectingDisconnect() {
        expectingDisconnect = false;
        previousValues = null;
    }

    /**
     * Saves the connected device's current settings so they can be restored
     * after it reconnects.
     */
    private void setPreviousValues() {
        try {
            // Snapshot is taken before the device disconnects. It requires a connected device;
            // device is null after disconnect.
            previousValues = new PreviousValues(device.getOutputConfiguration(), device.getCalibrationData(), device.getUuidString());
        } catch (IOException ex) {
            LOGGER.log(
                Level.WARNING,
                msgs.getString("toolbox.error.infogetfailure"),
                ex
            );
        }
    }

    /**
     * Restores the previously saved settings to a device whose UUID matches
     * the one they were saved from.
     *
     * @param d The device to set values on
     */
    private void previousValuesToDevice(Device d) {

        final JDialog progressDialog = new JDialog(
            toolbox,
            "Processing Previous Values",
            true
        );
        final JProgressBar bar = new JProgressBar(0, 500);
        progressDialog.add(BorderLayout.CENTER, bar);
        progressDialog.add(BorderLayout.NORTH, new JLabel("Setting values..."));
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        progressDialog.setSize(300, 75);
        progressDialog.setLocationRelativeTo(toolbox);
        // The modal dialog blocks whichever thread makes it visible, so it is shown from a
        // separate thread while this thread drives the restore.
        final Thread t = new Thread(
            () -> {
                progressDialog.setVisible(true);
            }
        );
        t.start();
        try {
            d.cancelCalibration();
            // Fills the bar to 400 of 500 over about 5 seconds: 201 steps of 25 ms. This gives the
            // device time after cancelling calibration before the run mode changes; the last 100
            // units track the actual writes.
            for (int i = 0; i <= 400; i += 2) {
                bar.setValue(i);
                Thread.sleep(25);
            }
            // Run mode 0 stops data streaming so the configuration writes are accepted, and run
            // mode 2 resumes streaming at the end. The other setters in this class follow the same
            // 0-then-2 bracket.
            d.setRunMode(0);
            d.setCalibrationData(previousValues.getCalibration());
            bar.setValue(425);
            d.setOutputConfiguration(previousValues.getOutputSettings());
            bar.setValue(450);
            d.clearLastError();
            bar.setValue(475);
            d.setRunMode(2);
            // Cleared only on success, so a failed restore is retried on the next attach of a
            // matching device.
            previousValues = null;
            bar.setValue(500);
        } catch (IOException | InterruptedException ex) {
            LOGGER.log(
                Level.WARNING,
                msgs.getString("toolbox.error.infosetfailure"),
                ex
            );
        }
        // Hides the dialog even when the restore failed, so the modal thread returns. A restore
        // that failed at once waits for that thread to show the dialog first, else it would appear
        // afterwards and never go. Interrupting that thread afterwards is a courtesy only.
        while (t.isAlive() && !progressDialog.isVisible()) {
            Thread.onSpinWait();
        }
        progressDialog.setVisible(false);
        t.interrupt();
    }

    /**
     * Restores the signature output settings on the connected device to
     * their defaults.
     *
     * @return The device object with changes
     * @throws IOException Throws an IOException if there is an error with
     * connection to the digitizer
     */
    Device setOutputModeFactoryDefaults() throws IOException {
        OutputConfiguration config = device.getOutputConfiguration();

        // stop data streaming
        device.setRunMode(0);

        // Bit 0x10000 of the output report selects which reset path is used. When it is clear, the
        // device is switched to EasyScript mode, saved as the default. When it is set, factory
        // settings are loaded and saved as the default.
        if ((config.getOutputReport() & 0x10000) != 0x10000) {
            device.setEasyscriptMode(true);
        } else {
            config.setLoadFactorySettings();
            config.setSaveAsDefault();
            device.setOutputConfiguration(config);
        }

        // return to data streaming mode
        device.setRunMode(2);
        return device;

    }

    /**
     * Sets the signature output rate on the connected device.
     *
     * @param packetsPerSecond The number of packets that should be sent every
     * second.
     * @throws IOException Throws an IOException if communication with the
     * device fails.
     */
    void setPacketsPerSecond(int packetsPerSecond) throws IOException {
        OutputConfiguration config = device.getOutputConfiguration();

        // Writes only when the value differs, which avoids a stop/start of streaming and a write
        // of the saved default.
        if (packetsPerSecond != config.getPacketsPerSecond()) {

            config.setPacketsPerSecond(packetsPerSecond);
            config.setSaveAsDefault();
            device.setRunMode(0);
            device.setOutputConfiguration(config);
            device.setRunMode(2);
        }
    }

    /**
     * Checks to see if the timeout value in the digitizer will change before
     * changing the signature output timeout.
     *
     * @param time The timeout to set.
     * @throws IOException Throws an IOException if communication with the
     * device fails.
     */
    void setTimeoutDelay(int time) throws IOException {
        // Screen index 2 is used when a display is reported (non-zero display id), and 1
        // otherwise. The getter selects the same index, so both read and write the same screen.
        if (device.getCapabilities().getDisplayId() != 0) {
            device.setScreenIndex(2);
        } else {
            device.setScreenIndex(1);
        }
        Screen screen = device.getScreen();

        if (time != screen.getTimeout()) {
            screen.setTimeout(time);
            device.setScreen(screen);
        }
    }

    /**
     * @return The screen timeout.
     * @throws IOException Thrown if communication with the device fails.
     */
    int getTimeoutDelay() throws IOException {
        if (device.getCapabilities().getDisplayId() != 0) {
            device.setScreenIndex(2);
        } else {
            device.setScreenIndex(1);
        }
        return device.getScreen().getTimeout();
    }

    /**
     * Checks to see if setting streaming output will change the output mode on
     * the digitizer before changing the signature output mode.
     *
     * @param streaming True for streaming output, false for command response mode.
     * @throws IOException Throws an IO Exception if communication with the
     * device fails.
     */
    void setStreamingOutput(boolean streaming) throws IOException {

        int mode;
        if (streaming) {
            // Streaming output maps to output mode 0, and command/response maps to 1.
            mode = 0;
        } else {
            mode = 1;
        }
        OutputConfiguration config = device.getOutputConfiguration();

        if (mode != config.getOutputMode()) {
            config.setOutputMode(mode);
            config.setSaveAsDefault();
            device.setRunMode(0);
            device.setOutputConfiguration(config);
            device.setRunMode(2);
        }
    }

    /**
     * Checks to see if setting compressed output will change the compression
     * mode on the digitizer before changing the signature output mode.
     *
     * @param compressed True for compressed output, false for uncompressed output.
     * @throws IOException Throws an IO Exception if communication with the
     * device fails.
     */
    void setCompressedOutput(boolean compressed) throws IOException {
        int mode;
        if (compressed) {
            // Compressed output maps to compression mode 3, and uncompressed maps to 0.
            mode = 3;
        } else {
            mode = 0;
        }
        OutputConfiguration config = device.getOutputConfiguration();

        if (mode != config.getCompressionMode()) {
            config.setCompressionMode(mode);
            config.setSaveAsDefault();
            device.setRunMode(0);
            device.setOutputConfiguration(config);
            device.setRunMode(2);

        }
    }

    /**
     * Sets whether or not card reader output is printed with a preamble.
     *
     * @param preamblePresent True if the digitizer should print out a preamble
     * with card reader output. False if the digitizer should not print out any
     * preamble.
     * @throws IOException Throws an IOException if communication with the
     * device fails.
     */
    void setCardReaderPreamble(boolean preamblePresent) throws IOException {
        device.setRunMode(0);
        PeripheralConfiguration configuration = device.getPeripheralConfiguration();
        if (preamblePresent) {
            // Mag card output 0xc prints card data with a preamble, and 0x4 prints it without one.
            configuration.setMagCardOutput(0xc);
        } else {
            configuration.setMagCardOutput(0x4);
        }
        device.setPeripheralConfiguration(configuration);
        device.setRunMode(2);
    }

    /**
     * Switches the output of the device between easyscript mode and
     * proscript output mode.
     *
     * @param proscriptOn True to turn on proscript mode. False to turn on
     * easyscript mode.
     * @throws IOException Throws an IOException if communication with the
     * device fails.
     */
    void setProscriptOutput(boolean proscriptOn) throws IOException {
        if (proscriptOn) {
            device.setProscriptMode(true);
        } else {
            device.setEasyscriptMode(true);
        }
        toolbox.resetOutputTab(device);
        // Only devices with a card reader present get the card reader tab.
        if ((device.getCapabilities().getCardReader() & 0x80) == 0x80) {
            toolbox.enableCardReaderTab(proscriptOn);
        }
    }

    /**
     * Sets the connected device to the specified device.
     *
     * @param dev The device to be the connected device from now on
     * @throws IOException Throws an IOException if the device can't be
     * opened.
     */
    public void connect(Device dev) throws IOException {
        LOGGER.log(
            Level.INFO,
            msgs.getString("toolbox.cli.connecting"),
            new Object[]{
                dev.getPath(),
                dev.getManufacturer(),
                dev.getModel()
            }
        );
        // Assigned and the listener registered before open, so input arriving as soon as the
        // device opens reaches this controller.
        this.device = dev;
        dev.registerInputListener(this);
        dev.open();
        // A new connection starts out treating read failures as unexpected.
        expectingDisconnect = false;
        toolbox.setConnectedDevice(dev);
        // Failure to read the UUID or firmware version only affects this log line. The connection
        // still proceeds and the reading thread still starts.
        try {
            LOGGER.log(
                Level.INFO,
                msgs.getString("toolbox.cli.connected"),
                new Object[]{
                    dev.getUuidString(),
                    dev.getVersionInfo().getFirmwareVersionString()
                }
            );
        } catch (IOException ioe) {
            LOGGER.log(
                Level.WARNING,
                "Unable to connect to device.",
                ioe
            );
        }
        // Start the thread that reads in data.
        thread = new Thread(new ReadingThread());
        thread.setName("ScripTouch Toolbox Reading Thread - " + dev.getPath());
        thread.start();
    }

    /**
     * Disconnects from the currently connected device.
     */
    public void disconnect() {
        disconnect(false);
    }

    /**
     * Disconnects from the currently connected device.
     *
     * @param usingLoop The function was called from the reading thread(true) or
     * the Toolbox class(false)
     */
    private void disconnect(boolean usingLoop) {
        try {
            device.close();
        } catch (IOException ioe) {
            LOGGER.log(
                Level.WARNING,
                "Unable to close device.",
                ioe
            );
        }
        // Called from the reading thread with true; joining there would wait on itself forever.
        // From the GUI, closing the device ends the read loop, and the join waits for it.
        if (!usingLoop) {
            try {
                thread.join();
            } catch (InterruptedException ex) {
                LOGGER.log(
                    Level.WARNING,
                    "Interrupted while waiting for reading thread to bleed out.",
                    ex
                );
                thread.interrupt();
            }
        }
        // After this, every accessor except setBrightness and setContrast would throw until
        // connect is called again.
        device = null;
        toolbox.setDisconnected();
    }

    /**
     * Resets the screens and regions on the connected device.
     *
     * @throws IOException Thrown if communication with the device fails.
     */
    void resetDevice() throws IOException {
        // Screens and regions are saved with the argument 90 and screen 1 is made active, only on
        // devices that support screen resources. Clearing the screen and restoring the default
        // regions happen for every device.
        if (device.getCapabilities() != null && device.getCapabilities().getSupportsScreensResources()) {
            device.setRunMode(0);
            device.saveScreensRegions(90);
            device.setActiveScreen(1);
            device.setRunMode(2);
        }
        device.clearScreen();
        device.restoreDefaultRegions();
    }

    /**
     * Reads error correction data from the connected device and converts it to
     * an ErrorCorrectionTable object.
     *
     * @return The error correction data held on the connected device.
     * @throws IOException Throws an IOException if communication with the
     * device fails.
     */
    ErrorCorrectionTable getErrorCorrectionTable() throws IOException {
        return new ErrorCorrectionTable(device.getErrorCorrectionTable());
    }

    /**
     * Sends an ErrorCorrectionTable object to the connected device to become
     * the new error correction table for the device.
     *
     * @param table The table object to be sent to the device.
     * @throws IOException Throws an IOException if communication with the
     * device fails.
     */
    void setErrorCorrectionTable(ErrorCorrectionTable table) throws IOException {
        device.setErrorCorrectionTable(table.getTable());
    }

    /**
     * Updates the firmware on the connected device using an mot data file.
     *
     * @param is The file to be read from
     * @param fui A listener notified of the status of the firmware update.
     */
    void updateFirmwareFromMot(InputStream is, FirmwareListener fui) throws IOException {
        device.updateFirmwareFromMot(is, fui);
    }

    /**
     * Updates the firmware on the connected device using an fw data file.
     *
     * @param is The file to be read from
     * @param fui A listener notified of the status of the firmware update.
     */
    void updateFirmwareFromFw(InputStream is, FirmwareListener fui) throws IOException {
        device.updateFirmwareFromFw(is, fui);
    }

    /*
     * Accessors
     */
    public String getPath() {
        return device.getPath();
    }

    CalibrationState getCalibrationState() throws IOException {
        return device.getCalibrationState();
    }

    int getProductId() {
        return device.getProductId();
    }

    int getVendorId() {
        return device.getVendorId();
    }

    public void setSerialNumber(String serialNumber) throws IOException {
        device.setSerialNumber(serialNumber);
    }

    void displayContrastPattern() throws IOException {
        Display display = device.getDisplayInfo();
        BufferedImage b = new BufferedImage(
            display.getWidth(),
            display.getHeight(),
            BufferedImage.TYPE_BYTE_GRAY
        );
        Graphics2D g = b.createGraphics();
        // Horizontal white-to-black gradient across the full display width, drawn in 8-bit
        // grayscale.
        g.setPaint(new GradientPaint(0f, 0f, Color.WHITE,
            display.getWidth(), 0f, Color.BLACK));
        g.fillRect(0, 0, display.getWidth(), display.getHeight());
        device.writeImage(0, 0, b);
    }

    public void setBrightness(int brightness) throws IOException {
        if (device == null) {
            return;
        }
        DisplaySettings settings = device.getDisplaySettings();
        settings.setBrightness(brightness);
        // The command value 0x01 is set on the settings before each write.
        settings.setSetCommand(0x01);
        device.setDisplaySettings(settings);
    }

    public void setContrast(int contrast) throws IOException {
        if (device == null) {
            return;
        }
        DisplaySettings settings = device.getDisplaySettings();
        settings.setContrast(contrast);
        settings.setSetCommand(0x01);
        device.setDisplaySettings(settings);
    }

    public void calibrate() throws IOException {
        device.calibrate();
    }

    void drawImage(int x, int y, BufferedImage image) throws IOException {
        device.writeImage(x, y, image);
    }

    Version getVersionInfo() throws IOException {
        return device.getVersionInfo();
    }

    @Override
    public void recieveMagneticStripEvent(MagneticCardSwipe cardSwipe) {
        toolbox.setSwipe(cardSwipe);
    }

    void setCommandMode() throws IOException {
        device.setRunMode(0);

    }

    private class ReadingThread implements Runnable {

        @Override
        public void run() {
            boolean error = false;
            // Loops until the device is closed or a read fails. A read failure ends the loop after
            // one attempt, and the thread then closes the device itself through disconnect(true),
            // which skips joining because it is running on this thread.
            while (device.isOpen() && !error) {
                try {
                    device.read();
                } catch (IOException ex) {
                    // expectingDisconnect is set by setExpectingDisconnect before an operation
                    // that makes the device drop off the bus, and is cleared again on connect or
                    // when that operation fails.
                    // Only an unexpected failure raises the disconnect dialog and sets
                    // deviceDisconnected, which the attach handler uses to dismiss that dialog
                    // when a device returns.
                    if (!expectingDisconnect) {
                        LOGGER.log(
                            Level.WARNING,
                            msgs.getString("toolbox.error.reading"),
                            ex
                        );
                        deviceDisconnected = true;
                        // The dialog wrapper is built once and reused. Each unexpected disconnect
                        // creates a fresh dialog from it and replaces the one held in dialog.
                        if (deviceDisconnectedMessage == null) {
                            deviceDisconnectedMessage
                                    = new DeviceDisconnectingDialog();
                            dialog = deviceDisconnectedMessage.createDialog();
                        } else {
                            dialog = deviceDisconnectedMessage.createDialog();
                        }
                    } else {
                        LOGGER.log(
                            Level.WARNING,
                            msgs.getString("toolbox.error.readingexpected"),
                            ex
                        );
                    }
                    error = true;
                }
                // Wakes any thread waiting on this controller's monitor after each read attempt,
                // including the last failing one, so a waiter is not left blocked once reading
                // stops.
                synchronized (ToolboxController.this) {
                    ToolboxController.this.notifyAll();
                }
            }
            disconnect(true);
        }
    }

    /**
     * Gets the language file used to get message text.
     *
     * @return the resource bundle containing the strings used in this
     * application.
     */
    static ResourceBundle getMsgs() {
        return msgs;
    }

    static AutoUpdater getUpdater() {
        return updater;
    }

}
