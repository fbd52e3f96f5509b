/*
 * Runs the program once against one current pad and drives a firmware update from a file on this
 * computer through the window. One case checks that settings written before the update are on the
 * pad when it comes back with the new version. The other case feeds a file the update rejects,
 * then checks that the pad keeps its version and stays open. It also checks that an unplug
 * afterwards still raises the disconnect overlay and reconnects the pad.
 */
package com.garrafen.toolbox;

import static com.garrafen.toolbox.ToolboxFixture.*;
import static javax.swing.JOptionPane.OK_OPTION;
import static org.junit.jupiter.api.Assertions.*;

import com.garrafen.proscript.DeviceManager;
import com.garrafen.proscript.OutputConfiguration;

import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Firmware from a file on this computer, with one current pad. */
class FirmwareUpdateTest {

    /**
     * Both tests share this one window, so each must leave the pad connected for the other.
     */
    private static Toolbox w;

    @BeforeAll
    static void startProgram() throws Exception {
        w = start();
    }

    @Test
    void updateFromFileRestoresTheSavedSettingsOnThePadThatComesBack() throws Exception {
        // The two settings are written before the update, so finding them afterwards shows that
        // they were saved and restored.
        controller().setPacketsPerSecond(150);
        controller().setCompressedOutput(true);
        update(firmware("3.6.5"));
        JProgressBar progress = get(w, "firmwareProgress");
        waitFor("progress", () -> progress.getValue() > 0);
        answer("The firmware update has finished", OK_OPTION);
        JLabel installed = get(w, "installedFirmware");
        waitFor("the pad back with 3.6.5", () -> installed.getText().equals("3.6.5"));
        OutputConfiguration out = DeviceManager.getAttachedDevices()[0].getOutputConfiguration();
        assertEquals(150, out.getPacketsPerSecond());
        // Turning compressed output on reads back as compression mode 3.
        assertEquals(3, out.getCompressionMode());
    }

    @Test
    void rejectedFileIsReportedAndThePadStaysAsItWas() throws Exception {
        String before = text(get(w, "installedFirmware"));
        // The file has two short lines only, which is enough for the update to refuse it.
        update(Files.writeString(HOME.resolve("bad.mot"), "S00600004543541C\nS1050000010200F0\n"));
        answer("The firmware update from the file failed", OK_OPTION);
        assertEquals(before, text(get(w, "installedFirmware")));
        assertTrue(DeviceManager.getAttachedDevices()[0].isOpen());
        // Unplugging afterwards shows that the failed update left the pad's disconnect handling
        // working.
        swipe("!unplug 1");
        waitFor("the disconnect overlay", () -> ((JDialog) get(controller(), "dialog")).isShowing());
        waitFor("the pad back", () -> !((JDialog) get(controller(), "dialog")).isShowing()
                && ((JLabel) get(w, "statusLabel")).getText().equals("Connected: ScripTouch Pad"));
    }
}
