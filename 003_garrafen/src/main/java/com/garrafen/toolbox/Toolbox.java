/*
 * Builds the main Swing window. The window lists the attached devices and shows the connected
 * device's identity, display, firmware, sensor and card-reader data. It sends the user's changes
 * to the device through a ToolboxController. The controller pushes device events in through
 * setDevices, setConnectedDevice, setDisconnected and setSwipe, and the event handlers call back
 * into the controller for every device read or write. Online features take their credentials and
 * switches from Preferences and use WebService for firmware releases, licenses and device records;
 * upsertDevice keeps those records in step with the device. Connection state lives in the
 * connected flag and the identity fields that setConnectedDevice fills; firmware updates and
 * device identification run on their own threads, and calibration is polled with a Swing Timer.
 */
package com.garrafen.toolbox;

import com.garrafen.licenses.LicenseManager;
import com.garrafen.proscript.CalibrationState;
import com.garrafen.proscript.Capabilities;
import com.garrafen.proscript.Device;
import com.garrafen.proscript.DeviceManager;
import com.garrafen.proscript.DeviceStatus;
import com.garrafen.proscript.Display;
import com.garrafen.proscript.DisplaySettings;
import com.garrafen.proscript.ErrorCorrectionTable;
import com.garrafen.proscript.FirmwareListener;
import com.garrafen.proscript.OutputConfiguration;
import com.garrafen.proscript.Version;
import com.garrafen.proscript.input.MagneticCardSwipe;
import com.garrafen.toolbox.resources.Resources;
import com.garrafen.toolbox.webservice.ProxyAuthenticator;
import com.garrafen.toolbox.webservice.Release;
import com.garrafen.toolbox.webservice.devices.ScripTouchDevice;
import com.garrafen.toolbox.webservice.devices.ScripTouchProduct;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.MenuElement;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileFilter;

/**
 * Main window of the toolbox application.
 */
public class Toolbox extends JFrame {

    private static final Logger LOGGER = Logger.getLogger(Toolbox.class.getName());

    /**
     * Receives every device read and write. It is transient, so Java serialization of the frame
     * skips it. The no-argument constructor leaves it null, so every handler that uses it needs
     * the other constructor.
     */
    private transient ToolboxController tController;
    /**
     * Pixel size of the connected display, set by setConnectedDevice. showPicture scales and clips
     * images against these two values.
     */
    private int displayWidth;
    private int displayHeight;
    /**
     * True when the capabilities report a display id other than 0, or when the display info has
     * nonzero width and height. It decides whether the Display, Firmware and Sensor tabs are
     * enabled, including when Show Advanced inserts the Sensor tab.
     */
    private boolean hasDisplay;
    /**
     * Set true by setConnectedDevice and false by setDisconnected. It gates the Register Device
     * and Factory Restore menu items, the auto-connect in setDevices, the identify run's in-place
     * drawing and the calibration polling.
     */
    private boolean connected;
    /**
     * Built once with a reference to this frame and shown again each time the Online Settings item
     * is chosen, so its state persists between openings.
     */
    private final OnlineSettings onlineSettingsFrame = new OnlineSettings(this);
    private final LicenseViewer licenseViewer = new LicenseViewer();
    /**
     * UUID text of the connected device, copied from the uuid label. It is the key for the
     * WebService device lookups in registerDevice and setConnectedDevice.
     */
    private String deviceUuid;
    /**
     * Vendor and product ids of the connected device as lowercase hex padded to four digits (0x5a
     * becomes "005a"). getProduct and upsertDevice compare them with web product records.
     */
    private String vendorId;
    private String productId;
    /**
     * Serial known for the connected device, or null when reading it failed. upsertDevice and
     * promptForSerial replace it after writing a serial to the device.
     */
    private String deviceSerial;
    private javax.swing.JMenuItem about;
    private javax.swing.JLabel aspectRatio;
    private javax.swing.JCheckBoxMenuItem autoRegister;
    private javax.swing.JLabel availableFirmware;
    private javax.swing.JLabel brightnessLabel;
    private javax.swing.JSlider brightnessSlider;
    private javax.swing.JButton calibrate;
    private javax.swing.JLabel calibrationStatus;
    private javax.swing.JLabel calibrationStatusLabel;
    private javax.swing.JPanel cardReaderTab;
    private javax.swing.JMenuItem checkLicenses;
    private javax.swing.JMenuItem cleanUpLicenses;
    private javax.swing.JLabel colorDepth;
    private javax.swing.JMenu connectMenu;
    private javax.swing.JPanel connectedIcon;
    private javax.swing.JLabel contrastLabel;
    private javax.swing.JButton contrastPatternButton;
    private javax.swing.JSlider contrastSlider;
    private javax.swing.JLabel copyUUIDLabel;
    private javax.swing.JLabel deviceModel;
    private javax.swing.JLabel digitizerSize;
    private javax.swing.JMenuItem disconnect;
    private javax.swing.JPanel displayTab;
    private javax.swing.JButton downloadEct;
    private javax.swing.JButton downloadLocalFirmware;
    private javax.swing.JPanel ectDisplayWrapper;
    private javax.swing.JCheckBoxMenuItem enableOnline;
    private javax.swing.JLabel errorCorrectionLabel;
    private javax.swing.JLabel errorMessage;
    private javax.swing.JMenuItem exit;
    private javax.swing.JMenuItem factoryRestore;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JButton firmwareDownloadInternet;
    private javax.swing.JTextField firmwareFile;
    private javax.swing.JLabel firmwareFileLabel;
    private javax.swing.JRadioButton firmwareInternet;
    private javax.swing.JPanel firmwareInternetPanel;
    private javax.swing.JLabel firmwareLabel;
    private javax.swing.JRadioButton firmwareLocal;
    private javax.swing.JButton firmwareLocalBrowse;
    private javax.swing.JPanel firmwareLocalPanel;
    private javax.swing.JLabel firmwareNotification;
    private javax.swing.JProgressBar firmwareProgress;
    private javax.swing.JLabel firmwareProgressLabel;
    private javax.swing.JLabel firmwareSourceLabel;
    private javax.swing.JPanel firmwareTab;
    private javax.swing.JComboBox<Release> firmwareVersion;
    private javax.swing.JLabel firmwareVersionLabel;
    private javax.swing.JMenu helpMenu;
    private javax.swing.JMenuItem identifyDevices;
    private javax.swing.JPanel informationTab;
    private javax.swing.JLabel installedFirmware;
    private javax.swing.JLabel jCardReaderPreambleLabel;
    private javax.swing.JCheckBox jCompressCheckBox;
    private javax.swing.JRadioButton jEasyScriptRadioButton;
    private javax.swing.JLabel jOutputModeLabel;
    private javax.swing.JLabel jPacketsPerSecondLabel;
    private javax.swing.JSlider jPacketsPerSecondSlider;
    private javax.swing.JSpinner jPacketsPerSecondSpinner;
    private javax.swing.JRadioButton jPreambleExcludeRadioButton;
    private javax.swing.JRadioButton jPreambleIncludeRadioButton;
    private javax.swing.JRadioButton jProScriptRadioButton;
    private javax.swing.JButton jRestoreOutputFactoryDefaultsButton;
    private javax.swing.JCheckBox jStreamCheckBox;
    private javax.swing.JLabel jTimeoutDelayLabel;
    private javax.swing.JSlider jTimeoutDelaySlider;
    private javax.swing.JSpinner jTimeoutDelaySpinner;
    private javax.swing.JMenuItem licenses;
    private javax.swing.JMenu onlineMenu;
    private javax.swing.JMenuItem onlineSettings;
    private javax.swing.JPanel outputTab;
    private javax.swing.JButton pictureBrowse;
    private javax.swing.JLabel pictureLabel;
    private javax.swing.JTextField picturePath;
    private javax.swing.JTextField pictureX;
    private javax.swing.JLabel pictureXLabel;
    private javax.swing.JTextField pictureY;
    private javax.swing.JLabel pictureYLabel;
    private javax.swing.JMenuItem registerDevice;
    private javax.swing.JCheckBox scaleToFit;
    private javax.swing.JLabel screenResolution;
    private javax.swing.JPanel sensorTab;
    private javax.swing.JLabel serialNumber;
    private javax.swing.JLabel setSerialNumber;
    private javax.swing.JCheckBoxMenuItem showAdvanced;
    private javax.swing.JButton showPicture;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JLabel supportedRegions;
    private javax.swing.JTabbedPane tabPanel;
    private javax.swing.JTextField trackOne;
    private javax.swing.JLabel trackOneLabel;
    private javax.swing.JTextField trackThree;
    private javax.swing.JLabel trackThreeLabel;
    private javax.swing.JTextField trackTwo;
    private javax.swing.JLabel trackTwoLabel;
    private javax.swing.JButton uploadEct;
    private javax.swing.JLabel uuid;

    /**
     * Creates new form ProScript Toolbox.
     */
    public Toolbox() {
        // Passes a null controller. The window can be built this way, but handlers that reach the
        // controller need a real one.
        this(null);
    }

    /**
     * Creates a new form ProScript Toolbox.
     *
     * @param tController The controller that will handle all the device connection issues.
     */
    @SuppressWarnings("OverridableMethodCallInConstructor")
    public Toolbox(ToolboxController tController) {
        this.tController = tController;

        // The look and feel must be set before initComponents creates any component, or those
        // components keep the default look. A failure here is only logged and the window is still
        // built.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.lookandfeel"), e);
        }

        // The window icon is loaded from icon.png beside the Resources class on the class path.
        setIconImage(new ImageIcon(Resources.class.getResource("icon.png")).getImage());
        initComponents();

        // An underlined derived font and a hand cursor make the two blue labels look and act like
        // links. Their clicks go to the mouse listeners added in initComponents.
        Font font = setSerialNumber.getFont();
        @SuppressWarnings({"unchecked", "rawtypes"})
        Map attributes = new HashMap();
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        setSerialNumber.setFont(font.deriveFont(attributes));
        setSerialNumber.setCursor(new Cursor(Cursor.HAND_CURSOR));

