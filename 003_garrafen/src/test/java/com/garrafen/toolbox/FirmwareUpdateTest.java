package com.garrafen.toolbox;

import static com.garrafen.toolbox.ToolboxFixture.*;
import static javax.swing.JOptionPane.OK_OPTION;
import static javax.swing.JOptionPane.YES_OPTION;
import static org.junit.jupiter.api.Assertions.*;

import com.garrafen.proscript.DeviceManager;
import com.garrafen.proscript.OutputConfiguration;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Firmware from a file on this computer, with one current pad. */
class FirmwareUpdateTest {

    private static Toolbox w;

    @BeforeAll
    static void startProgram() throws Exception {
        w = start();
    }

    private static void update(Path file) throws Exception {
        click(get(w, "firmwareLocal"));
        SwingUtilities.invokeAndWait(() -> ((JTextField) get(w, "firmwareFile")).setText(file.toString()));
        click(get(w, "downloadLocalFirmware"));
        answer("Update the device with the firmware", YES_OPTION);
    }

    @Test
    void updateFromFileRestoresTheSavedSettingsOnThePadThatComesBack() throws Exception {
        controller().setPacketsPerSecond(150);
        controller().setCompressedOutput(true);
        byte[] image = new byte[1024];
        CRC32 crc = new CRC32();
        crc.update(image);
        ByteArrayOutputStream fw = new ByteArrayOutputStream();
        fw.write(("PROSCRIPT-FW 1\nversion=3.6.5\nlength=1024\ncrc32=" + Long.toHexString(crc.getValue())
                + "\n\n").getBytes(StandardCharsets.US_ASCII));
        fw.write(image);
        Path file = Files.write(HOME.resolve("new.fw"), fw.toByteArray());
        update(file);
        JProgressBar progress = get(w, "firmwareProgress");
        waitFor("progress", () -> progress.getValue() > 0);
        answer("The firmware update has finished", OK_OPTION);
        JLabel installed = get(w, "installedFirmware");
        waitFor("the pad back with 3.6.5", () -> installed.getText().equals("3.6.5"));
        OutputConfiguration out = DeviceManager.getAttachedDevices()[0].getOutputConfiguration();
        assertEquals(150, out.getPacketsPerSecond());
        assertEquals(3, out.getCompressionMode());
    }

    @Test
    void rejectedFileIsReportedAndThePadStaysAsItWas() throws Exception {
        String before = text(get(w, "installedFirmware"));
        update(Files.writeString(HOME.resolve("bad.mot"), "S00600004543541C\nS1050000010200F0\n"));
        answer("The firmware update from the file failed", OK_OPTION);
        assertEquals(before, text(get(w, "installedFirmware")));
        assertTrue(DeviceManager.getAttachedDevices()[0].isOpen());
    }
}
