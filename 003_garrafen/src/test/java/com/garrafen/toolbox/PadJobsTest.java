/*
 * Runs the program once with one current pad and drives each pad job from the window, then checks
 * the pad's own state rather than only the labels. The jobs covered are connecting and
 * disconnecting, the uuid and serial number, output settings, the sensor table and calibration,
 * display settings and pictures, the card reader, factory restore, the licence viewer, the about
 * box, and unplugging. The tests share one window and have no order, so each starts from whatever
 * state the others left.
 */
package com.garrafen.toolbox;

import static com.garrafen.toolbox.ToolboxFixture.*;
import static javax.swing.JOptionPane.*;
import static javax.swing.SwingUtilities.invokeAndWait;
import static org.junit.jupiter.api.Assertions.*;

import com.garrafen.proscript.Device;
import com.garrafen.proscript.DeviceManager;
import com.garrafen.proscript.DisplaySettings;
import com.garrafen.proscript.OutputConfiguration;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The pad jobs with one current pad (the default proscript.pads), each run from the window. */
class PadJobsTest {

    /**
     * Started once for all tests; the pad stays the same attached device throughout.
     */
    private static Toolbox w;

    @BeforeAll
    static void startProgram() throws Exception {
        w = start();
    }

    /**
     * The first attached device, read directly, so the tests can check what the window actually
     * wrote to it.
     */
    private static Device pad() throws Exception {
        return DeviceManager.getAttachedDevices()[0];
    }

    /**
     * The uuid label is empty while no pad is connected.
     */
    private static String uuid() throws Exception {
        return text(get(w, "uuid"));
    }

    /** Clicks and waits until the event thread has handled the click. */
    private static void clickNow(String name) throws Exception {
        click(get(w, name));
        // An empty task queued after the click runs only once the events posted before it are
        // done. The pad can then be read straight away.
        invokeAndWait(() -> { });
    }

    @Test
    void connectMenuDisconnectsAndConnectsThePad() throws Exception {
        // The first menu item toggles the connection: a click disconnects a connected pad, and a
        // second click connects it again.
        JMenuItem item = ((JMenu) get(w, "connectMenu")).getItem(0);
        JLabel status = get(w, "statusLabel");
        click(item);
        waitFor("the pad disconnected", () -> status.getText().equals("Disconnected"));
        assertEquals("", uuid());
        click(item);
        waitFor("the pad connected", () -> status.getText().equals("Connected: ScripTouch Pad"));
        assertEquals(pad().getUuidString(), uuid());
        for (String[] f : new String[][] {{"deviceModel", "Garrafen ScripTouch Pad (18fb:0020)"},
                {"screenResolution", "240x64"}, {"colorDepth", "Grayscale"}, {"supportedRegions", "8"},
                {"aspectRatio", "15x4"}, {"digitizerSize", "96x26"}, {"errorMessage", "No errors detected"},
                {"firmwareLabel", "Firmware Version: 3.6.4"}}) {
            // The label name is passed as the message, so a failure names the label that differs.
            assertEquals(f[1], text(get(w, f[0])), f[0]);
        }
    }

