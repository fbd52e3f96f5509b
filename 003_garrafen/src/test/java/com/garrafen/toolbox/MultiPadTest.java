/*
 * Runs the program with two simulated pads, a current one and an old one, and checks how the
 * window handles more than one pad. The pads are listed in the connect menu, both are registered
 * with the licence library, and Identify Devices draws a number on each screen. The old pad's
 * limited details can be shown and a table can be uploaded to it, and a factory restore blanks its
 * screen. When one pad is updated while nothing is to be connected, it returns with its settings.
 * The methods carry no run order, so each test that switches to the old pad switches back to the
 * first before it ends.
 */
package com.garrafen.toolbox;

import static com.garrafen.toolbox.ToolboxFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.garrafen.licenses.LicenseManager;
import com.garrafen.proscript.Device;
import com.garrafen.proscript.DeviceManager;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A current pad and an old one (firmware 3.4.61, no capabilities, no error-correction table). */
class MultiPadTest {

    static {
        // A static initializer runs before the BeforeAll method, so both pads exist when the
        // program starts and builds its menu.
        System.setProperty("proscript.pads", "current,old");
    }

    private static Toolbox w;
    /**
     * Item 0 is the current pad and item 1 the old one; the tests pick pads by these positions.
     */
    private static JMenu menu;

    @BeforeAll
    static void startProgram() throws Exception {
        w = start();
        menu = get(w, "connectMenu");
    }

    @Test
    void startListsThePadsTellsTheLicenceLibraryAndConnectsTheFirst() throws Exception {
        // The menu text and the check marks are read on the event thread. Only the first pad is
        // checked, because only it was connected at start.
        assertEquals(List.of("1-ScripTouch Pad", true, "2-ScripTouch Pad (old)", false), edt(() -> List.of(
                menu.getItem(0).getText(), menu.getItem(0).isSelected(),
                menu.getItem(1).getText(), menu.getItem(1).isSelected())));
        assertEquals("Connected: ScripTouch Pad", text(get(w, "statusLabel")));
        Device old = DeviceManager.getAttachedDevices()[1];
        // The old pad has to be opened to read its uuid, and it is closed again so the program can
        // still open it later.
        old.open();
        String oldUuid = old.getUuidString();
        old.close();
        assertTrue(LicenseManager.hasDevice(text(get(w, "uuid"))) && LicenseManager.hasDevice(oldUuid));
    }

    @Test
    void identifyDevicesNumbersEachPadAndKeepsTheConnection() throws Exception {
        Device connected = get(controller(), "device");
        click(get(w, "identifyDevices"));
        waitFor("a number on each screen", () -> {
            File[] screens = SCREENS.toFile().listFiles();
            // The listener passes once there are exactly two screen images and each one has a dark
            // pixel in columns 5 to 14 of row 12.
            return screens != null && screens.length == 2 && List.of(screens).stream().allMatch(f -> IntStream
                    .range(5, 15).anyMatch(x -> dark(screen(f.getName().replace(".png", "")), x, 12)));
        });
        // Identifying the pads must not close the pad that was connected before.
        assertTrue(connected.isOpen());
        assertEquals("Connected: ScripTouch Pad", text(get(w, "statusLabel")));
    }

    @Test
    void oldPadShowsWhatItCanReportAndTakesATable() throws Exception {
        // The current pad's table is saved first, so there is a known table to upload to the old
        // pad.
        File table = HOME.resolve("table.mot").toFile();
        try (FileWriter out = new FileWriter(table)) {
            controller().getErrorCorrectionTable().toSrecord(out);
        }
        click(edt(() -> menu.getItem(1)));
        JLabel model = get(w, "deviceModel");
        waitFor("the old pad", () -> model.getText().equals("Garrafen ScripTouch Pad (old) (18fb:0001)"));
        // With no capabilities, the old pad's colour depth falls back to black and white and its
        // digitizer size reads as unknown.
        assertEquals(List.of("OLD00002", "Black and White", "Unknown",
                "Error correction table invalid (error code 17)"),
                List.of(text(get(w, "serialNumber")), text(get(w, "colorDepth")), text(get(w, "digitizerSize")),
                        text(get(w, "errorMessage"))));
        // The display tab still works for the old pad, but the output tab is switched off.
        assertTrue(tabEnabled("displayTab") && !tabEnabled("outputTab"));
        click(get(w, "uploadEct"));
        choose(table);
        answer("was written to the device", JOptionPane.OK_OPTION);
        // A last error of 0 after the upload shows that the error seen above has been cleared.
        assertEquals(0, ((Device) get(controller(), "device")).getDeviceStatus().getLastError());
        // The test switches back to the first pad so the tests that follow start from it.
        click(edt(() -> menu.getItem(0)));
        waitFor("the first pad again", () -> model.getText().endsWith("(18fb:0020)"));
    }

    @Test
    void factoryRestoreRegionsBlanksTheOldPadsScreen() throws Exception {
        JLabel model = get(w, "deviceModel");
        click(edt(() -> menu.getItem(1)));
        waitFor("the old pad", () -> model.getText().endsWith("(18fb:0001)"));
        String uuid = text(get(w, "uuid"));
        click(get(w, "contrastPatternButton"));
        // Column 239 of row 40 is dark while the contrast pattern is on the screen, and is no
        // longer dark once the restore blanks the screen.
        waitFor("the pattern", () -> dark(screen(uuid), 239, 40));
        click(get(w, "factoryRestore"));
        answer("Reset the device and restore", JOptionPane.YES_OPTION);
        waitFor("a blank screen", () -> !dark(screen(uuid), 239, 40));
        click(edt(() -> menu.getItem(0)));
        waitFor("the first pad again", () -> model.getText().endsWith("(18fb:0020)"));
    }

    @Test
    void updatedPadComesBackWithItsSettingsWhenNothingIsConnected() throws Exception {
        JLabel status = get(w, "statusLabel");
        controller().setPacketsPerSecond(120);
        update(firmware("3.6.6"));
        answer("The firmware update has finished", JOptionPane.OK_OPTION);
        // One menu item means the updated pad has dropped off the bus while it restarts.
        waitFor("the first pad away", () -> menu.getItemCount() == 1);
        // Nothing is to be connected when the first pad comes back (after 1.5 s). The other pad
        // may have been connected in its place; that has settled by now.
        Thread.sleep(500);
        // If the other pad was connected in the meantime, it is disconnected so that nothing is
        // connected when the first pad returns.
        if (edt(() -> (Boolean) get(w, "connected"))) {
            click(get(w, "disconnect"));
        }
        waitFor("both pads listed and the first connected", () -> menu.getItemCount() == 2
                && status.getText().equals("Connected: ScripTouch Pad"));
        // Packets per second is read from the pad itself, so 120 shows the saved setting was
        // written back after the update.
        assertEquals(120, DeviceManager.getAttachedDevices()[0].getOutputConfiguration().getPacketsPerSecond());
    }
}