        copyUUIDLabel.setFont(font.deriveFont(attributes));
        copyUUIDLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));

        // showAdvanced is never selected straight after initComponents, so the Sensor tab is
        // always removed here. The showAdvancedActionPerformed call below puts it back when the
        // saved preference asks for it.
        if (!showAdvanced.isSelected()) {
            tabPanel.remove(getTabIndex(sensorTab));
        }

        // A plain DefaultEditor shows the value in a non-editable text field. Values therefore
        // change only through the spinner arrows and the linked sliders.
        jPacketsPerSecondSpinner.setEditor(new JSpinner.DefaultEditor(jPacketsPerSecondSpinner));
        jTimeoutDelaySpinner.setEditor(new JSpinner.DefaultEditor(jTimeoutDelaySpinner));

        // This runs while the Sensor tab is out of the pane, so setLocalizedText gives that tab no
        // title. showAdvancedActionPerformed supplies the localized title when it inserts the tab.
        setLocalizedText();

        // Shows only the Internet panel, because firmwareInternet starts selected.
        toggleFirmwareButtons();

        // Enables the online menu items from stored preferences and applies or clears the JVM
        // proxy settings before the window appears.
        evaluateOnlineOptions();

        // Restores the saved Show Advanced choice. setSelected fires no action event, so the
        // handler is called explicitly next to insert the tab and write the preference back.
        showAdvanced.setSelected("true".equals(Preferences.get("show.advanced")));

        showAdvancedActionPerformed();

        // Centers the window on the screen. This relies on pack in initComponents having already
        // fixed the frame size.
        setLocationRelativeTo(null);
    }

    /**
     * Replaces the fixed English texts from initComponents with ToolboxController's localized
     * messages. Tab indexes come from getTabIndex, so each title lands on the right tab whether or
     * not the Sensor tab is present.
     */
    private void setLocalizedText() {
        setTitle(ToolboxController.getMsgs().getString("toolbox.gui.title"));
        fileMenu.setText(ToolboxController.getMsgs().getString("toolbox.gui.file"));
        connectMenu.setText(ToolboxController.getMsgs().getString("toolbox.gui.connect"));
        disconnect.setText(ToolboxController.getMsgs().getString("toolbox.gui.disconnect"));
        identifyDevices.setText(ToolboxController.getMsgs().getString("toolbox.gui.identifydevices"));
        showAdvanced.setText(ToolboxController.getMsgs().getString("toolbox.gui.showadvanced"));
        exit.setText(ToolboxController.getMsgs().getString("toolbox.gui.exit"));
        helpMenu.setText(ToolboxController.getMsgs().getString("toolbox.gui.help"));
        about.setText(ToolboxController.getMsgs().getString("toolbox.gui.about"));
        onlineMenu.setText(ToolboxController.getMsgs().getString("toolbox.gui.settings"));
        onlineSettings.setText(ToolboxController.getMsgs().getString("toolbox.gui.onlinesettings"));
        enableOnline.setText(ToolboxController.getMsgs().getString("toolbox.gui.enableonline"));
        autoRegister.setText(ToolboxController.getMsgs().getString("toolbox.gui.autoregister"));
        checkLicenses.setText(ToolboxController.getMsgs().getString("toolbox.gui.checklicenses"));
        cleanUpLicenses.setText(ToolboxController.getMsgs().getString("toolbox.gui.cleanuplicenses"));
        registerDevice.setText(ToolboxController.getMsgs().getString("toolbox.gui.registerdevice"));
        licenses.setText(ToolboxController.getMsgs().getString("toolbox.gui.licenseviewer"));
        tabPanel.setTitleAt(getTabIndex(informationTab), ToolboxController.getMsgs().getString("toolbox.gui.information"));
        tabPanel.setTitleAt(getTabIndex(firmwareTab), ToolboxController.getMsgs().getString("toolbox.gui.firmware"));
        tabPanel.setTitleAt(getTabIndex(displayTab), ToolboxController.getMsgs().getString("toolbox.gui.display"));
        tabPanel.setTitleAt(getTabIndex(cardReaderTab), ToolboxController.getMsgs().getString("toolbox.gui.cardreader"));
        tabPanel.setTitleAt(getTabIndex(outputTab), ToolboxController.getMsgs().getString("toolbox.gui.outputtab"));
        deviceModel.setText(ToolboxController.getMsgs().getString("toolbox.gui.model"));
        uuid.setText(ToolboxController.getMsgs().getString("toolbox.gui.uuid"));
        serialNumber.setText(ToolboxController.getMsgs().getString("toolbox.gui.serialnumber"));
        aspectRatio.setText(ToolboxController.getMsgs().getString("toolbox.gui.aspect"));
        screenResolution.setText(ToolboxController.getMsgs().getString("toolbox.gui.resolution"));
        colorDepth.setText(ToolboxController.getMsgs().getString("toolbox.gui.depth"));
        supportedRegions.setText(ToolboxController.getMsgs().getString("toolbox.gui.regions"));
        digitizerSize.setText(ToolboxController.getMsgs().getString("toolbox.gui.digitizersize"));
        installedFirmware.setText(ToolboxController.getMsgs().getString("toolbox.gui.currentfirmware"));
        availableFirmware.setText(ToolboxController.getMsgs().getString("toolbox.gui.latestfirmware"));
        firmwareSourceLabel.setText(ToolboxController.getMsgs().getString("toolbox.gui.downloadfrom"));
        firmwareInternet.setText(ToolboxController.getMsgs().getString("toolbox.gui.frominternet"));
        firmwareLocal.setText(ToolboxController.getMsgs().getString("toolbox.gui.fromcomputer"));
        firmwareVersionLabel.setText(ToolboxController.getMsgs().getString("toolbox.gui.downloadversion"));
        firmwareDownloadInternet.setText(ToolboxController.getMsgs().getString("toolbox.gui.internetdownload"));
        firmwareFileLabel.setText(ToolboxController.getMsgs().getString("toolbox.gui.firmwarefile"));
        firmwareLocalBrowse.setText(ToolboxController.getMsgs().getString("toolbox.gui.firmwarebrowse"));
        downloadLocalFirmware.setText(ToolboxController.getMsgs().getString("toolbox.gui.localdownload"));
        firmwareProgressLabel.setText(ToolboxController.getMsgs().getString("toolbox.gui.progress"));
        errorCorrectionLabel.setText(ToolboxController.getMsgs().getString("toolbox.gui.ect"));
        downloadEct.setText(ToolboxController.getMsgs().getString("toolbox.gui.downloadect"));
        uploadEct.setText(ToolboxController.getMsgs().getString("toolbox.gui.uploadect"));
        calibrate.setText(ToolboxController.getMsgs().getString("toolbox.gui.calibrate"));
        calibrationStatusLabel.setText(ToolboxController.getMsgs().getString("toolbox.gui.calibrationstatus"));
        // The calibration status reads unknown until refreshCalibrationState gets the real state
        // from a device.
        calibrationStatus.setText(ToolboxController.getMsgs().getString("toolbox.cal.unknown"));
        brightnessLabel.setText(ToolboxController.getMsgs().getString("toolbox.gui.brightness"));
        contrastLabel.setText(ToolboxController.getMsgs().getString("toolbox.gui.contrast"));
        contrastPatternButton.setText(ToolboxController.getMsgs().getString("toolbox.gui.showpattern"));
        pictureLabel.setText(ToolboxController.getMsgs().getString("toolbox.gui.picture"));
        pictureBrowse.setText(ToolboxController.getMsgs().getString("toolbox.gui.picturebrowse"));
        showPicture.setText(ToolboxController.getMsgs().getString("toolbox.gui.showpicture"));
        pictureXLabel.setText(ToolboxController.getMsgs().getString("toolbox.gui.x"));
        pictureYLabel.setText(ToolboxController.getMsgs().getString("toolbox.gui.y"));
        scaleToFit.setText(ToolboxController.getMsgs().getString("toolbox.gui.scale"));
        trackOneLabel.setText(ToolboxController.getMsgs().getString("toolbox.gui.trackone"));
        trackTwoLabel.setText(ToolboxController.getMsgs().getString("toolbox.gui.tracktwo"));
        trackThreeLabel.setText(ToolboxController.getMsgs().getString("toolbox.gui.trackthree"));
        jRestoreOutputFactoryDefaultsButton.setText(ToolboxController.getMsgs().getString("toolbox.gui.restorefactorydefaults"));
        jCompressCheckBox.setText(ToolboxController.getMsgs().getString("toolbox.gui.compressoutput"));
        jStreamCheckBox.setText(ToolboxController.getMsgs().getString("toolbox.gui.streamoutput"));
        jPacketsPerSecondLabel.setText(ToolboxController.getMsgs().getString("toolbox.gui.packetspersecond"));
        // The status bar starts disconnected; setConnectedDevice later replaces both of its
        // labels.
        statusLabel.setText(ToolboxController.getMsgs().getString("toolbox.gui.disconnected"));
        // The first argument of the firmware pattern is filled with an empty string, so the label
        // shows no version until a device connects.
        MessageFormat formatter = new MessageFormat(ToolboxController.getMsgs().getString("toolbox.gui.firmwareversion"));
        firmwareLabel.setText(formatter.format(new Object[]{""}));
    }

    /**
     * Aligns the Settings menu with stored preferences and the connection state, and applies or
     * clears the JVM-wide proxy settings. Missing credentials force online mode off and save that,
     * so the dependent items stay disabled until credentials exist. Register Device needs online
     * mode and a connection; Factory Restore needs only a connection. This is called at start, on
     * connect and disconnect, and after Enable Online is toggled.
     */
    final void evaluateOnlineOptions() {
        // Either the email or the password being empty counts as missing credentials.
        if (Preferences.getEncrypted("online.email.address").isEmpty()
            || Preferences.getEncrypted("online.password").isEmpty()) {
            enableOnline.setEnabled(false);
            enableOnline.setSelected(false);
            Preferences.set("online.enabled", "false");
            Preferences.write();
        } else {
            enableOnline.setEnabled(true);
            // With credentials present, the checkbox mirrors the saved online.enabled value. Any
            // value other than the exact string "true" means off.
            enableOnline.setSelected("true".equals(Preferences.get("online.enabled")));
        }

        autoRegister.setEnabled(enableOnline.isSelected());
        checkLicenses.setEnabled(enableOnline.isSelected());
        cleanUpLicenses.setEnabled(enableOnline.isSelected());
        registerDevice.setEnabled(enableOnline.isSelected() && this.connected);
        factoryRestore.setEnabled(this.connected);

        // The checked state of autoRegister follows its preference even while the item is
        // disabled.
        autoRegister.setSelected("true".equals(Preferences.get("online.autoregister")));

        // The host and port go into the standard JVM http and https proxy properties, which URL
        // connections opened in this process consult.
        if ("true".equals(Preferences.get("online.proxy"))) {
            System.setProperty("http.proxyHost", Preferences.get("online.proxy.host"));
            System.setProperty("http.proxyPort", Preferences.get("online.proxy.port"));
            System.setProperty("https.proxyHost", Preferences.get("online.proxy.host"));
            System.setProperty("https.proxyPort", Preferences.get("online.proxy.port"));

            // Authenticator.setDefault is process-wide. An authenticated proxy installs a
            // ProxyAuthenticator with the decrypted credentials, and every other case clears it so
            // earlier credentials are not offered.
            if ("true".equals(Preferences.get("online.proxy.needs.auth"))) {
                Authenticator.setDefault(new ProxyAuthenticator(Preferences.getEncrypted("online.proxy.auth.username"), Preferences.getEncrypted("online.proxy.auth.password")));
            } else {
                Authenticator.setDefault(null);
            }
        } else {
            // With proxy use off, the four properties are removed rather than blanked, which takes
            // the proxy out of use for later connections.
            System.getProperties().remove("http.proxyHost");
            System.getProperties().remove("http.proxyPort");
            System.getProperties().remove("https.proxyHost");
            System.getProperties().remove("https.proxyPort");
            Authenticator.setDefault(null);
        }
    }

    /**
     * Menu-driven registration. It fetches the web record for deviceUuid, creates or reconciles it
     * with prompts allowed, then associates the result with the organisation id from preferences.
     * When upsertDevice returns null, nothing is associated. upsertDevice does this when an
     * existing record's product ids differ and no web product matches. online.org.id must hold a
     * decimal integer for Integer.parseInt.
     */
    private void registerDevice() throws IOException {
        ScripTouchDevice device = WebService.getDevice(deviceUuid);

        device = upsertDevice(device, false);

        if (device != null) {
            WebService.associateDevice(device.getUuid(), Integer.parseInt(Preferences.get("online.org.id")), Preferences.getEncrypted("online.email.address"), Preferences.getEncrypted("online.password"));
        }
    }

    /**
     * Makes the web record match the connected device and returns the record the web service sends
     * back. For an existing record it corrects the product, firmware version and serial, and calls
     * the service only when something changed. Without a record it inserts a new one, which
     * requires a serial. With supressPrompts true, a missing serial is never asked for, so the
     * IOException below is raised instead.
     */
    private ScripTouchDevice upsertDevice(ScripTouchDevice device, boolean supressPrompts) throws IOException {
        if (device != null) {
            boolean dirty = false;
            // Products are compared by their vendor and product id strings. A mismatch swaps in
            // the web product matching the connected device; no match abandons the whole upsert
            // with null.
            if (!device.getProduct().getVendorId().equals(vendorId) || !device.getProduct().getProductId().equals(productId)) {
                ScripTouchProduct product = getProduct();
                if (product == null) {
                    return null;
                }
                device.setProduct(product);
                device.setProductId(product.getId());
                dirty = true;
            }
            // The firmware version is compared against the installed-firmware label text. This
            // relies on setConnectedDevice having filled that label before the upsert runs.
            if (!device.getFirmwareVersion().equals(installedFirmware.getText())) {
                device.setFirmwareVersion(installedFirmware.getText());
                dirty = true;
            }
            // With no local serial, the record's serial is normalized to the product's prefix and
            // written to the device. A failed write is ignored, and the value is still adopted
            // locally.
            if (deviceSerial == null) {
                String localSerial = fixSerial(device.getProduct().getSerialPrefix(), device.getSerial());
                try {
                    tController.setSerialNumber(localSerial);
                } catch (IOException e) {
                }
                deviceSerial = localSerial;
            } else {
                // With a local serial, the device is written only when the normalized record
                // serial differs from it. Either way, the normalized record serial replaces what
                // the device reported.
                String localSerial = fixSerial(device.getProduct().getSerialPrefix(), device.getSerial());
                if (!localSerial.equals(deviceSerial)) {
                    try {
                        tController.setSerialNumber(localSerial);
                    } catch (IOException e) {
                    }
                }
                deviceSerial = localSerial;
            }

            // deviceSerial now holds the record serial with the product prefix forced in. It
            // therefore differs from the record only when that prefix differed: prefix "AB" and
            // record "XY1234" give "AB1234", which marks the record dirty.
            if (!deviceSerial.equals(device.getSerial())) {
                device.setSerial(deviceSerial);
                dirty = true;
            }

            // Only a changed record costs an update call; an unchanged record is returned exactly
            // as it was fetched.
            if (dirty) {
                return WebService.updateDevice(device, Preferences.getEncrypted("online.email.address"), Preferences.getEncrypted("online.password"));
            }
            return device;
        }

        // A new record needs a serial, and an empty string counts as none.
        if (deviceSerial == null || deviceSerial.isEmpty()) {
            if (!supressPrompts) {
                // promptForSerial may set deviceSerial from the web record or from user input, or
                // leave it unchanged when the user cancels.
                promptForSerial();
            }

            if (deviceSerial == null || deviceSerial.isEmpty()) {
                throw new IOException("No serial number provided.");
            }
        }

        // The new record takes its uuid, serial and installed firmware from the connected device.
        // All three dates are the current time, and the glass serial and id get the fixed values
        // below.
        device = new ScripTouchDevice();
        ScripTouchProduct product = getProduct();
        device.setUuid(deviceUuid);
        device.setSerial(deviceSerial);
        device.setFirmwareVersion(installedFirmware.getText());
        device.setCreated(new Date());
        device.setLastUpdated(new Date());
        device.setManufactureDate(new Date());
        device.setGlassSerial("00000");
        device.setId(100);

        // Without a matching web product, the record is inserted with no product set.
        if (product != null) {
            device.setProduct(product);
            device.setProductId(product.getId());
        }

        return WebService.insertDevice(device, Preferences.getEncrypted("online.email.address"), Preferences.getEncrypted("online.password"));
    }

    /**
     * Replaces the first prefix.length() characters of serial with prefix: prefix "AB" and serial
     * "XY1234" give "AB1234". serial must be at least as long as prefix, or substring throws
     * StringIndexOutOfBoundsException.
     */
    private String fixSerial(String prefix, String serial) {
        return prefix + serial.substring(prefix.length());
    }

    /**
     * Scans every product from WebService for the one whose product and vendor id strings equal
     * the connected device's, and returns null when none does. equals is case-sensitive, so web
     * ids must use the same lowercase hex as formatUsbHex.
     */
    private ScripTouchProduct getProduct() throws IOException {
        for (ScripTouchProduct curProduct : WebService.getProducts()) {
            if (curProduct.getProductId().equals(productId) && curProduct.getVendorId().equals(vendorId)) {
                return curProduct;
            }
        }
        return null;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        // Builds every component and layout with fixed English texts, most of which
        // setLocalizedText replaces afterwards. Tabs are added as Information, Firmware, Output,
        // Sensor, Display, Card Reader; inserting the Sensor tab before Display later restores
        // this order. Only the two firmware source buttons share a ButtonGroup. The output mode
        // and preamble pairs do not, so their handlers unselect the partner button by hand.
        ButtonGroup firmwareSourceGroup = new ButtonGroup();
        JPanel statusBar = new JPanel();
        connectedIcon = new JPanel();
        statusLabel = new JLabel();
        firmwareLabel = new JLabel();
        tabPanel = new JTabbedPane();
        informationTab = new JPanel();
        JLabel deviceModelLabel = new JLabel();
        deviceModel = new JLabel();
        JLabel deviceUuidLabel = new JLabel();
        JLabel serialNumberLabel = new JLabel();
        JLabel supportedRegionsLabel = new JLabel();
        JLabel screenResolutionLabel = new JLabel();
        screenResolution = new JLabel();
        JLabel colorDepthLabel = new JLabel();
        colorDepth = new JLabel();
        JLabel aspectRatioLabel = new JLabel();
        aspectRatio = new JLabel();
        supportedRegions = new JLabel();
        serialNumber = new JLabel();
        uuid = new JLabel();
        setSerialNumber = new JLabel();
        JLabel digitizerSizeLabel = new JLabel();
        digitizerSize = new JLabel();
        JLabel errorMessageLabel = new JLabel();
        errorMessage = new JLabel();
        copyUUIDLabel = new JLabel();
        firmwareTab = new JPanel();
        JLabel installedFirmwareLabel = new JLabel();
        JLabel availableFirmwareLabel = new JLabel();
        installedFirmware = new JLabel();
        availableFirmware = new JLabel();
        firmwareProgress = new JProgressBar();
        firmwareProgressLabel = new JLabel();
        firmwareInternet = new JRadioButton();
        firmwareLocal = new JRadioButton();
        firmwareSourceLabel = new JLabel();
        JPanel firmwareSourcePanel = new JPanel();
        firmwareInternetPanel = new JPanel();
        firmwareVersion = new JComboBox<>();
        firmwareVersionLabel = new JLabel();
        firmwareDownloadInternet = new JButton();
        firmwareLocalPanel = new JPanel();
        firmwareFileLabel = new JLabel();
        firmwareFile = new JTextField();
        firmwareLocalBrowse = new JButton();
        downloadLocalFirmware = new JButton();
        firmwareNotification = new JLabel();
        outputTab = new JPanel();
        jCompressCheckBox = new JCheckBox();
        jStreamCheckBox = new JCheckBox();
        jPacketsPerSecondLabel = new JLabel();
        jRestoreOutputFactoryDefaultsButton = new JButton();
        jPacketsPerSecondSlider = new JSlider();
        jPacketsPerSecondSpinner = new JSpinner();
        jTimeoutDelayLabel = new JLabel();
        jTimeoutDelaySpinner = new JSpinner();
        jTimeoutDelaySlider = new JSlider();
        jOutputModeLabel = new JLabel();
        jProScriptRadioButton = new JRadioButton();
        jEasyScriptRadioButton = new JRadioButton();
        jCardReaderPreambleLabel = new JLabel();
        jPreambleIncludeRadioButton = new JRadioButton();
        jPreambleExcludeRadioButton = new JRadioButton();
        sensorTab = new JPanel();
        errorCorrectionLabel = new JLabel();
        downloadEct = new JButton();
        uploadEct = new JButton();
        calibrate = new JButton();
        ectDisplayWrapper = new JPanel();
        calibrationStatusLabel = new JLabel();
        calibrationStatus = new JLabel();
        displayTab = new JPanel();
        brightnessLabel = new JLabel();
        contrastLabel = new JLabel();
        brightnessSlider = new JSlider();
        contrastSlider = new JSlider();
        pictureLabel = new JLabel();
        picturePath = new JTextField();
        pictureBrowse = new JButton();
        pictureXLabel = new JLabel();
        pictureX = new JTextField();
        pictureYLabel = new JLabel();
        pictureY = new JTextField();
        showPicture = new JButton();
        contrastPatternButton = new JButton();
        scaleToFit = new JCheckBox();
        cardReaderTab = new JPanel();
        trackOneLabel = new JLabel();
        trackTwoLabel = new JLabel();
        trackTwo = new JTextField();
        trackOne = new JTextField();
        trackThreeLabel = new JLabel();
        trackThree = new JTextField();
        JButton clearTracksButton = new JButton();
        JMenuBar menuBar = new JMenuBar();
        fileMenu = new JMenu();
        connectMenu = new JMenu();
        disconnect = new JMenuItem();
        identifyDevices = new JMenuItem();
        JPopupMenu.Separator fileSeparator1 = new JPopupMenu.Separator();
        showAdvanced = new JCheckBoxMenuItem();
        JPopupMenu.Separator fileSeparator2 = new JPopupMenu.Separator();
        exit = new JMenuItem();
        onlineMenu = new JMenu();
        onlineSettings = new JMenuItem();
        JPopupMenu.Separator onlineSeparator1 = new JPopupMenu.Separator();
        enableOnline = new JCheckBoxMenuItem();
        autoRegister = new JCheckBoxMenuItem();
        JPopupMenu.Separator onlineSeparator2 = new JPopupMenu.Separator();
        checkLicenses = new JMenuItem();
        cleanUpLicenses = new JMenuItem();
        registerDevice = new JMenuItem();
        factoryRestore = new JMenuItem();
        helpMenu = new JMenu();
        licenses = new JMenuItem();
        JPopupMenu.Separator helpSeparator = new JPopupMenu.Separator();
        about = new JMenuItem();

        // Closing the window ends the JVM. The Exit item reaches the same path by posting a
        // WINDOW_CLOSING event.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("ScripTouch™ Toolbox");
        setName("parentFrame"); // NOI18N
        // The layouts use fixed gaps and sizes, and pack sizes the frame once from them, so the
        // frame is not resizable.
        setResizable(false);

        statusBar.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        statusBar.setPreferredSize(new Dimension(400, 20));

        // Red marks the disconnected state. setConnectedDevice turns the icon green, and clearAll
        // turns it red again.
        connectedIcon.setBackground(Color.RED);
        connectedIcon.setPreferredSize(new Dimension(30, 20));

        GroupLayout connectedIconLayout = new GroupLayout(connectedIcon);
        connectedIcon.setLayout(connectedIconLayout);
        connectedIconLayout.setHorizontalGroup(connectedIconLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 30, Short.MAX_VALUE));
        connectedIconLayout.setVerticalGroup(connectedIconLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE));

        statusLabel.setText("Disconnected");

        firmwareLabel.setText("Firmware Version:");

        GroupLayout statusBarLayout = new GroupLayout(statusBar);
        statusBar.setLayout(statusBarLayout);
        statusBarLayout.setHorizontalGroup(statusBarLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(statusBarLayout.createSequentialGroup()
                .addComponent(connectedIcon, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(statusLabel)
                .addPreferredGap(ComponentPlacement.RELATED, 363, Short.MAX_VALUE)
                .addComponent(firmwareLabel)
                .addContainerGap())
        );
        statusBarLayout.setVerticalGroup(statusBarLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(connectedIcon, GroupLayout.DEFAULT_SIZE, 16, Short.MAX_VALUE)
            .addGroup(statusBarLayout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addGroup(statusBarLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(statusLabel)
                    .addComponent(firmwareLabel)))
        );

        getContentPane().add(statusBar, BorderLayout.PAGE_END);

        deviceModelLabel.setText("Device Model:");

        deviceModel.setText("Unknown");

        deviceUuidLabel.setText("Device UUID:");

        serialNumberLabel.setText("Serial Number:");

        supportedRegionsLabel.setText("Supported Regions:");

        screenResolutionLabel.setText("Screen Resolution:");

        screenResolution.setText("240x64");

        colorDepthLabel.setText("Color Depth:");

        colorDepth.setText("Black and White");

        aspectRatioLabel.setText("Aspect Ratio:");

        aspectRatio.setText("1x5");

        supportedRegions.setText("30");

        serialNumber.setText("000000000");

        uuid.setText("00000000-0000-0000-0000-000000000000");

        setSerialNumber.setForeground(Color.BLUE);
        setSerialNumber.setText("Set Serial Number");
        // A click runs promptForSerial. clearAll hides this link, and setConnectedDevice shows it
        // again only when the device reports an empty serial.
        setSerialNumber.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                setSerialNumberMouseClicked();
            }
        });

        digitizerSizeLabel.setText("Digitizer Size (mm):");

        digitizerSize.setText("Unknown");

        errorMessageLabel.setText("Last Error Message:");

        errorMessage.setText("No Devices Connected!");

        copyUUIDLabel.setForeground(Color.BLUE);
        copyUUIDLabel.setText("Copy UUID");
        // A click copies the uuid label's text to the system clipboard. The link is hidden by
        // clearAll and shown again on connect.
        copyUUIDLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                copyUUIDLabelMouseClicked();
            }
        });

        GroupLayout informationTabLayout = new GroupLayout(informationTab);
        informationTab.setLayout(informationTabLayout);
        informationTabLayout.setHorizontalGroup(informationTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(informationTabLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(informationTabLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(errorMessageLabel)
                    .addComponent(digitizerSizeLabel)
                    .addComponent(deviceUuidLabel)
                    .addComponent(colorDepthLabel)
                    .addComponent(supportedRegionsLabel)
                    .addComponent(screenResolutionLabel)
                    .addComponent(aspectRatioLabel)
                    .addComponent(serialNumberLabel)
                    .addComponent(deviceModelLabel))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(informationTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(informationTabLayout.createSequentialGroup()
                        .addComponent(uuid)
                        .addGap(18, 18, 18)
                        .addComponent(copyUUIDLabel))
                    .addComponent(deviceModel)
                    .addComponent(supportedRegions)
                    .addComponent(colorDepth)
                    .addComponent(screenResolution)
                    .addComponent(aspectRatio)
                    .addGroup(informationTabLayout.createSequentialGroup()
                        .addComponent(serialNumber)
                        .addGap(18, 18, 18)
                        .addComponent(setSerialNumber))
                    .addComponent(digitizerSize)
                    .addComponent(errorMessage))
                .addContainerGap(165, Short.MAX_VALUE))
        );
        informationTabLayout.setVerticalGroup(informationTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(informationTabLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(informationTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(deviceModelLabel)
                    .addComponent(deviceModel))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(informationTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(deviceUuidLabel)
                    .addComponent(uuid)
                    .addComponent(copyUUIDLabel))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(informationTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(serialNumberLabel)
                    .addComponent(serialNumber)
                    .addComponent(setSerialNumber))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(informationTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(aspectRatioLabel)
                    .addComponent(aspectRatio))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(informationTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(screenResolutionLabel)
                    .addComponent(screenResolution))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(informationTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(colorDepthLabel)
                    .addComponent(colorDepth))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(informationTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(supportedRegionsLabel)
                    .addComponent(supportedRegions))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(informationTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(digitizerSizeLabel)
                    .addComponent(digitizerSize))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(informationTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(errorMessageLabel)
                    .addComponent(errorMessage))
                .addContainerGap(125, Short.MAX_VALUE))
        );

        tabPanel.addTab("Information", informationTab);

        installedFirmwareLabel.setText("Currently Installed Firmware:");

        availableFirmwareLabel.setText("Latest Available Firmware:");

        installedFirmware.setText("0.0.0");

        availableFirmware.setText("0.0.0");

        firmwareProgressLabel.setText("Firmware Download Progress");

        // Both source buttons share firmwareSourceGroup, so selecting one unselects the other.
        // Each handler then calls toggleFirmwareButtons to swap the visible panel.
        firmwareSourceGroup.add(firmwareInternet);
        firmwareInternet.setSelected(true);
        firmwareInternet.setText("Internet");
        firmwareInternet.addActionListener(evt -> firmwareInternetActionPerformed());

        firmwareSourceGroup.add(firmwareLocal);
        firmwareLocal.setText("This Computer");
        firmwareLocal.addActionListener(evt -> firmwareLocalActionPerformed());

        firmwareSourceLabel.setText("Download Firmware From:");

        firmwareSourcePanel.setLayout(new BorderLayout());

        // The list starts empty. FirmwareVersionLookupThread fills it with the releases for the
        // connected device's ids.
        firmwareVersion.setModel(new DefaultComboBoxModel<>(new Release[]{}));

        firmwareVersionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        firmwareVersionLabel.setText("Firmware Version:");

        firmwareDownloadInternet.setText("Download");
        firmwareDownloadInternet.addActionListener(evt -> firmwareDownloadInternetActionPerformed());

        GroupLayout firmwareInternetPanelLayout = new GroupLayout(firmwareInternetPanel);
        firmwareInternetPanel.setLayout(firmwareInternetPanelLayout);
        firmwareInternetPanelLayout.setHorizontalGroup(firmwareInternetPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(firmwareInternetPanelLayout.createSequentialGroup()
                .addComponent(firmwareVersionLabel, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(firmwareVersion, 0, 297, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(firmwareDownloadInternet)
                .addContainerGap())
        );
        firmwareInternetPanelLayout.setVerticalGroup(firmwareInternetPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(firmwareInternetPanelLayout.createSequentialGroup()
                .addGroup(firmwareInternetPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(firmwareVersionLabel)
                    .addComponent(firmwareVersion, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(firmwareDownloadInternet))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The Internet and local panels both sit in firmwareSourcePanel, one at the center and one
        // at the top. toggleFirmwareButtons keeps exactly one of them visible, so they share the
        // same space.
        firmwareSourcePanel.add(firmwareInternetPanel, BorderLayout.CENTER);

        firmwareFileLabel.setText("Firmware File:");

        firmwareLocalBrowse.setText("Browse");
        firmwareLocalBrowse.addActionListener(evt -> firmwareLocalBrowseActionPerformed());

        downloadLocalFirmware.setText("Download");
        downloadLocalFirmware.addActionListener(evt -> downloadLocalFirmwareActionPerformed());

        GroupLayout firmwareLocalPanelLayout = new GroupLayout(firmwareLocalPanel);
        firmwareLocalPanel.setLayout(firmwareLocalPanelLayout);
        firmwareLocalPanelLayout.setHorizontalGroup(firmwareLocalPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(firmwareLocalPanelLayout.createSequentialGroup()
                .addGroup(firmwareLocalPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(firmwareLocalPanelLayout.createSequentialGroup()
                        .addGap(83, 83, 83)
                        .addComponent(firmwareFileLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(firmwareFile, GroupLayout.DEFAULT_SIZE, 319, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(firmwareLocalBrowse))
                    .addGroup(GroupLayout.Alignment.TRAILING, firmwareLocalPanelLayout.createSequentialGroup()
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(downloadLocalFirmware, GroupLayout.PREFERRED_SIZE, 102, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        firmwareLocalPanelLayout.setVerticalGroup(firmwareLocalPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(firmwareLocalPanelLayout.createSequentialGroup()
                .addGroup(firmwareLocalPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(firmwareFileLabel)
                    .addComponent(firmwareFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(firmwareLocalBrowse))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(downloadLocalFirmware)
                .addGap(0, 55, Short.MAX_VALUE))
        );

        firmwareSourcePanel.add(firmwareLocalPanel, BorderLayout.PAGE_START);

        // The spaces reserve room beside the installed version for the update-available notice set
        // by the release lookup.
        firmwareNotification.setText("             ");

        GroupLayout firmwareTabLayout = new GroupLayout(firmwareTab);
        firmwareTab.setLayout(firmwareTabLayout);
        firmwareTabLayout.setHorizontalGroup(firmwareTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(firmwareSourcePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(firmwareTabLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(firmwareTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(firmwareProgress, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(firmwareTabLayout.createSequentialGroup()
                        .addGroup(firmwareTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(firmwareTabLayout.createSequentialGroup()
                                .addGroup(firmwareTabLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                    .addComponent(firmwareSourceLabel)
                                    .addComponent(availableFirmwareLabel)
                                    .addComponent(installedFirmwareLabel))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(firmwareTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(firmwareTabLayout.createSequentialGroup()
                                        .addComponent(installedFirmware)
                                        .addGap(18, 18, 18)
                                        .addComponent(firmwareNotification))
                                    .addComponent(availableFirmware)
                                    .addGroup(firmwareTabLayout.createSequentialGroup()
                                        .addComponent(firmwareInternet)
                                        .addPreferredGap(ComponentPlacement.UNRELATED)
                                        .addComponent(firmwareLocal))))
                            .addComponent(firmwareProgressLabel))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        firmwareTabLayout.setVerticalGroup(firmwareTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(firmwareTabLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(firmwareTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(installedFirmwareLabel)
                    .addComponent(installedFirmware)
                    .addComponent(firmwareNotification))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(firmwareTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(availableFirmwareLabel)
                    .addComponent(availableFirmware))
                .addGap(18, 18, 18)
                .addGroup(firmwareTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(firmwareSourceLabel)
                    .addComponent(firmwareInternet)
                    .addComponent(firmwareLocal))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(firmwareSourcePanel, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(firmwareProgressLabel)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(firmwareProgress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(106, Short.MAX_VALUE))
        );

        tabPanel.addTab("Firmware", firmwareTab);

        jCompressCheckBox.setText("Compress output");
        jCompressCheckBox.addActionListener(evt -> jCompressCheckBoxActionPerformed());

        jStreamCheckBox.setText("Stream output");
        jStreamCheckBox.addActionListener(evt -> jStreamCheckBoxActionPerformed());

        jPacketsPerSecondLabel.setText("Packets per second");

        jRestoreOutputFactoryDefaultsButton.setText("Restore factory defaults");
        jRestoreOutputFactoryDefaultsButton.addActionListener(evt -> jRestoreOutputFactoryDefaultsButtonActionPerformed());

        // The slider and the spinner both use the range 10..500 with default 250, so a value
        // copied between them never falls outside the other's range.
        jPacketsPerSecondSlider.setMaximum(500);
        jPacketsPerSecondSlider.setMinimum(10);
        jPacketsPerSecondSlider.setValue(250);
        jPacketsPerSecondSlider.addChangeListener((ChangeEvent evt) -> jPacketsPerSecondSliderStateChanged());

        jPacketsPerSecondSpinner.setModel(new SpinnerNumberModel(250, 10, 500, 1));
        jPacketsPerSecondSpinner.addChangeListener((ChangeEvent evt) -> jPacketsPerSecondSpinnerStateChanged());

        jTimeoutDelayLabel.setText("Timeout Delay");

        // The timeout spinner and slider both use the range 5..60 with default 15.
        // setOutputTabValues clamps device values into the same range before showing them.
        jTimeoutDelaySpinner.setModel(new SpinnerNumberModel(15, 5, 60, 1));
        jTimeoutDelaySpinner.setMinimumSize(new Dimension(47, 20));
        jTimeoutDelaySpinner.setPreferredSize(new Dimension(47, 20));
        jTimeoutDelaySpinner.addChangeListener((ChangeEvent evt) -> jTimeoutDelaySpinnerStateChanged());

        jTimeoutDelaySlider.setMaximum(60);
        jTimeoutDelaySlider.setMinimum(5);
        jTimeoutDelaySlider.setValue(15);
        jTimeoutDelaySlider.addChangeListener((ChangeEvent evt) -> jTimeoutDelaySliderStateChanged());

        jOutputModeLabel.setText("Output Mode:");

        jProScriptRadioButton.setText("ProScript Mode");
        jProScriptRadioButton.addActionListener(evt -> jProScriptRadioButtonActionPerformed());

        jEasyScriptRadioButton.setText("EasyScript Mode");
        jEasyScriptRadioButton.addActionListener(evt -> jEasyScriptRadioButtonActionPerformed());

        jCardReaderPreambleLabel.setText("Card Reader Preamble:");

        jPreambleIncludeRadioButton.setText("Include");
        jPreambleIncludeRadioButton.addActionListener(evt -> jPreambleIncludeRadioButtonActionPerformed());

        jPreambleExcludeRadioButton.setText("Exclude");
        jPreambleExcludeRadioButton.addActionListener(evt -> jPreambleExcludeRadioButtonActionPerformed());

        GroupLayout outputTabLayout = new GroupLayout(outputTab);
        outputTab.setLayout(outputTabLayout);
        outputTabLayout.setHorizontalGroup(outputTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, outputTabLayout.createSequentialGroup()
                .addGap(38, 38, 38)
                .addGroup(outputTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jRestoreOutputFactoryDefaultsButton)
                    .addGroup(outputTabLayout.createSequentialGroup()
                        .addGap(12, 12, 12)
                        .addGroup(outputTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jOutputModeLabel)
                            .addComponent(jCardReaderPreambleLabel)
                            .addGroup(outputTabLayout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addGroup(outputTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jEasyScriptRadioButton)
                                    .addComponent(jProScriptRadioButton)
                                    .addComponent(jPreambleIncludeRadioButton)
                                    .addComponent(jPreambleExcludeRadioButton))))))
                .addPreferredGap(ComponentPlacement.RELATED, 98, Short.MAX_VALUE)
                .addGroup(outputTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPacketsPerSecondSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTimeoutDelayLabel)
                    .addComponent(jTimeoutDelaySlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPacketsPerSecondSpinner, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTimeoutDelaySpinner, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jCompressCheckBox)
                    .addGroup(outputTabLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(jPacketsPerSecondLabel)
                        .addComponent(jStreamCheckBox)))
                .addGap(69, 69, 69))
        );
        outputTabLayout.setVerticalGroup(outputTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(outputTabLayout.createSequentialGroup()
                .addGap(48, 48, 48)
                .addGroup(outputTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jRestoreOutputFactoryDefaultsButton)
                    .addComponent(jCompressCheckBox))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jStreamCheckBox)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(outputTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jPacketsPerSecondLabel)
                    .addComponent(jOutputModeLabel))
                .addGap(10, 10, 10)
                .addGroup(outputTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jPacketsPerSecondSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jProScriptRadioButton))
                .addGap(0, 0, 0)
                .addGroup(outputTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPacketsPerSecondSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jEasyScriptRadioButton))
                .addGroup(outputTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(outputTabLayout.createSequentialGroup()
                        .addGap(12, 12, 12)
                        .addComponent(jTimeoutDelayLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jTimeoutDelaySpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jTimeoutDelaySlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(outputTabLayout.createSequentialGroup()
                        .addGap(24, 24, 24)
                        .addComponent(jCardReaderPreambleLabel)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(jPreambleIncludeRadioButton)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jPreambleExcludeRadioButton)))
                .addContainerGap(48, Short.MAX_VALUE))
        );

        tabPanel.addTab("Output", outputTab);

        errorCorrectionLabel.setText("Error Correction Table");

        downloadEct.setText("Download ECT");
        downloadEct.addActionListener(evt -> downloadEctActionPerformed());

        uploadEct.setText("Upload ECT");
        uploadEct.addActionListener(evt -> uploadEctActionPerformed());

        calibrate.setText("Calibrate Device");
        calibrate.addActionListener(evt -> calibrateActionPerformed());

        // No layout manager is used here. drawErrorCorrection places the table panel with explicit
        // bounds computed from the wrapper's width and insets.
        ectDisplayWrapper.setLayout(null);

        calibrationStatusLabel.setText("Calibration Status:");

        calibrationStatus.setText("Unknown");

        GroupLayout sensorTabLayout = new GroupLayout(sensorTab);
        sensorTab.setLayout(sensorTabLayout);
        sensorTabLayout.setHorizontalGroup(sensorTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(ectDisplayWrapper, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(sensorTabLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(sensorTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(sensorTabLayout.createSequentialGroup()
                        .addComponent(downloadEct, GroupLayout.PREFERRED_SIZE, 155, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(uploadEct, GroupLayout.PREFERRED_SIZE, 159, GroupLayout.PREFERRED_SIZE))
                    .addComponent(errorCorrectionLabel)
                    .addGroup(sensorTabLayout.createSequentialGroup()
                        .addComponent(calibrationStatusLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(calibrationStatus)))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(calibrate, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE)
                .addContainerGap())
        );
        sensorTabLayout.setVerticalGroup(sensorTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(sensorTabLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(errorCorrectionLabel)
                .addGap(3, 3, 3)
                .addComponent(ectDisplayWrapper, GroupLayout.PREFERRED_SIZE, 136, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(sensorTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(downloadEct)
                    .addComponent(uploadEct)
                    .addComponent(calibrate))
                .addGap(18, 18, 18)
                .addGroup(sensorTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(calibrationStatusLabel)
                    .addComponent(calibrationStatus))
                .addContainerGap(85, Short.MAX_VALUE))
        );

        tabPanel.addTab("Sensor", sensorTab);

        brightnessLabel.setText("Brightness:");

        contrastLabel.setText("Contrast:");

        // The sliders keep JSlider's default range of 0..100 until setConnectedDevice sets their
        // maximums from the device's level counts.
        brightnessSlider.setMajorTickSpacing(20);
        brightnessSlider.setMinorTickSpacing(5);
        brightnessSlider.setPaintTicks(true);
        brightnessSlider.addChangeListener((ChangeEvent evt) -> brightnessSliderStateChanged());

        contrastSlider.setMajorTickSpacing(20);
        contrastSlider.setMinorTickSpacing(5);
        contrastSlider.setPaintTicks(true);
        contrastSlider.addChangeListener((ChangeEvent evt) -> contrastSliderStateChanged());

        pictureLabel.setText("Show Picture on Display:");

        pictureBrowse.setText("Browse");
        pictureBrowse.addActionListener(evt -> pictureBrowseActionPerformed());

        pictureXLabel.setText("X:");

        pictureYLabel.setText("Y:");

        showPicture.setText("Show Picture");
        showPicture.addActionListener(evt -> showPictureActionPerformed());

        contrastPatternButton.setText("Show Contrast Pattern");
        contrastPatternButton.addActionListener(evt -> contrastPatternButtonActionPerformed());

        scaleToFit.setText("Scale to Fit");

        GroupLayout displayTabLayout = new GroupLayout(displayTab);
        displayTab.setLayout(displayTabLayout);
        displayTabLayout.setHorizontalGroup(displayTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(displayTabLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(displayTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(displayTabLayout.createSequentialGroup()
                        .addGroup(displayTabLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(contrastLabel)
                            .addComponent(brightnessLabel))
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addGroup(displayTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(contrastSlider, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(brightnessSlider, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addGroup(displayTabLayout.createSequentialGroup()
                        .addGroup(displayTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(picturePath, GroupLayout.PREFERRED_SIZE, 346, GroupLayout.PREFERRED_SIZE)
                            .addComponent(pictureLabel)
                            .addGroup(displayTabLayout.createSequentialGroup()
                                .addComponent(pictureXLabel)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(pictureX, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(pictureYLabel)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(pictureY, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(scaleToFit)))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(displayTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(pictureBrowse, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(showPicture, GroupLayout.DEFAULT_SIZE, 184, Short.MAX_VALUE)))
                    .addGroup(GroupLayout.Alignment.TRAILING, displayTabLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(contrastPatternButton)))
                .addContainerGap())
        );
        displayTabLayout.setVerticalGroup(displayTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(displayTabLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(displayTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(brightnessSlider, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(brightnessLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(displayTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(contrastSlider, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(contrastLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(contrastPatternButton)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(pictureLabel)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(displayTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(picturePath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(pictureBrowse))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(displayTabLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(pictureXLabel)
                    .addComponent(pictureX, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(pictureYLabel)
                    .addComponent(pictureY, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(showPicture)
                    .addComponent(scaleToFit))
                .addContainerGap(124, Short.MAX_VALUE))
        );

        tabPanel.addTab("Display", displayTab);

        trackOneLabel.setText("Track 1:");

        trackTwoLabel.setText("Track 2:");

        trackThreeLabel.setText("Track 3:");

        clearTracksButton.setText("Clear");
        clearTracksButton.setToolTipText("");
        clearTracksButton.addActionListener(evt -> clearMsrTrackDataButtonActionPerformed());

        GroupLayout cardReaderTabLayout = new GroupLayout(cardReaderTab);
        cardReaderTab.setLayout(cardReaderTabLayout);
        cardReaderTabLayout.setHorizontalGroup(cardReaderTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(cardReaderTabLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(cardReaderTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(trackTwo)
                    .addComponent(trackOne)
                    .addComponent(trackThree)
                    .addGroup(cardReaderTabLayout.createSequentialGroup()
                        .addGroup(cardReaderTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(trackOneLabel)
                            .addComponent(trackTwoLabel)
                            .addComponent(trackThreeLabel)
                            .addComponent(clearTracksButton))
                        .addGap(0, 479, Short.MAX_VALUE)))
                .addContainerGap())
        );
        cardReaderTabLayout.setVerticalGroup(cardReaderTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(cardReaderTabLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(trackOneLabel)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(trackOne, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(trackTwoLabel)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(trackTwo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(trackThreeLabel)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(trackThree, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(clearTracksButton)
                .addContainerGap(126, Short.MAX_VALUE))
        );

        tabPanel.addTab("Card Reader", cardReaderTab);

        getContentPane().add(tabPanel, BorderLayout.PAGE_START);

        fileMenu.setText("File");

        connectMenu.setText("Connect");
        fileMenu.add(connectMenu);

        disconnect.setText("Disconnect");
        // Disabled until setConnectedDevice enables it; setDisconnected disables it again.
        disconnect.setEnabled(false);
        disconnect.addActionListener(evt -> disconnectActionPerformed());
        fileMenu.add(disconnect);

        identifyDevices.setText("Identify Devices");
        identifyDevices.addActionListener(evt -> identifyDevicesActionPerformed());
        fileMenu.add(identifyDevices);
        fileMenu.add(fileSeparator1);

        showAdvanced.setText("Show Advanced");
        showAdvanced.addActionListener(evt -> showAdvancedActionPerformed());
        fileMenu.add(showAdvanced);
        fileMenu.add(fileSeparator2);

        exit.setText("Exit");
        exit.addActionListener(evt -> exitActionPerformed());
        fileMenu.add(exit);

        menuBar.add(fileMenu);

        onlineMenu.setText("Settings");

        onlineSettings.setText("Online Settings");
        onlineSettings.addActionListener(evt -> onlineSettingsActionPerformed());
        onlineMenu.add(onlineSettings);
        onlineMenu.add(onlineSeparator1);

        enableOnline.setText("Enable Online");
        // The online items start disabled; the constructor's call to evaluateOnlineOptions enables
        // them from preferences.
        enableOnline.setEnabled(false);
        enableOnline.addActionListener(evt -> enableOnlineActionPerformed());
        onlineMenu.add(enableOnline);

        autoRegister.setText("Auto Register Devices");
        autoRegister.setEnabled(false);
        autoRegister.addActionListener(evt -> autoRegisterActionPerformed());
        onlineMenu.add(autoRegister);
        onlineMenu.add(onlineSeparator2);

        checkLicenses.setText("Check for Licenses");
        checkLicenses.setEnabled(false);
        checkLicenses.addActionListener(evt -> checkLicensesActionPerformed());
        onlineMenu.add(checkLicenses);

        cleanUpLicenses.setText("Clean up Licenses");
        cleanUpLicenses.setEnabled(false);
        cleanUpLicenses.addActionListener(evt -> cleanUpLicensesActionPerformed());
        onlineMenu.add(cleanUpLicenses);

        registerDevice.setText("Register Device");
        registerDevice.setEnabled(false);
        registerDevice.addActionListener(evt -> registerDeviceActionPerformed());
        onlineMenu.add(registerDevice);

        factoryRestore.setText("Factory Restore Regions");
        factoryRestore.setEnabled(false);
        factoryRestore.addActionListener(evt -> factoryRestoreActionPerformed());
        onlineMenu.add(factoryRestore);

        menuBar.add(onlineMenu);

        helpMenu.setText("Help");

        licenses.setText("License Viewer");
        licenses.addActionListener(evt -> licensesActionPerformed());
        helpMenu.add(licenses);
        helpMenu.add(helpSeparator);

        about.setText("About");
        about.addActionListener(evt -> aboutActionPerformed());
        helpMenu.add(about);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        // pack sizes the frame from the layouts' preferred sizes, which the constructor's
        // setLocationRelativeTo then uses for centering.
        pack();
    }

    /**
     * Choosing a source only swaps the visible panel; nothing is downloaded until a Download
     * button is pressed.
     */
    private void firmwareInternetActionPerformed() {
        toggleFirmwareButtons();
    }

    /**
     * Flashes the firmware release chosen in the list. The installed version is compared with the
     * release's major, minor and release numbers to choose the confirmation text: same version, a
     * downgrade when the installed one is after the release, or a plain upgrade. On Yes, download
     * and update run on a new thread. Progress arrives through ToolboxFirmwareListener.
     */
    private void firmwareDownloadInternetActionPerformed() {
        Object selectedItem = firmwareVersion.getSelectedItem();
        // The instanceof test also rejects a null selection when the list is empty, so nothing
        // happens then.
        if (selectedItem instanceof Release) {
            final Release selectedRelease = (Release) selectedItem;

            try {
                Version tVersion = tController.getVersionInfo();
                int answer;
                if (tVersion.firmwareEquals(selectedRelease.getVersionMajor(), selectedRelease.getVersionMinor(), selectedRelease.getVersionRelease())) {
                    answer = javax.swing.JOptionPane.showConfirmDialog(
                            this,
                            ToolboxController.getMsgs().getString("toolbox.gui.firmwaresame"),
                            ToolboxController.getMsgs().getString("toolbox.gui.firmwareconfirmtitle"),
                            JOptionPane.YES_NO_OPTION);
                } else if (tVersion.firmwareAfter(selectedRelease.getVersionMajor(), selectedRelease.getVersionMinor(), selectedRelease.getVersionRelease())) {
                    answer = javax.swing.JOptionPane.showConfirmDialog(
                            this,
                            ToolboxController.getMsgs().getString("toolbox.gui.firmwareolder"),
                            ToolboxController.getMsgs().getString("toolbox.gui.firmwareconfirmtitle"),
                            JOptionPane.YES_NO_OPTION);
                } else {
                    answer = javax.swing.JOptionPane.showConfirmDialog(
                            this,
                            ToolboxController.getMsgs().getString("toolbox.gui.firmwareconfirm"),
                            ToolboxController.getMsgs().getString("toolbox.gui.firmwareconfirmtitle"),
                            JOptionPane.YES_NO_OPTION);
                }

                // The stream comes from WebService for the chosen release and the controller's
                // vendor and product ids in four-digit hex. try-with-resources closes it after the
                // update returns or fails.
                final Runnable updateRunnable = () -> {
                    try (InputStream firmwareStream = WebService.getFirmwareFile(selectedRelease, formatUsbHex(tController.getVendorId()), formatUsbHex(tController.getProductId()))) {
                        // The controller is told to expect a disconnect before flashing. An
                        // IOException clears that mark so it does not outlive the failed attempt.
                        tController.setExpectingDisconnect();
                        tController.updateFirmwareFromFw(firmwareStream, new ToolboxFirmwareListener());
                    } catch (IOException e1) {
                        tController.clearExpectingDisconnect();
                        LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.firmwareupdate"), e1);
                        JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.firmwareupdatedialog")).format(new Object[]{e1.getMessage()}), ToolboxController.getMsgs().getString("toolbox.error.firmwareupdatetitle"), JOptionPane.ERROR_MESSAGE);
                    }
                };

                // A No, or a closed dialog, simply discards the prepared runnable.
                if (answer == JOptionPane.YES_OPTION) {
                    new Thread(updateRunnable).start();
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.firmwareupdate"), e);
                JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.firmwareupdatedialog")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.error.firmwareupdatetitle"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Reads the error correction table from the device and writes it to a chosen file as
     * S-records; "download" here means from device to file. The chooser starts at the value of the
     * picture path field and lists only folders and .dat or .mot files, matched
     * case-insensitively.
     */
    private void downloadEctActionPerformed() {
        //Create a file chooser
        JFileChooser jfc = new JFileChooser(picturePath.getText());
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.addChoosableFileFilter(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return true;
                }
                String fileName = file.getName().toLowerCase();
                return fileName.endsWith(".dat") || fileName.endsWith(".mot");
            }

            @Override
            public String getDescription() {
                return ToolboxController.getMsgs().getString("toolbox.filetype.ect");
            }
        });

        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // FileWriter creates or truncates the chosen file before the table is read from the
            // device. A failed read can therefore leave the file empty.
            try (FileWriter writer = new FileWriter(jfc.getSelectedFile())) {
                ErrorCorrectionTable ect = tController.getErrorCorrectionTable();
                ect.toSrecord(writer);
                JOptionPane.showMessageDialog(
                        this,
                        new MessageFormat(ToolboxController.getMsgs().getString("toolbox.gui.ectexportdialog")).format(new Object[]{jfc.getSelectedFile()}),
                        ToolboxController.getMsgs().getString("toolbox.gui.ectexporttitle"),
                        JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.ectexport"), e);
                JOptionPane.showMessageDialog(
                        this,
                        new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.ectexportdialog")).format(new Object[]{e.getMessage()}),
                        ToolboxController.getMsgs().getString("toolbox.error.ectexporttitle"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The reverse of downloadEctActionPerformed. It parses an S-record file into a table and
     * writes that table to the device, using the same chooser start and file filter. A parse or
     * write failure is logged and shown with the exception message.
     */
    private void uploadEctActionPerformed() {
        //Create a file chooser
        JFileChooser jfc = new JFileChooser(picturePath.getText());
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.addChoosableFileFilter(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return true;
                }
                String fileName = file.getName().toLowerCase();
                return fileName.endsWith(".dat") || fileName.endsWith(".mot");
            }

            @Override
            public String getDescription() {
                return ToolboxController.getMsgs().getString("toolbox.filetype.ect");
            }
        });

        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try (BufferedReader reader = new BufferedReader(new FileReader(jfc.getSelectedFile()))) {
                ErrorCorrectionTable ect = ErrorCorrectionTable.fromSrecord(reader);
                tController.setErrorCorrectionTable(ect);
                JOptionPane.showMessageDialog(
                        this,
                        ToolboxController.getMsgs().getString("toolbox.gui.ectimportdialog"),
                        ToolboxController.getMsgs().getString("toolbox.gui.ectimporttitle"),
                        JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.ectimport"), e);
                JOptionPane.showMessageDialog(
                        this,
                        new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.ectimportdialog")).format(new Object[]{e.getMessage()}),
                        ToolboxController.getMsgs().getString("toolbox.error.ectimporttitle"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Starts calibration on the device, then polls its state every second through
     * CalibrationTimerTask. The zero initial delay shows the first state at once, and the timer
     * stops itself when calibration ends.
     */
    private void calibrateActionPerformed() {
        try {
            tController.calibrate();
            Timer tmr = new Timer(1000, new CalibrationTimerTask());
            tmr.setInitialDelay(0);
            tmr.start();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.calibration"), e);
            JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.calibrationdialog")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.error.calibrationtitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void firmwareLocalActionPerformed() {
        toggleFirmwareButtons();
    }

    private void contrastPatternButtonActionPerformed() {
        try {
            tController.displayContrastPattern();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.contrastpattern"), e);
            JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.contrastpatterndialog")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.error.contrastpatterntitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The brightness is sent only once a drag has ended, so one drag costs a single device write.
     * Programmatic setValue calls, as in setConnectedDevice and clearAll, are never adjusting and
     * reach the device too.
     */
    private void brightnessSliderStateChanged() {
        try {
            if (!brightnessSlider.getValueIsAdjusting() && brightnessSlider.getValue() >= 0) {
                tController.setBrightness(brightnessSlider.getValue());
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.brightness"), e);
            JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.brightnessdialog")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.error.brightnesstitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same rule as brightness: only settled, non-negative values go to tController.setContrast.
     */
    private void contrastSliderStateChanged() {
        try {
            if (!contrastSlider.getValueIsAdjusting() && contrastSlider.getValue() >= 0) {
                tController.setContrast(contrastSlider.getValue());
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.contrast"), e);
            JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.contrastdialog")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.error.contrasttitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Lets the user pick an image. Only folders and files ending in .png, .jpg, .jpeg, .gif or
     * .bmp are listed, compared in lowercase; the chosen absolute path fills the picture field.
     */
    private void pictureBrowseActionPerformed() {
        //Create a file chooser
        JFileChooser jfc = new JFileChooser(picturePath.getText());
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.addChoosableFileFilter(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return true;
                }
                String fileName = file.getName().toLowerCase();
                for (String ext : new String[]{".png", ".jpg", ".jpeg", ".gif", ".bmp"}) {
                    if (fileName.endsWith(ext)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public String getDescription() {
                return ToolboxController.getMsgs().getString("toolbox.filetype.images");
            }
        });

        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            picturePath.setText(jfc.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Draws the chosen image on the device display at the typed X and Y. An unparsable coordinate
     * falls back to 0 with a warning. Scale to Fit resizes by the smaller of the width and height
     * ratios. Anything past the right or bottom edge is cut off, and the result is painted over
     * white before going to tController.drawImage.
     */
    private void showPictureActionPerformed() {
        String imagePath = picturePath.getText();
        File fPath = new File(imagePath);

        // The empty-path check comes first, so the unreadable-file message is kept for paths that
        // name something.
        if (imagePath.isEmpty()) {
            JOptionPane.showMessageDialog(this, ToolboxController.getMsgs().getString("toolbox.error.imageemptydialog"), ToolboxController.getMsgs().getString("toolbox.error.imageemptytitle"), JOptionPane.ERROR_MESSAGE);
            return;
        } else if (!fPath.exists() || !fPath.canRead()) {
            JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.imageunreadabledialog")).format(new Object[]{fPath.getAbsolutePath()}), ToolboxController.getMsgs().getString("toolbox.error.imageunreadabletitle"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            BufferedImage img = ImageIO.read(fPath);
            int posX = 0;
            int posY = 0;
            try {
                posX = Integer.parseInt(pictureX.getText());
            } catch (NumberFormatException e) {
                LOGGER.log(Level.WARNING, "Unable to parse x coordinate.", e);
            }
            try {
                posY = Integer.parseInt(pictureY.getText());
            } catch (NumberFormatException e) {
                LOGGER.log(Level.WARNING, "Unable to parse y coordinate.", e);
            }

            //Scale the picture to fit the screen
            if (scaleToFit.isSelected()) {
                // A 240x64 display and a 480x320 image give ratios 0.5 and 0.2. The smaller one,
                // 0.2, yields 96x64, so the whole image fits. An image smaller than the display
                // gets a ratio above 1 and is enlarged.
                double wRatio = (double) displayWidth / img.getWidth();
                double hRatio = (double) displayHeight / img.getHeight();
                double ratio = wRatio < hRatio ? wRatio : hRatio;

                BufferedImage scaledImage = new BufferedImage((int) (img.getWidth() * ratio), (int) (img.getHeight() * ratio), BufferedImage.TYPE_INT_ARGB);
                AffineTransform at = new AffineTransform();
                at.scale(ratio, ratio);
                AffineTransformOp scaleOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
                img = scaleOp.filter(img, scaledImage);
            }

            //Clip X and Y
            boolean clipX = posX + img.getWidth() > displayWidth;
            boolean clipY = posY + img.getHeight() > displayHeight;

            BufferedImage drawImage;
            if (clipX || clipY) {
                int width = img.getWidth();
                int height = img.getHeight();
                if (clipX) {
                    width = img.getWidth() - (posX + img.getWidth() - displayWidth);
                }
                if (clipY) {
                    height = img.getHeight() - (posY + img.getHeight() - displayHeight);
                }
                drawImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            } else {
                drawImage = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
            }

            // Filling with white first, then drawing the image at the canvas origin, turns
            // transparent pixels white and drops whatever lies past the canvas edge.
            Graphics2D g = drawImage.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, drawImage.getWidth(), drawImage.getHeight());
            g.drawImage(img, 0, 0, null);

            tController.drawImage(posX, posY, drawImage);
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.imageproblem"), e);
            JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.imageproblemdialog")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.error.imageproblemtitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Fills the firmware file field. Only folders and .fw or .mot files are offered, and the
     * chooser starts at the value of the picture path field.
     */
    private void firmwareLocalBrowseActionPerformed() {
        //Create a file chooser
        JFileChooser jfc = new JFileChooser(picturePath.getText());
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.addChoosableFileFilter(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return true;
                }
                String fileName = file.getName().toLowerCase();
                return fileName.endsWith(".fw") || fileName.endsWith(".mot");
            }

            @Override
            public String getDescription() {
                return ToolboxController.getMsgs().getString("toolbox.filetype.firmware");
            }
        });

        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            firmwareFile.setText(jfc.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * After confirmation, flashes the file named in the firmware path field on a new thread. The
     * device is put in command mode first. A name ending in .mot, in any letter case, goes to
     * updateFirmwareFromMot; any other name goes to updateFirmwareFromFw.
     */
    private void downloadLocalFirmwareActionPerformed() {
        if (JOptionPane.showConfirmDialog(
                this,
                ToolboxController.getMsgs().getString("toolbox.gui.firmwarelocalconfirmdialog"),
                ToolboxController.getMsgs().getString("toolbox.gui.firmwarelocalconfirmtitle"),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            final Runnable updateRunnable = () -> {
                // The disconnect mark is set before the file is opened, so a missing file also
                // reaches the catch that clears it.
                tController.setExpectingDisconnect();
                try (InputStream firmwareStream = new FileInputStream(firmwareFile.getText())) {
                    tController.setCommandMode();
                    if (firmwareFile.getText().toLowerCase().endsWith(".mot")) {
                        tController.updateFirmwareFromMot(firmwareStream, new ToolboxFirmwareListener());
                    } else {
                        tController.updateFirmwareFromFw(firmwareStream, new ToolboxFirmwareListener());
                    }
                } catch (IOException e1) {
                    tController.clearExpectingDisconnect();
                    LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.localfirmware"), e1);
                    JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.localfirmwaredialog")).format(new Object[]{e1.getMessage()}), ToolboxController.getMsgs().getString("toolbox.error.localfirmwaretitle"), JOptionPane.ERROR_MESSAGE);
                }
            };

            new Thread(updateRunnable).start();
        }
    }

    private void disconnectActionPerformed() {
        tController.disconnect();
    }

    /**
     * Posting WINDOW_CLOSING runs the same close handling as the title-bar button, which ends the
     * application under EXIT_ON_CLOSE.
     */
    private void exitActionPerformed() {
        this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    private void setSerialNumberMouseClicked() {
        promptForSerial();
    }

    /**
     * Adds or removes the Sensor tab and saves the choice. The tab returns just before Display,
     * its place in initComponents, and is enabled only when the connected device has a display.
     * Removal is skipped when getTabIndex reports -1 because the tab is absent.
     */
    private void showAdvancedActionPerformed() {
        if (!showAdvanced.isSelected()) {
            int sensorTabIndex = getTabIndex(sensorTab);
            if (sensorTabIndex > 0) {
                tabPanel.remove(sensorTabIndex);
            }
        } else {
            tabPanel.insertTab(ToolboxController.getMsgs().getString("toolbox.gui.sensor"), null, sensorTab, null, getTabIndex(displayTab));
            tabPanel.setEnabledAt(getTabIndex(sensorTab), hasDisplay);
        }
        Preferences.set("show.advanced", showAdvanced.isSelected() ? "true" : "false");
        Preferences.write();
    }

    private void aboutActionPerformed() {
        ToolboxController.getUpdater().showAboutDialog();
    }

    /**
     * The spinner and slider update each other. The loop stops because setting an unchanged value
     * fires no further change event, and only the slider handler writes to the device.
     */
    private void jPacketsPerSecondSpinnerStateChanged() {
        jPacketsPerSecondSlider.setValue((int) jPacketsPerSecondSpinner.getValue());
    }

    /**
     * Every settled slider value is sent to the device, including values copied from the spinner
     * or set by setOutputTabValues, because a programmatic setValue is never marked as adjusting.
     */
    private void jPacketsPerSecondSliderStateChanged() {
        jPacketsPerSecondSpinner.setValue(jPacketsPerSecondSlider.getValue());

        if (!jPacketsPerSecondSlider.getValueIsAdjusting()) {
            int pps = jPacketsPerSecondSlider.getValue();
            try {
                tController.setPacketsPerSecond(pps);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.outputconfiguration"), e);
                JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.outputconfigurationdialog")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.error.outputconfigurationtitle"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Resets the output settings on the device and redraws the Output tab from the device the
     * controller returns. That tab is enabled only for devices whose capabilities were read, which
     * setOutputTabValues needs.
     */
    private void jRestoreOutputFactoryDefaultsButtonActionPerformed() {
        try {
            Device d = tController.setOutputModeFactoryDefaults();
            setOutputTabValues(d);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.outputconfiguration"), e);
            JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.outputconfigurationdialog")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.error.outputconfigurationtitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void licensesActionPerformed() {
        licenseViewer.setVisible(true);
    }

    private void jCompressCheckBoxActionPerformed() {
        try {
            tController.setCompressedOutput(jCompressCheckBox.isSelected());
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.outputconfiguration"), e);
            JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.outputconfigurationdialog")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.error.outputconfigurationtitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void jStreamCheckBoxActionPerformed() {
        try {
            tController.setStreamingOutput(jStreamCheckBox.isSelected());
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.outputconfiguration"), e);
            JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.outputconfigurationdialog")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.error.outputconfigurationtitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Copies the uuid label's text to the system clipboard with no clipboard owner.
     */
    private void copyUUIDLabelMouseClicked() {
        StringSelection stringSelection = new StringSelection(uuid.getText());
        Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
        clpbrd.setContents(stringSelection, null);
    }

    /**
     * Runs on a named background thread, because it opens every attached device in turn and writes
     * to each one.
     */
    private void identifyDevicesActionPerformed() {
        Thread thread = new Thread(new IdentifyingDevices());
        thread.setName("Identifying Devices");
        thread.start();
    }

    /**
     * Mirror of the packets-per-second pair: only the slider handler writes the timeout delay to
     * the device.
     */
    private void jTimeoutDelaySpinnerStateChanged() {
        jTimeoutDelaySlider.setValue((int) jTimeoutDelaySpinner.getValue());
    }

    private void jTimeoutDelaySliderStateChanged() {
        jTimeoutDelaySpinner.setValue(jTimeoutDelaySlider.getValue());

        if (!jTimeoutDelaySlider.getValueIsAdjusting()) {
            int timeoutDelay = jTimeoutDelaySlider.getValue();
            try {
                tController.setTimeoutDelay(timeoutDelay);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.outputconfiguration"), e);
                JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.outputconfigurationdialog")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.error.outputconfigurationtitle"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The two mode buttons belong to no ButtonGroup, so the other one is unselected by hand. If
     * the controller call fails, the selection flips back to the other mode.
     */
    private void jProScriptRadioButtonActionPerformed() {
        jEasyScriptRadioButton.setSelected(false);
        try {
            tController.setProscriptOutput(true);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.outputswitchfail"), e);
            jProScriptRadioButton.setSelected(false);
            jEasyScriptRadioButton.setSelected(true);
        }
    }

    /**
     * Same pattern as the other mode button. A failed switch reselects jProScriptRadioButton.
     */
    private void jEasyScriptRadioButtonActionPerformed() {
        jProScriptRadioButton.setSelected(false);
        try {
            tController.setProscriptOutput(false);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.outputswitchfail"), e);
            jEasyScriptRadioButton.setSelected(false);
            jProScriptRadioButton.setSelected(true);
        }
    }

    /**
     * Empties the three track fields only; the device is not contacted.
     */
    private void clearMsrTrackDataButtonActionPerformed() {
        trackOne.setText("");
        trackTwo.setText("");
        trackThree.setText("");
    }

    /**
     * Runs registerDevice on the event thread. A failure is shown with its message and also
     * logged.
     */
    private void registerDeviceActionPerformed() {
        try {
            registerDevice();
            JOptionPane.showMessageDialog(this, ToolboxController.getMsgs().getString("toolbox.gui.successfulregister"), ToolboxController.getMsgs().getString("toolbox.gui.successfulregister.title"), JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.gui.problemregister")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.gui.problemregister.title"), JOptionPane.ERROR_MESSAGE);
            LOGGER.log(Level.WARNING, "Problem registering device.", e);
        }
    }

    /**
     * After confirmation, downloads a fresh license file first and only then deletes every other
     * .lic file in each license directory, so a failed download leaves existing licenses
     * untouched. Deletion failures are gathered into one newline-separated message. The final
     * dialog receives the deleted count, the new file's path and, on errors, that message.
     */
    private void cleanUpLicensesActionPerformed() {
        boolean error = false;
        StringBuilder errorStr = new StringBuilder();
        int deletedCount = 0;
        int cleanupAccepted = JOptionPane.showConfirmDialog(this, ToolboxController.getMsgs().getString("toolbox.gui.licensefilecleanupconfirm"), ToolboxController.getMsgs().getString("toolbox.gui.licensefilecleanupconfirm.title"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);

        if (cleanupAccepted == JOptionPane.YES_OPTION) {
            File licenseFile;
            try {
                licenseFile = downloadLicense();
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.gui.licensefiledownloadfailure")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.gui.licensefiledownloadfailure.title"), JOptionPane.ERROR_MESSAGE);
                LOGGER.log(Level.WARNING, "Problem downloading license file for cleanup.", e);
                return;
            }

            // Directories that do not exist or are not directories are skipped. listFiles
            // returning null, as on an I/O error, is also skipped.
            for (File directory : LicenseManager.getLicensePath()) {
                if (directory.exists() && directory.isDirectory()) {
                    File files[] = directory.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            // The freshly downloaded file is kept by comparing File objects. Files
                            // without the .lic suffix, matched case-sensitively, are never
                            // touched.
                            if (!file.equals(licenseFile) && file.getName().endsWith(".lic")) {
                                if (!file.delete()) {
                                    error = true;
                                    if (errorStr.length() > 0) {
                                        errorStr.append('\n');
                                    }
                                    errorStr.append(ToolboxController.getMsgs().getString("toolbox.gui.problemdeleting")).append(file.getAbsolutePath());
                                } else {
                                    deletedCount++;
                                }
                            }
                        }
                    }
                }
            }

            if (!error) {
                JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.gui.successfulcleanup")).format(new Object[]{deletedCount, licenseFile.getAbsolutePath()}), ToolboxController.getMsgs().getString("toolbox.gui.successfulcleanup.title"), JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.gui.problemcleanup")).format(new Object[]{deletedCount, licenseFile.getAbsolutePath(), errorStr.toString()}), ToolboxController.getMsgs().getString("toolbox.gui.problemcleanup.title"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Downloads the current license file into the first usable license path and shows its
     * canonical path.
     */
    private void checkLicensesActionPerformed() {
        try {
            File licFile = downloadLicense();
            JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.gui.licensefiledownloadsuccess")).format(new Object[]{licFile.getCanonicalPath()}), ToolboxController.getMsgs().getString("toolbox.gui.licensefiledownloadsuccess.title"), JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.gui.licensefiledownloadfailure")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.gui.licensefiledownloadfailure.title"), JOptionPane.ERROR_MESSAGE);
            LOGGER.log(Level.WARNING, "Problem downloading license file.", e);
        }
    }

    /**
     * Only saves the choice; it takes effect on the next setConnectedDevice.
     */
    private void autoRegisterActionPerformed() {
        Preferences.set("online.autoregister", autoRegister.isSelected() ? "true" : "false");
        Preferences.write();
    }

    /**
     * Saves the choice and reruns evaluateOnlineOptions, so the dependent items follow at once.
     */
    private void enableOnlineActionPerformed() {
        Preferences.set("online.enabled", enableOnline.isSelected() ? "true" : "false");
        Preferences.write();

        evaluateOnlineOptions();
    }

    private void onlineSettingsActionPerformed() {
        onlineSettingsFrame.setVisible(true);
    }

    /**
     * After confirmation, resets the device and then restores its output defaults. Any failure,
     * including a runtime one, is only logged, with no dialog.
     */
    private void factoryRestoreActionPerformed() {
        if (JOptionPane.showConfirmDialog(this, ToolboxController.getMsgs().getString("toolbox.gui.restoredefaultsconfim"), ToolboxController.getMsgs().getString("toolbox.gui.restoredefaults.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            try {
                tController.resetDevice();
                Device newDevice = tController.setOutputModeFactoryDefaults();
                // As on connect, a device with no capabilities report has no Output tab to redraw.
                if (newDevice.getCapabilities() != null) {
                    setOutputTabValues(newDevice);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.factoryreset"), e);
            }
        }
    }

    /**
     * The preamble buttons are not grouped, so both are set explicitly before the device write. A
     * failed write is only logged, and the buttons stay as clicked.
     */
    private void jPreambleIncludeRadioButtonActionPerformed() {
        jPreambleExcludeRadioButton.setSelected(false);
        jPreambleIncludeRadioButton.setSelected(true);
        try {
            tController.setCardReaderPreamble(true);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.cardreaderpreamble"), e);
        }
    }

    /**
     * Mirror of the include handler, writing false for the preamble.
     */
    private void jPreambleExcludeRadioButtonActionPerformed() {
        jPreambleIncludeRadioButton.setSelected(false);
        jPreambleExcludeRadioButton.setSelected(true);
        try {
            tController.setCardReaderPreamble(false);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.cardreaderpreamble"), e);
        }
    }

    /**
     * Fetches the license file and moves it into the first license directory that exists or can be
     * created and that accepts the rename. A directory that fails at either step is skipped. When
     * none works, an IOException with a localized message is thrown.
     */
    private File downloadLicense() throws IOException {
        File licFile = WebService.getLicenseFile(Preferences.getEncrypted("online.email.address"), Preferences.getEncrypted("online.password"));
        for (File directory : LicenseManager.getLicensePath()) {
            try {
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IOException("Unable to create path: " + directory.getAbsolutePath());
                }
                File newFile = new File(directory.getAbsolutePath() + File.separator + licFile.getName());
                // File.renameTo reports failure by returning false rather than throwing, so a
                // refused move just falls through to the next directory.
                if (licFile.renameTo(newFile)) {
                    return newFile;
                }
            } catch (IOException e) {
                // try the next license path
            }
        }
        throw new IOException(ToolboxController.getMsgs().getString("toolbox.gui.nowritablelicensepath"));
    }

    /**
     * Called when the connection ends. connected is cleared first, so polling timers stop at their
     * next tick. evaluateOnlineOptions runs last and disables Register Device and Factory Restore.
     */
    void setDisconnected() {
        connected = false;
        disconnect.setEnabled(false);
        clearAll();
        disableAll();
        clearConnectMenuChecks();
        evaluateOnlineOptions();
    }

    /**
     * Unchecks every checkbox item one level below the Connect menu's sub-elements. A JMenu's
     * first sub-element is its popup menu, whose sub-elements are the device items.
     */
    private void clearConnectMenuChecks() {
        for (MenuElement m : connectMenu.getSubElements()) {
            for (MenuElement e : m.getSubElements()) {
                if (e instanceof JCheckBoxMenuItem) {
                    ((JCheckBoxMenuItem) e).setSelected(false);
                }
            }
        }
    }

    /**
     * Exactly one of the two firmware panels is visible, chosen by whether the Internet button is
     * selected.
     */
    private void toggleFirmwareButtons() {
        if (firmwareInternet.isSelected()) {
            firmwareLocalPanel.setVisible(false);
            firmwareInternetPanel.setVisible(true);
        } else {
            firmwareLocalPanel.setVisible(true);
            firmwareInternetPanel.setVisible(false);
        }
    }

    /**
     * Fills each track field with its data when that track's status is 0, or with a localized
     * status text otherwise; for example, status 17 shows the corrupt-track message.
     */
    void setSwipe(MagneticCardSwipe swipe) {
        if (swipe.getTrackOneStatus() == 0) {
            trackOne.setText(swipe.getTrackOne());
        } else {
            trackOne.setText(getCardStatus(swipe.getTrackOneStatus()));
        }
        if (swipe.getTrackTwoStatus() == 0) {
            trackTwo.setText(swipe.getTrackTwo());
        } else {
            trackTwo.setText(getCardStatus(swipe.getTrackTwoStatus()));
        }
        if (swipe.getTrackThreeStatus() == 0) {
            trackThree.setText(swipe.getTrackThree());
        } else {
            trackThree.setText(getCardStatus(swipe.getTrackThreeStatus()));
        }
    }

    /**
     * Maps track status codes 0, 1, 16 and 17 to their messages; any other code gets the
     * unknown-status text.
     */
    private String getCardStatus(int status) {
        switch (status) {
            case 0:
                return ToolboxController.getMsgs().getString("toolbox.track.valid");
            case 1:
                return ToolboxController.getMsgs().getString("toolbox.track.parity");
            case 16:
                return ToolboxController.getMsgs().getString("toolbox.track.unknownfmt");
            case 17:
                return ToolboxController.getMsgs().getString("toolbox.track.corrupt");
            default:
                return ToolboxController.getMsgs().getString("toolbox.track.unknown");
        }
    }

    /**
     * Sets only the tabbed pane's own enabled flag. Per-tab states are set separately in
     * setConnectedDevice.
     */
    protected void disableAll() {
        tabPanel.setEnabled(false);
    }

    protected void enableAll() {
        tabPanel.setEnabled(true);
    }

    /**
     * Returns every device field to an empty state. The Internet source is reselected and the
     * panels are swapped to match, both link labels are hidden, and the first tab is shown.
     * Setting the sliders to 0 fires their change listeners just as a user move would.
     */
    protected void clearAll() {
        deviceModel.setText("");
        uuid.setText("");
        serialNumber.setText("");
        aspectRatio.setText("");
        screenResolution.setText("");
        colorDepth.setText("");
        supportedRegions.setText("");
        setSerialNumber.setVisible(false);
        digitizerSize.setText("");
        installedFirmware.setText("");
        availableFirmware.setText("");
        firmwareNotification.setText("");
        firmwareInternet.setSelected(true);
        firmwareLocal.setSelected(false);
        toggleFirmwareButtons();
        firmwareFile.setText("");
        errorMessage.setText("");
        copyUUIDLabel.setVisible(false);
        // setSelectedIndex(0) on an empty combo box would throw, hence the count check.
        if (firmwareVersion.getItemCount() > 0) {
            firmwareVersion.setSelectedIndex(0);
        }
        firmwareProgress.setValue(0);
        brightnessSlider.setValue(0);
        contrastSlider.setValue(0);
        picturePath.setText("");
        pictureX.setText("0");
        pictureY.setText("0");
        trackOne.setText("");
        trackTwo.setText("");
        trackThree.setText("");
        statusLabel.setText(ToolboxController.getMsgs().getString("toolbox.gui.disconnected"));
        connectedIcon.setBackground(Color.RED);
        firmwareLabel.setText("");
        tabPanel.setSelectedIndex(0);
    }

    /**
     * Rebuilds the Connect menu from the given devices, labelling items "1-model", "2-model" and
     * so on. Three known driver names get a 16x16 icon; other names get none. Checking an item
     * connects its device after dropping any current connection, and unchecking disconnects. The
     * connected device, matched by path, is shown checked. Any item reached while nothing is
     * connected is checked and connected at once.
     */
    public void setDevices(Device[] devices) {
        connectMenu.removeAll();
        int i = 1;
        for (final Device device : devices) {
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem();

            //Find the image for the device driver
            try {
                String driverName = device.getDriverName();
                Image img = null;
                // The resource image is chosen by exact driver name. A failed image read only
                // costs the icon, and the item is still added.
                if ("REAL".equals(driverName)) {
                    img = ImageIO.read(Resources.class.getResource("usb-device.png"));
                } else if ("MSRDP".equals(driverName)) {
                    img = ImageIO.read(Resources.class.getResource("rdp-device.png"));
                } else if ("CITRIXVC".equals(driverName)) {
                    img = ImageIO.read(Resources.class.getResource("citrix-device.png"));
                }
                if (img != null) {
                    Image dimg = img.getScaledInstance(16, 16, Image.SCALE_SMOOTH);
                    item.setIcon(new ImageIcon(dimg));
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Unknown proscript driver.", e);
            }

            // The listener runs after the click has already toggled the item, so isSelected
            // reports the new state.
            item.addActionListener(evt -> {
                if (!item.isSelected()) {
                    tController.disconnect();
                } else {
                    try {
                        if (connected) {
                            tController.disconnect();
                        }
                        // After a successful connect, all items are unchecked and this one is
                        // checked again, so only one item shows as checked.
                        tController.connect(device);
                        clearConnectMenuChecks();
                        item.setSelected(true);
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.connecting"), e);
                        JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.connectingdialog")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.error.connectingtitle"), JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            item.setText(i + "-" + device.getModel());
            connectMenu.add(item);
            // connected is read again for each item, so auto-connect applies only to items reached
            // while it is still false.
            if (connected && device.getPath().equals(tController.getPath())) {
                item.setSelected(true);
            } else if (!connected) {
                try {
                    item.setSelected(true);
                    tController.connect(device);
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.autoconnect"), e);
                    JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.autoconnectdialog")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.error.autoconnecttitle"), JOptionPane.ERROR_MESSAGE);
                }
            }
            i++;
        }
    }

    /**
     * Fills the window from a newly connected device. It starts a background release lookup and
     * reads display, version, serial, capabilities and status. From these it derives the tabs and
     * controls that apply, then loads the Output tab and the error correction table. An
     * IOException from the core reads shows one dialog and skips the rest of that block. The
     * online sync after it still runs.
     */
    void setConnectedDevice(Device device) {
        connected = true;
        disconnect.setEnabled(true);

        enableAll();
        // The model line shows manufacturer, model and hex ids; vendor 0x18fb with product 0x5a
        // reads "(18fb:005a)".
        deviceModel.setText(device.getManufacturer() + " " + device.getModel() + " (" + formatUsbHex(device.getVendorId()) + ":" + formatUsbHex(device.getProductId()) + ")");

        vendorId = formatUsbHex(device.getVendorId());
        productId = formatUsbHex(device.getProductId());

        // The release lookup runs off the event thread. Its constructor empties the version list
        // right away, on this thread.
        Thread firmwareThread = new Thread(new FirmwareVersionLookupThread(formatUsbHex(device.getVendorId()), formatUsbHex(device.getProductId())));
        firmwareThread.setName("Firmware Version Lookup Thread - " + device.getPath());
        firmwareThread.start();

        try {
            Display displayInfo = device.getDisplayInfo();
            Version version = device.getVersionInfo();

            Capabilities capabilities = null;
            DisplaySettings displaySettings = null;

            // This default text stays only for vendor 0x18fb with firmware not after 3.0.0. Every
            // other vendor, and 0x18fb after 3.0.0, has its serial read; a failed read sets
            // deviceSerial to null and keeps the default text.
            String sn = ToolboxController.getMsgs().getString("toolbox.gui.notsupported");
            if (device.getVendorId() == 0x18fb && version.firmwareAfter(3, 0, 0)) {
                try {
                    sn = device.getSerialNumber();
                    deviceSerial = sn;
                } catch (IOException e) {
                    deviceSerial = null;
                    LOGGER.log(Level.WARNING, "Unable to get device serial number and version is greater than 3.0.0.", e);
                }
            } else if (device.getVendorId() != 0x18fb) {
                try {
                    sn = device.getSerialNumber();
                    deviceSerial = sn;
                } catch (IOException e) {
                    deviceSerial = null;
                    LOGGER.log(Level.WARNING, "Unable to get device serial number from non-garrafen device", e);
                }
            }

            // Capabilities follow the same pattern, with a 3.4.61 threshold for vendor 0x18fb.
            // When capabilities stay null, later steps rely on display info alone and the Output
            // tab stays disabled.
            if (device.getVendorId() == 0x18fb && version.firmwareAfter(3, 4, 61)) {
                try {
                    capabilities = device.getCapabilities();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Unable to get device capabilities and firmware is greater than 3.4.61.", e);
                }
            } else if (device.getVendorId() != 0x18fb) {
                try {
                    capabilities = device.getCapabilities();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Unable to get device capabilities from non-garrafen device", e);
                }
            }

            // The aspect ratio divides both sides by their greatest common divisor: 240x64 has gcd
            // 16 and shows as 15x4.
            int gcd = gcd(displayInfo.getWidth(), displayInfo.getHeight());
            int aspectWidth = displayInfo.getWidth() / gcd;
            int aspectHeight = displayInfo.getHeight() / gcd;

            //Set initial GUI state
            uuid.setText(device.getUuidString());
            copyUUIDLabel.setVisible(true);
            deviceUuid = uuid.getText();
            // An empty serial shows the unset text and reveals the Set Serial Number link. This
            // code only ever shows the link, never hides it.
            serialNumber.setText(sn.isEmpty() ? ToolboxController.getMsgs().getString("toolbox.gui.unset") : sn);
            if (sn.isEmpty()) {
                setSerialNumber.setVisible(true);
            }

            screenResolution.setText(displayInfo.getWidth() + "x" + displayInfo.getHeight());
            // Color depths of 1, 4 and 24 bits get names; any other value leaves the label as it
            // was.
            switch (displayInfo.getColorDepth()) {
                case 1:
                    colorDepth.setText(ToolboxController.getMsgs().getString("toolbox.gui.blackandwhite"));
                    break;
                case 4:
                    colorDepth.setText(ToolboxController.getMsgs().getString("toolbox.gui.grayscale"));
                    break;
                case 24:
                    colorDepth.setText(ToolboxController.getMsgs().getString("toolbox.gui.fullcolor"));
                    break;
                default:
                    break;
            }
            supportedRegions.setText(Integer.toString(displayInfo.getRegionCount()));
            aspectRatio.setText(aspectWidth + "x" + aspectHeight);

            // This label text is what upsertDevice compares and stores as the record's firmware
            // version.
            installedFirmware.setText(version.getFirmwareVersionString());

            displayWidth = displayInfo.getWidth();
            displayHeight = displayInfo.getHeight();

            if (capabilities != null) {
                digitizerSize.setText(capabilities.getDigitizerWidth() + "x" + capabilities.getDigitizerHeight());
            } else {
                digitizerSize.setText("Unknown");
            }

            try {
                DeviceStatus status = device.getDeviceStatus();
                // A last error of 0 means no error. Otherwise the device's own error text is
                // preferred; codes 0x11 and 0x31 get fixed descriptions, and the code is printed
                // in decimal, so 0x11 shows as 17.
                if (status.getLastError() == 0) {
                    errorMessage.setForeground(Color.black);
                    errorMessage.setText("No errors detected");
                } else {
                    errorMessage.setForeground(Color.red);
                    if (status.getErrorInfo() != null && !status.getErrorInfo().isEmpty()) {
                        errorMessage.setText(status.getErrorInfo());
                    } else {
                        switch (status.getLastError()) {
                            case 0x11:
                                errorMessage.setText("Error correction table invalid (error code " + status.getLastError() + ")");
                                break;
                            case 0x31:
                                errorMessage.setText("ASIC Frequency Test Failed (error code " + status.getLastError() + ")");
                                break;
                            default:
                                errorMessage.setText("Error code " + status.getLastError() + " detected");
                                break;
                        }
                    }
                    LOGGER.log(Level.WARNING, "Detected an error code in device status: code={0}, message={1}", new Object[]{status.getLastError(), status.getErrorInfo()});
                }
            } catch (IOException e) {
                errorMessage.setForeground(Color.black);
                errorMessage.setText("Unknown");
                LOGGER.log(Level.WARNING, "Unable to get the device status.", e);
            }

            // The status bar turns green and shows the model and installed firmware version. The
            // formatter is reused for the second pattern through applyPattern.
            connectedIcon.setBackground(Color.green);
            MessageFormat formatter = new MessageFormat(ToolboxController.getMsgs().getString("toolbox.gui.connected"));
            statusLabel.setText(formatter.format(new Object[]{device.getModel()}));
            formatter.applyPattern(ToolboxController.getMsgs().getString("toolbox.gui.firmwareversion"));
            firmwareLabel.setText(formatter.format(new Object[]{version.getFirmwareVersionString()}));

            // A device still in calibration mode gets the same one-second polling as the Calibrate
            // button. An IOException here also ends the block and skips the tab setup below.
            if (refreshCalibrationState()) {
                Timer tmr = new Timer(1000, new CalibrationTimerTask());
                tmr.setInitialDelay(0);
                tmr.start();
            }

            // A display counts as present when the capabilities name a display id other than 0, or
            // when the display info has nonzero width and height.
            hasDisplay = (capabilities != null && capabilities.getDisplayId() != 0) || (displayInfo.getHeight() != 0 && displayInfo.getWidth() != 0);

            //If we have a display, try to read the settings from it!
            if (hasDisplay) {
                // A failed settings read still keeps hasDisplay true; the sliders then keep their
                // current values.
                try {
                    displaySettings = device.getDisplaySettings();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Found ancient ST1500, pretending we have a display even though we can't prove it.", e);
                }
            }

            //Decide what tabs to display
            boolean hasOutput = false;
            if (capabilities != null) {
                try {
                    // Bit 0 of the mag card output in the peripheral configuration enables the
                    // Card Reader tab. If that read fails, a card reader capability of exactly 1
                    // decides instead. Without capabilities, the tab's enabled state is left as it
                    // was.
                    boolean magCardOutput = (1 & device.getPeripheralConfiguration().getMagCardOutput()) == 1;

                    tabPanel.setEnabledAt(getTabIndex(cardReaderTab), magCardOutput);
                } catch (IOException e) {
                    tabPanel.setEnabledAt(getTabIndex(cardReaderTab), capabilities.getCardReader() == 1);
                }

                if (hasDisplay) {
                    // A slider's maximum is the level count minus one, so levels run 0..n-1. Under
                    // 20 levels every step gets a tick: 16 levels give 0..15 with ticks of 1,
                    // while 64 levels give 0..63 with major ticks every 20.
                    brightnessSlider.setMaximum(capabilities.getBrightnessLevels() - 1);
                    if (capabilities.getBrightnessLevels() < 20) {
                        brightnessSlider.setMajorTickSpacing(1);
                        brightnessSlider.setMinorTickSpacing(1);
                    } else {
                        brightnessSlider.setMajorTickSpacing(20);
                        brightnessSlider.setMinorTickSpacing(5);
                    }
                    contrastSlider.setMaximum(capabilities.getContrastLevels() - 1);
                    if (capabilities.getContrastLevels() < 20) {
                        contrastSlider.setMajorTickSpacing(1);
                        contrastSlider.setMinorTickSpacing(1);
                    } else {
                        contrastSlider.setMajorTickSpacing(20);
                        contrastSlider.setMinorTickSpacing(5);
                    }
                }

                // compression, throttling, or buffer/stream is supported
                // if any of them are capable of running we should display the panel
                hasOutput = capabilities.isCompressionSupported() || capabilities.isThrottlingSupported() || (capabilities.isBufferingSupported() && capabilities.isStreamingSupported());
            } else if (hasDisplay) {
                // Without capabilities but with a display, both sliders use 0..100 with ticks of
                // 20 and 5.
                brightnessSlider.setMaximum(100);
                brightnessSlider.setMajorTickSpacing(20);
                brightnessSlider.setMinorTickSpacing(5);
                contrastSlider.setMaximum(100);
                contrastSlider.setMajorTickSpacing(20);
                contrastSlider.setMinorTickSpacing(5);
            }
            // getTabIndex finds tabs by component, so these calls work whether or not the Sensor
            // tab is present.
            tabPanel.setEnabledAt(getTabIndex(displayTab), hasDisplay);
            tabPanel.setEnabledAt(getTabIndex(outputTab), hasOutput);

            // setOutputTabValues sets the packets-per-second spinner and possibly the timeout
            // controls. Their slider handlers send changed settled values back to the device.
            if (hasOutput) {
                setOutputTabValues(device);
            }

            if (hasDisplay) {
                // The stored brightness and contrast are applied after the slider maximums are
                // set, so values above the old 0..100 range are not clamped. These setValue calls
                // also fire the change handlers, which write the values back to the device.
                if (displaySettings != null) {
                    brightnessSlider.setValue(displaySettings.getBrightness());
                    contrastSlider.setValue(displaySettings.getContrast());
                }

                brightnessSlider.setEnabled(true);
                contrastSlider.setEnabled(true);
                pictureX.setEnabled(true);
                pictureY.setEnabled(true);
                picturePath.setEnabled(true);
                pictureBrowse.setEnabled(true);
                showPicture.setEnabled(true);
                tabPanel.setEnabledAt(getTabIndex(firmwareTab), true);
                // The Sensor tab may be absent, so its index is checked first. The Firmware tab
                // shares the display's enabled state.
                if (getTabIndex(sensorTab) >= 0) {
                    tabPanel.setEnabledAt(getTabIndex(sensorTab), true);
                }
            } else {
                screenResolution.setText(ToolboxController.getMsgs().getString("toolbox.gui.na"));
                colorDepth.setText(ToolboxController.getMsgs().getString("toolbox.gui.na"));
                brightnessSlider.setEnabled(false);
                contrastSlider.setEnabled(false);
                pictureX.setEnabled(false);
                pictureY.setEnabled(false);
                picturePath.setEnabled(false);
                pictureBrowse.setEnabled(false);
                showPicture.setEnabled(false);
                tabPanel.setEnabledAt(getTabIndex(firmwareTab), false);
                if (getTabIndex(sensorTab) >= 0) {
                    tabPanel.setEnabledAt(getTabIndex(sensorTab), false);
                }
            }

            // The table is wrapped from the device's raw table and drawn at the aspect ratio.
            // Upload ECT is enabled only when the current table is not valid.
            ErrorCorrectionTable ect = new ErrorCorrectionTable(device.getErrorCorrectionTable());
            drawErrorCorrection(ect, aspectWidth, aspectHeight);
            uploadEct.setEnabled(!ect.isValid());
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.deviceinfo"), e);
            JOptionPane.showMessageDialog(this, new MessageFormat(ToolboxController.getMsgs().getString("toolbox.error.deviceinfodialog")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.error.deviceinfotitle"), JOptionPane.ERROR_MESSAGE);
        }

        // Runs after the try block whatever happened inside it, so the menu state reflects
        // connected being true.
        evaluateOnlineOptions();
        if ("true".equals(Preferences.get("online.enabled"))) {
            try {
                // The record is reconciled without prompts, so a device with no known serial and
                // no record only logs an IOException. Auto-registration uses the record fetched
                // before the upsert, so only a record that already existed is associated on this
                // connect.
                ScripTouchDevice dev = WebService.getDevice(deviceUuid);
                upsertDevice(dev, true);
                if (dev != null && "true".equals(Preferences.get("online.autoregister"))) {
                    try {
                        WebService.associateDevice(dev.getUuid(), Integer.parseInt(Preferences.get("online.org.id")), Preferences.getEncrypted("online.email.address"), Preferences.getEncrypted("online.password"));
                        LOGGER.log(Level.INFO, "Successfully automatically updated device: {0}", new Object[]{dev.getUuid()});
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, "Unable to automatically register device.", e);
                        JOptionPane.showMessageDialog(this, "There was a problem registering your device: " + e.getMessage(), "Problem Automatically Registering Device", JOptionPane.ERROR_MESSAGE);
                    }
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Unable to update web service.", e);
            }
        }
    }

    /**
     * Package-level entry that lets the controller redraw the Output tab from a device.
     */
    void resetOutputTab(Device d) throws IOException {
        setOutputTabValues(d);
    }

    /**
     * Loads the Output tab from the device's output configuration and capabilities, both non-null.
     * Devices with screens-resources support get the mode buttons and timeout controls. With bit
     * 0x02 of the output report set, most controls are disabled or hidden. Otherwise packets per
     * second, timeout and, where supported, the card reader preamble stay usable.
     */
    private void setOutputTabValues(Device device) throws IOException {
        OutputConfiguration outConfig = device.getOutputConfiguration();
        Capabilities capabilities = device.getCapabilities();

        jCompressCheckBox.setEnabled(capabilities.isCompressionSupported());
        jCompressCheckBox.setSelected(outConfig.isCompressionEnabled());

        jStreamCheckBox.setEnabled(capabilities.isStreamingSupported());
        // Output mode 0 shows as streaming; any other mode shows as not streaming.
        jStreamCheckBox.setSelected(outConfig.getOutputMode() == 0);

        // Values 1..9 are raised to the range minimum of 10, so 5 shows as 10. Values above 1..9
        // pass unchanged.
        int pps = outConfig.getPacketsPerSecond();
        // set to max of slider by default
        if (pps == 0) {
            pps = 500;
        } else if (pps < 10) {
            pps = 10;
        }
        // Setting the spinner moves the slider when the value differs, and the slider handler
        // writes the shown value to the device. A stored 0 therefore ends up on the device as 500.
        jPacketsPerSecondSpinner.setValue(pps);

        if (capabilities.getSupportsScreensResources()) {
            jProScriptRadioButton.setEnabled(true);
            jEasyScriptRadioButton.setEnabled(true);
            jTimeoutDelaySpinner.setEnabled(true);
            jTimeoutDelaySlider.setEnabled(true);
            jTimeoutDelayLabel.setVisible(true);
            jTimeoutDelaySpinner.setVisible(true);
            jTimeoutDelaySlider.setVisible(true);
            jProScriptRadioButton.setVisible(true);
            jEasyScriptRadioButton.setVisible(true);
            jOutputModeLabel.setVisible(true);
            // Bit 0x02 of the output report selects jProScriptRadioButton; without it, the other
            // mode button is shown selected.
            if ((outConfig.getOutputReport() & 0x02L) == 0x02L) {
                jProScriptRadioButton.setSelected(true);
            } else {
                jProScriptRadioButton.setSelected(false);
            }
            if (jProScriptRadioButton.isSelected()) {
                jEasyScriptRadioButton.setSelected(false);
                jCompressCheckBox.setEnabled(false);
                jStreamCheckBox.setEnabled(false);
                jPacketsPerSecondLabel.setEnabled(false);
                jPacketsPerSecondSpinner.setEnabled(false);
                jPacketsPerSecondSlider.setEnabled(false);
                jTimeoutDelaySpinner.setEnabled(false);
                jTimeoutDelaySlider.setEnabled(false);
                jTimeoutDelayLabel.setVisible(false);
                jTimeoutDelaySpinner.setVisible(false);
                jTimeoutDelaySlider.setVisible(false);
                jPreambleIncludeRadioButton.setEnabled(false);
                jPreambleExcludeRadioButton.setEnabled(false);
                jPreambleIncludeRadioButton.setVisible(false);
                jPreambleExcludeRadioButton.setVisible(false);
                jCardReaderPreambleLabel.setVisible(false);
            } else {
                jEasyScriptRadioButton.setSelected(true);
                jPacketsPerSecondLabel.setEnabled(true);
                jPacketsPerSecondSpinner.setEnabled(true);
                jPacketsPerSecondSlider.setEnabled(true);
                jTimeoutDelaySpinner.setEnabled(true);
                jTimeoutDelaySlider.setEnabled(true);
                jTimeoutDelayLabel.setVisible(true);
                jTimeoutDelaySpinner.setVisible(true);
                jTimeoutDelaySlider.setVisible(true);

                // The timeout comes from the controller, not the device argument, and is clamped
                // to 5..60, so 3 shows as 5 and 90 as 60.
                int timeOutDelay = tController.getTimeoutDelay();
                if (timeOutDelay < 5) {
                    timeOutDelay = 5;
                }
                if (timeOutDelay > 60) {
                    timeOutDelay = 60;
                }
                // Equal values fire no second event, so setting both controls causes at most one
                // device write, of the clamped value.
                jTimeoutDelaySpinner.setValue(timeOutDelay);
                jTimeoutDelaySlider.setValue(timeOutDelay);

                // determine if magnetic card reader preamble is supported, and set it if so
                if ((capabilities.getCardReader() & 0x80) == 0x80) {
                    int magCardOutput = device.getPeripheralConfiguration().getMagCardOutput();
                    if ((magCardOutput & 0x08) == 0x08) {
                        jPreambleIncludeRadioButton.setSelected(true);
                        jPreambleExcludeRadioButton.setSelected(false);
                    } else {
                        jPreambleIncludeRadioButton.setSelected(false);
                        jPreambleExcludeRadioButton.setSelected(true);
                    }
                    jPreambleIncludeRadioButton.setEnabled(true);
                    jPreambleExcludeRadioButton.setEnabled(true);
                    jPreambleIncludeRadioButton.setVisible(true);
                    jPreambleExcludeRadioButton.setVisible(true);
                    jCardReaderPreambleLabel.setVisible(true);
                } else {
                    jPreambleIncludeRadioButton.setEnabled(false);
                    jPreambleExcludeRadioButton.setEnabled(false);
                    jPreambleIncludeRadioButton.setVisible(false);
                    jPreambleExcludeRadioButton.setVisible(false);
                    jCardReaderPreambleLabel.setVisible(false);
                }
            }
        } else {
            // Without screens-resources support, the mode, timeout and preamble controls are
            // disabled and hidden. Compression, streaming and packets per second keep their
            // enabled states from above.
            jProScriptRadioButton.setEnabled(false);
            jEasyScriptRadioButton.setEnabled(false);
            jTimeoutDelaySpinner.setEnabled(false);
            jTimeoutDelaySlider.setEnabled(false);
            jTimeoutDelayLabel.setVisible(false);
            jTimeoutDelaySpinner.setVisible(false);
            jTimeoutDelaySlider.setVisible(false);
            jProScriptRadioButton.setVisible(false);
            jEasyScriptRadioButton.setVisible(false);
            jOutputModeLabel.setVisible(false);

            jPreambleIncludeRadioButton.setEnabled(false);
            jPreambleExcludeRadioButton.setEnabled(false);
            jPreambleIncludeRadioButton.setVisible(false);
            jPreambleExcludeRadioButton.setVisible(false);
            jCardReaderPreambleLabel.setVisible(false);
        }
    }

    /**
     * Reads the calibration state and shows it, keeping the Calibrate button disabled while the
     * device is calibrating. It returns true in that mode. The point number chooses which target
     * the message names.
     */
    private boolean refreshCalibrationState() throws IOException {
        CalibrationState cs = tController.getCalibrationState();
        if (cs.isCalibrationMode()) {
            MessageFormat formatter = new MessageFormat(ToolboxController.getMsgs().getString("toolbox.gui.calibrating"));
            calibrationStatus.setText(formatter.format(new Object[]{getCalibrationState(cs.getPoint())}));
            calibrate.setEnabled(false);
        } else {
            calibrationStatus.setText(ToolboxController.getMsgs().getString("toolbox.gui.calibrated"));
            calibrate.setEnabled(true);
        }
        return cs.isCalibrationMode();
    }

    void enableCardReaderTab(boolean enabled) {
        tabPanel.setEnabledAt(getTabIndex(cardReaderTab), enabled);
    }

    /**
     * Point codes 0, 2, 4, 6 and 8 name the center and the four corners; any other code, odd ones
     * included, shows unknown.
     */
    private String getCalibrationState(int point) {
        switch (point) {
            case 0:
                return ToolboxController.getMsgs().getString("toolbox.cal.center");
            case 2:
                return ToolboxController.getMsgs().getString("toolbox.cal.upperleft");
            case 4:
                return ToolboxController.getMsgs().getString("toolbox.cal.lowerleft");
            case 6:
                return ToolboxController.getMsgs().getString("toolbox.cal.lowerright");
            case 8:
                return ToolboxController.getMsgs().getString("toolbox.cal.upperright");
            default:
                return ToolboxController.getMsgs().getString("toolbox.cal.unknown");
        }
    }

    /**
     * Replaces the wrapper's content with an ECTDisplayPanel sized to the aspect ratio and
     * centered horizontally. The point size is the wrapper width less 10, divided by the aspect
     * width and rounded down. A 610-pixel wrapper with a 15x4 ratio gives 40-pixel points and a
     * 600x160 panel, offset 5 pixels. The width is read at call time, so the result depends on
     * layout already having run.
     */
    private void drawErrorCorrection(ErrorCorrectionTable table, int aspectWidth, int aspectHeight) {
        //Render to graphics 2d
        int pointSize = (ectDisplayWrapper.getWidth() - 10) / aspectWidth;
        int width = aspectWidth * pointSize;
        int height = aspectHeight * pointSize;
        ectDisplayWrapper.setLayout(null);

        // Removes old panels from the last index down, so the remaining indexes stay valid while
        // removing.
        for (int i = ectDisplayWrapper.getComponentCount() - 1; i >= 0; i--) {
            ectDisplayWrapper.remove(ectDisplayWrapper.getComponent(i));
        }

        ECTDisplayPanel panel = new ECTDisplayPanel(table, width, height);
        panel.setSize(width, height);
        panel.setPreferredSize(new Dimension(width, height));

        int leftHorizontalOffset = (ectDisplayWrapper.getWidth() - width) / 2;

        Insets border = ectDisplayWrapper.getInsets();
        // The wrapper's insets are added so the panel sits inside any border.
        panel.setBounds(leftHorizontalOffset + border.left, border.top, width, height);
        ectDisplayWrapper.add(panel);
    }

    /**
     * Lowercase hex left-padded with zeros to at least four digits: 0x5a gives "005a" and 0x18fb
     * gives "18fb". Larger values keep all their digits.
     */
    private String formatUsbHex(int input) {
        StringBuilder sb = new StringBuilder(Integer.toHexString(input));
        while (sb.length() < 4) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /**
     * Binary (Stein's) gcd. It halves even arguments, doubling the result when both are even, and
     * replaces the larger odd argument with half their difference. For gcd(240, 64), four common
     * halvings reach gcd(15, 4), which reduces to 1, so the result is 1 << 4 = 16. gcd(0, v) is v,
     * and gcd(0, 0) is 0.
     */
    private int gcd(int u, int v) {
        if (u == v) {
            return u;
        } else if (u == 0) {
            return v;
        } else if (v == 0) {
            return u;
        } else if ((~u & 1) > 0) // u is even
        {
            if ((v & 1) > 0) // v is odd
            {
                return gcd(u >> 1, v);
            } else // both u and v are even
            {
                return gcd(u >> 1, v >> 1) << 1;
            }
        } else if ((~v & 1) > 0) { // u is odd, v is even
            return gcd(u, v >> 1);
        } else if (u > v) {
            return gcd((u - v) >> 1, v);
        } else {
            return gcd((v - u) >> 1, u);
        }
    }

    /**
     * Finds a tab by its component and returns -1 when the panel is not in the pane, as with the
     * Sensor tab while advanced options are hidden.
     */
    private int getTabIndex(JPanel tab) {
        for (int i = 0; i < tabPanel.getTabCount(); i++) {
            if (tabPanel.getComponentAt(i).equals(tab)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Asks for a serial and writes it to the device. If the user accepts an online check, a
     * non-empty serial from the web record is used without typing. Otherwise, or when the record
     * has none, an input dialog asks. Cancel changes nothing, while an empty entry is written and
     * shown as unset.
     */
    private void promptForSerial() {
        String serial = null;

        if (JOptionPane.showConfirmDialog(this, ToolboxController.getMsgs().getString("toolbox.gui.checkonlinedialog"), ToolboxController.getMsgs().getString("toolbox.gui.checkonlinetitle"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            // The lookup uses the uuid label text, which holds the connected device's UUID.
            ScripTouchDevice onlineDevice = WebService.getDevice(uuid.getText());
            if (onlineDevice != null && onlineDevice.getSerial() != null && !onlineDevice.getSerial().isEmpty()) {
                serial = onlineDevice.getSerial();
            } else {
                serial = JOptionPane.showInputDialog(this, ToolboxController.getMsgs().getString("toolbox.gui.noserialdialog"), ToolboxController.getMsgs().getString("toolbox.gui.noserialtitle"), JOptionPane.WARNING_MESSAGE);
            }
        } else {
            serial = JOptionPane.showInputDialog(this, ToolboxController.getMsgs().getString("toolbox.gui.noserialdialog"), ToolboxController.getMsgs().getString("toolbox.gui.noserialtitle"), JOptionPane.WARNING_MESSAGE);
        }

        // null means the input dialog was cancelled. deviceSerial and the label change only after
        // the device write succeeds.
        if (serial != null) {
            try {
                tController.setSerialNumber(serial);
                deviceSerial = serial;
                LOGGER.log(Level.INFO, ToolboxController.getMsgs().getString("toolbox.gui.serialsuccess"), new Object[]{tController.getPath(), serial});
                JOptionPane.showMessageDialog(Toolbox.this, ToolboxController.getMsgs().getString("toolbox.gui.serialsuccessdialog"), ToolboxController.getMsgs().getString("toolbox.gui.serialsuccesstitle"), JOptionPane.INFORMATION_MESSAGE);
                serialNumber.setText(serial.isEmpty() ? ToolboxController.getMsgs().getString("toolbox.gui.unset") : serial);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.serialnumber"), e);
                JOptionPane.showMessageDialog(Toolbox.this, new MessageFormat(ToolboxController.getMsgs()
                    .getString("toolbox.error.serialnumberdialog")).format(new Object[]{e.getMessage()}), ToolboxController.getMsgs().getString("toolbox.error.serialnumbertitle"), JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Opens each attached device in turn, draws its index and closes it again; the connected
     * device is drawn on in place, as closing it would end the connection. The counter
     * advances even when drawing fails, so the numbers stay aligned with the Connect menu. A
     * failure to list the devices ends the run silently.
     */
    private class IdentifyingDevices implements Runnable {
        @Override
        public void run() {
            int i = 1;
            try {
                for (Device device : DeviceManager.getAttachedDevices()) {
                    boolean inUse = connected && device.getPath().equals(tController.getPath());
                    try {
                        if (!inUse) {
                            device.open();
                        }
                        device.drawText(String.valueOf(i), 5, 5, 0, false);
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, "Error in writing number to the device: " + i + "-" + device.getModel(), e);
                    } finally {
                        if (!inUse) {
                            device.close();
                        }
                        i++;
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Fetches firmware releases for the given ids and fills the version list. The first release is
     * taken as the latest and shown as available firmware, with a green notice when the installed
     * firmware is before it. Lookup failures are only logged, leaving the list empty.
     */
    private class FirmwareVersionLookupThread implements Runnable {
        private final String vendorId;
        private final String productId;

        FirmwareVersionLookupThread(String vendorId, String productId) {
            this.vendorId = vendorId;
            this.productId = productId;
            // Runs on the creating thread, clearing the releases of a previous device before the
            // lookup starts.
            firmwareVersion.removeAllItems();
        }

        @Override
        public void run() {
            try {
                List<Release> releases = WebService.getRelevantFirmwareVersions(vendorId, productId);

                firmwareVersion.removeAllItems();
                for (Release release : releases) {
                    firmwareVersion.addItem(release);
                }
                if (!releases.isEmpty()) {
                    Release latest = releases.get(0);
                    if (tController.getVersionInfo().firmwareBefore(latest.getVersionMajor(), latest.getVersionMinor(), latest.getVersionRelease())) {
                        firmwareNotification.setText(ToolboxController.getMsgs().getString("toolbox.gui.updateavailable"));
                        firmwareNotification.setForeground(new Color(56, 105, 31));
                    }
                    // The available version shows as major.minor.release, for example 3.4.61.
                    availableFirmware.setText(latest.getVersionMajor() + "." + latest.getVersionMinor() + "." + latest.getVersionRelease());
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.firmwarelookup"), e);
            }
        }
    }

    /**
     * Stops its own timer once the device leaves calibration mode or is disconnected. Read errors
     * are logged and polling continues.
     */
    private class CalibrationTimerTask implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // connected is tested first, so a disconnected device is never read.
                if (!connected || !refreshCalibrationState()) {
                    ((Timer) e.getSource()).stop();
                }
            } catch (IOException e1) {
                LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.calstate"), e1);
            }
        }
    }

    /**
     * Receives progress and completion callbacks from the controller's firmware update.
     */
    private class ToolboxFirmwareListener implements FirmwareListener {
        @Override
        public void receiveFirmwareUpdateNotification(double percent) {
            // percent is taken as a fraction of 1 and truncated: 0.375 sets the bar to 37.
            firmwareProgress.setValue((int) (percent * 100));
        }

        @Override
        public void receiveFirmwareUpdateComplete() {
            // Completion forces the bar to 100 whatever the last reported fraction was, then
            // confirms with a dialog.
            firmwareProgress.setValue(100);
            JOptionPane.showMessageDialog(Toolbox.this, ToolboxController.getMsgs()
                .getString("toolbox.gui.firmewaresuccessdialog"), ToolboxController.getMsgs().getString("toolbox.gui.firmewaresuccesstitle"), JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