    @Test
    void copyUuidAndSetSerialNumber() throws Exception {
        clickNow("copyUUIDLabel");
        assertEquals(uuid(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        click(get(w, "setSerialNumber"));
        // Declining the online lookup goes straight to typing the serial number.
        answer("Look up the serial number", NO_OPTION);
        answer("Enter the serial number", "ST0042");
        answer("was written to the device", OK_OPTION);
        JLabel serial = get(w, "serialNumber");
        waitFor("the new serial shown", () -> serial.getText().equals("ST0042"));
        assertEquals("ST0042", pad().getSerialNumber());
    }

    @Test
    void outputTabWritesEachSettingToThePad() throws Exception {
        JSlider pps = get(w, "jPacketsPerSecondSlider");
        // EasyScript mode enables the packets-per-second slider, clears output report bit 2 and
        // disables the card reader tab.
        clickNow("jEasyScriptRadioButton");
        assertTrue(pps.isEnabled());
        // Masking with 2 keeps just that one report bit.
        assertEquals(0, pad().getOutputConfiguration().getOutputReport() & 2);
        assertFalse(tabEnabled("cardReaderTab"));
        clickNow("jCompressCheckBox");
        clickNow("jStreamCheckBox");
        clickNow("jPreambleExcludeRadioButton");
        int before = pad().getOutputConfiguration().getPacketsPerSecond();
        invokeAndWait(() -> {
            pps.setValueIsAdjusting(true); // still dragging: nothing is written
            pps.setValue(200);
        });
        // Nothing was written while the slider was still being dragged.
        assertEquals(before, pad().getOutputConfiguration().getPacketsPerSecond());
        invokeAndWait(() -> {
            // Releasing the slider writes 200 in one step, and the timeout delay is set in the
            // same event.
            pps.setValueIsAdjusting(false);
            ((JSlider) get(w, "jTimeoutDelaySlider")).setValue(45);
        });
        OutputConfiguration out = pad().getOutputConfiguration();
        // Compression on gives mode 3, and streaming gives output mode 1.
        assertEquals(List.of(3, 1, 200),
                List.of(out.getCompressionMode(), out.getOutputMode(), out.getPacketsPerSecond()));
        // The preamble choice ends up in the card output setting, which reads 4.
        assertEquals(4, pad().getPeripheralConfiguration().getMagCardOutput());
        assertEquals(45, controller().getTimeoutDelay());

        clickNow("jRestoreOutputFactoryDefaultsButton");
        out = pad().getOutputConfiguration();
        // getOutputReport returns a long, so the masked bit must be compared as 2L. An Integer 2
        // would not equal a Long 2. After the restore the bit is set again, and packets per second
        // is back at 100.
        assertEquals(List.of(0, 0, 100, 2L), List.of(out.getCompressionMode(), out.getOutputMode(),
                out.getPacketsPerSecond(), out.getOutputReport() & 2));
        assertFalse(((JCheckBox) get(w, "jCompressCheckBox")).isSelected());
    }

    @Test
    void sensorTabDrawsDownloadsAndCalibrates() throws Exception {
        // Showing advanced adds the sensor tab and saves the choice to the properties file.
        clickNow("showAdvanced");
        assertTrue(((JTabbedPane) get(w, "tabPanel")).indexOfComponent(get(w, "sensorTab")) >= 0);
        assertTrue(Files.readString(HOME.resolve(".garrafen/toolbox.properties")).contains("show.advanced=true"));
        assertNotNull(find(get(w, "ectDisplayWrapper"), ECTDisplayPanel.class, p -> true));
        Path table = HOME.resolve("table.mot");
        click(get(w, "downloadEct"));
        choose(table.toFile());
        answer("was saved to", OK_OPTION);
        // The saved table starts as an S-record file does.
        assertTrue(Files.readString(table).startsWith("S0"));
        JLabel status = get(w, "calibrationStatus");
        click(get(w, "calibrate"));
        // The test sees the first progress text and then the final text.
        waitFor("calibrating", () -> status.getText().startsWith("Calibrating, point: "));
        waitFor("calibrated", () -> status.getText().equals("Calibrated"));
    }

    @Test
    void displayTabSetsTheDisplayAndShowsPictures() throws Exception {
        invokeAndWait(() -> {
            ((JSlider) get(w, "brightnessSlider")).setValue(3);
            ((JSlider) get(w, "contrastSlider")).setValue(40);
        });
        DisplaySettings set = pad().getDisplaySettings();
        assertEquals(List.of(3, 40), List.of(set.getBrightness(), set.getContrast()));
        clickNow("contrastPatternButton");
        BufferedImage s = screen(uuid());
        // The contrast pattern runs from light at column 0 to dark at column 239 on row 40.
        assertTrue(!dark(s, 0, 40) && dark(s, 239, 40), "white to black");

        Path black = HOME.resolve("black.png");
        // A new TYPE_INT_RGB image is all black. At 480 by 64 it is twice the screen's width.
        ImageIO.write(new BufferedImage(480, 64, BufferedImage.TYPE_INT_RGB), "png", black.toFile());
        invokeAndWait(() -> {
            ((JTextField) get(w, "picturePath")).setText(black.toString());
            ((JCheckBox) get(w, "scaleToFit")).setSelected(true);
        });
        clickNow("showPicture");
        s = screen(uuid());
        // Scaling 480x64 to fit the 240-pixel width halves it to 240x32. Row 28 is inside the
        // picture and row 35 below it.
        assertTrue(dark(s, 5, 28) && !dark(s, 5, 35), "scaled to 240x32");
        invokeAndWait(() -> {
            ((JCheckBox) get(w, "scaleToFit")).setSelected(false);
            ((JTextField) get(w, "pictureX")).setText("10");
            ((JTextField) get(w, "pictureY")).setText("40");
        });
        clickNow("showPicture");
        s = screen(uuid());
        // Unscaled, the picture's top-left corner is at 10,40, and it is cut off at the screen's
        // edge at 239,63. Column 9 and row 39 lie just outside it.
        assertTrue(dark(s, 10, 40) && dark(s, 239, 63) && !dark(s, 9, 50) && !dark(s, 10, 39), "at 10,40");
    }

    @Test
    void showPictureNeedsAPictureThatCanBeRead() throws Exception {
        JTextField path = get(w, "picturePath");
        invokeAndWait(() -> path.setText(""));
        click(get(w, "showPicture"));
        // An empty path is refused before any file is read.
        answer("Choose a picture to show first.", OK_OPTION);
        invokeAndWait(() -> path.setText(HOME.resolve("missing.png").toString()));
        click(get(w, "showPicture"));
        // The message names the path it could not read.
        assertTrue(answer("does not exist or cannot be read", OK_OPTION).contains("missing.png"));
    }

    @Test
    void cardReaderShowsEachSwipeAndClears() throws Exception {
        JTextField one = get(w, "trackOne");
        JTextField two = get(w, "trackTwo");
        JTextField three = get(w, "trackThree");
        // The tracks are filled one after another: waiting for the last one filled sees them all.
        swipe("%B4111^DOE/JOHN^2912?|;4111=2912?|");
        waitFor("the swipe", () -> two.getText().equals(";4111=2912?"));
        assertEquals("%B4111^DOE/JOHN^2912?", text(one));
        // Three track texts followed by three status codes. Each track shows its status message in
        // place of its data.
        swipe("x|y|z|1|16|17");
        waitFor("the track statuses", () -> three.getText().equals("Corrupt data"));
        assertEquals(List.of("Parity error", "Unknown card format"), List.of(text(one), text(two)));
        // The Clear button has no name, so it is found by its text.
        click(find(w, JButton.class, b -> "Clear".equals(b.getText())));
        waitFor("the tracks cleared", () -> one.getText().isEmpty());
    }

    @Test
    void factoryRestoreRegionsBlanksTheScreenAndOutputSettings() throws Exception {
        String uuid = uuid();
        // A non-default rate is set first, so the restored value of 100 shows the reset reached
        // the output settings.
        controller().setPacketsPerSecond(250);
        clickNow("contrastPatternButton");
        assertTrue(dark(screen(uuid), 239, 40));
        click(get(w, "factoryRestore"));
        answer("Reset the device and restore", YES_OPTION);
        waitFor("a blank screen", () -> !dark(screen(uuid), 239, 40));
        assertEquals(100, pad().getOutputConfiguration().getPacketsPerSecond());
    }

    @Test
    void licenseViewerShowsFilesEntitlementsAndReasons() throws Exception {
        // The files are listed by name, so a-broken.lic comes before b.lic, as the index checks
        // below expect.
        Path dir = Files.createDirectories(HOME.resolve(".garrafen/licenses"));
        Files.writeString(dir.resolve("a-broken.lic"), "assignments = x\n");
        Path good = dir.resolve("b.lic");
        // A well-formed assignment bound to this pad's uuid, but with no signature. It loads, yet
        // its entitlement is refused.
        Files.writeString(good, """
                assignments=1
                assignment.1.orgId=10
                assignment.1.assignedBy=7
                assignment.1.assignedDate=2026-01-31
                assignment.1.license.id=3
                assignment.1.license.name=Pro
                assignment.1.license.description=Pro
                assignment.1.entitlements=5
                assignment.1.entitlement.5.type=touchsign
                assignment.1.entitlement.5.value=1
                assignment.1.entitlement.5.description=Sign
                assignment.1.restrictions=9
                assignment.1.restriction.9.type=device
                assignment.1.restriction.9.description=Pad
                assignment.1.restriction.9.uuid=""" + uuid());
        click(get(w, "licenses"));
        LicenseViewer viewer = get(w, "licenseViewer");
        waitFor("the licence viewer", viewer::isShowing);
        List<String> found = text(get(viewer, "licensesFound")).lines().toList();
        assertTrue(found.get(1).startsWith("----Failed to load: "), found.toString());
        assertEquals(List.of(good.toString(), "----Loaded Successfully"), found.subList(2, 4));
        assertEquals("----" + dir, found.get(found.size() - 1));
        // No entitlement is granted, because the only one found cannot be verified.
        assertEquals("", text(get(viewer, "entitlementsGranted")));
        String failed = text(get(viewer, "entitlementsFailed"));
        assertTrue(failed.contains("touchsign (1)") && failed.contains("signature cannot be verified"), failed);
        // The viewer is closed on the event thread so it does not remain for later tests.
        invokeAndWait(viewer::dispose);
    }

    @Test
    void aboutShowsVersionLicenceAndLibraries() throws Exception {
        click(get(w, "about"));
        JOptionPane about = dialog("About ScripTouch Toolbox");
        assertNotNull(edt(() -> find(about, JLabel.class,
            l -> String.valueOf(l.getText()).contains("Version 1.0.0 ("))));
        // Row 1 of the library table, first column.
        assertEquals("Google Gson", edt(() -> find(about, JTable.class, t -> true).getValueAt(1, 0)));
        answer("About", OK_OPTION);
    }

    @Test
    void unpluggedPadRaisesTheOverlayUntilItIsBack() throws Exception {
        JLabel status = get(w, "statusLabel");
        // Two pulls in a row check that the overlay shows and hides again each time, not just
        // once.
        for (int pull = 1; pull <= 2; pull++) {
            swipe("!unplug 1");
            waitFor("the disconnect overlay", () -> ((JDialog) get(controller(), "dialog")).isShowing()
                    && status.getText().equals("Disconnected"));
            waitFor("the pad back", () -> !((JDialog) get(controller(), "dialog")).isShowing()
                    && status.getText().equals("Connected: ScripTouch Pad"));
        }
    }
}
