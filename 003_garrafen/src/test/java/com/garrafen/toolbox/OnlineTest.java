/*
 * Drives the program's online jobs against a local web service on port 443, in a fixed order where
 * each step depends on the one before. The steps run in this order: the update check at start,
 * checking the credentials and choosing an organisation, creating the pad's record, registering
 * the pad, an internet firmware update that updates and re-associates the record, a refused
 * licence download, error codes from direct service calls, and proxy credentials. The server's
 * stored record for the connected pad is read back through the record helper after each job.
 */
package com.garrafen.toolbox;

import static com.garrafen.toolbox.ToolboxFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.garrafen.proscript.Device;
import com.garrafen.toolbox.webservice.ServiceErrorException;
import com.garrafen.toolbox.webservice.devices.ScripTouchDevice;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import server.Server;

/**
 * The online jobs from the menus, in one run of the program against the web-services stand-in
 * (started here on port 443), in the order a person takes them: each step builds on the last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnlineTest {

    /**
     * The same account is used for sign-in in the window and for the direct service calls in step
     * 7.
     */
    private static final String EMAIL = "sam@toolbox.example";
    private static final String PASSWORD = "pads-online-1";

    private static Server server;
    private static Toolbox window;
    /**
     * Read once at start, while the pad is connected, and used for every record lookup.
     */
    private static String uuid;

    static {
        // The JDK offers no Basic credentials to a proxy tunnel unless told to; the test proxy
        // asks for Basic.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
    }

    /**
     * The server starts before the program because step 1 expects an update dialog that appears
     * with no click at all.
     */
    @BeforeAll static void start() throws Exception {
        server = Server.start(443);
        window = ToolboxFixture.start();
        uuid = text(get(window, "uuid"));
    }

    @AfterAll static void stop() {
        // The server stays up for all steps and stops only after the last one.
        server.stop();
    }


    @Test @Order(1) void updateCheckFindsNewerReleaseOncePerDay() throws Exception {
        JOptionPane pane = dialog("Update ScripTouch Toolbox");
        assertTrue(text(find((Container) pane.getMessage(), JLabel.class, l -> true))
                .contains("1.1.0 is available (you have 1.0.0)"));
        // Setting the pane's value on the event thread closes the dialog, just as pressing the
        // button would.
        edt(() -> {
            pane.setValue("Later");
            return null;
        });
        // After one check the updater will not check again until a day has passed.
        assertFalse(ToolboxController.getUpdater().shouldCheckForUpdates());
    }

    @Test @Order(2) void credentialsCheckedAndOrganisationsListed() throws Exception {
        click(get(window, "onlineSettings"));
        OnlineSettings settings = get(window, "onlineSettingsFrame");
        waitFor("Online Settings", settings::isShowing);
        JTextField password = get(settings, "password");
        edt(() -> {
            ((JTextField) get(settings, "emailAddress")).setText(EMAIL);
            password.setText("wrong");
            return null;
        });
        click(get(settings, "checkCredentials"));
        // The wrong password is sent first, so the server's refusal text reaches the failure
        // dialog.
        assertEquals("Server responded: Wrong e-mail address or password",
                answer("Confirmation Failure!", JOptionPane.OK_OPTION));

        edt(() -> {
            password.setText(PASSWORD);
            return null;
        });
        click(get(settings, "checkCredentials"));
        answer("Confirmation Successful!", JOptionPane.OK_OPTION);
        JComboBox<OrgItem> orgs = get(settings, "primaryOrg");
        assertEquals(List.of("Harbor Pharmacy", "Northwind Clinic"), items(orgs));
        edt(() -> {
            orgs.setSelectedIndex(1);
            return null;
        });
        click(get(settings, "saveButton"));
        waitFor("Online Settings saved", () -> !settings.isShowing());
        // The list is shown in name order, so index 1 is Northwind Clinic, and its id 101 is what
        // gets saved.
        assertEquals("101", Preferences.get("online.org.id"));
    }

    @Test @Order(3) void recordCreatedOnConnect() throws Exception {
        // Online mode is switched on first, so the serial lookup below goes to the server.
        click(get(window, "enableOnline"));
        // The pad has no serial number: looked up online (no record yet), then asked for.
        click(get(window, "setSerialNumber"));
        answer("Look up the serial number", JOptionPane.YES_OPTION);
        answer("Enter the serial number", "XX000123");
        answer("Serial Number Set", JOptionPane.OK_OPTION);
        // Setting a serial number does not by itself create a record on the server.
        assertNull(record(uuid));

        JMenuItem pad = edt(() -> ((JMenu) get(window, "connectMenu")).getItem(0));
        click(pad); // unchecked: disconnects
        waitFor("disconnected", () -> !(boolean) get(window, "connected"));
        click(pad);
        // The record is created only when the pad connects again, and so far without an
        // organisation.
        waitFor("its record", () -> record(uuid) != null);
        JsonObject record = record(uuid);
        assertEquals("XX000123", record.get("serial").getAsString());
        assertEquals("3.6.4", record.get("firmwareVersion").getAsString());
        assertEquals("0020", record.getAsJsonObject("product").get("productId").getAsString());
        assertFalse(record.has("organizationId"));
    }

    @Test @Order(4) void registerDevice() throws Exception {
        click(get(window, "registerDevice"));
        answer("Device Registered", JOptionPane.OK_OPTION);
        JsonObject record = record(uuid);
        // Registering associates the pad with the organisation saved in step 2.
        assertEquals(101, record.get("organizationId").getAsInt());
        // The serial takes the product's prefix, in the record and on the pad.
        assertEquals("STP00123", record.get("serial").getAsString());
        assertEquals("STP00123", ((Device) get(controller(), "device")).getSerialNumber());
    }

    @Test @Order(5) void firmwareFromInternetThenRecordUpdatedAndAssociated() throws Exception {
        JComboBox<?> versions = get(window, "firmwareVersion");
        // The firmware list fills in the background, so the test waits for it before reading the
        // items.
        waitFor("the firmware list", () -> versions.getItemCount() > 0);
        // Newest first, and 3.6.5 is above the pad's 3.6.4, so the notification shows.
        assertEquals(List.of("3.6.5", "3.6.4"), items(versions));
        assertEquals("3.6.5", text(get(window, "availableFirmware")));
        assertEquals("Firmware update available", text(get(window, "firmwareNotification")));

        // A setting kept before the update and restored on the pad that comes back.
        controller().setPacketsPerSecond(321);
        // Auto-registration is turned on and the organisation is changed to 102, so the
        // re-association after the update can be told apart from step 4.
        click(get(window, "autoRegister"));
        Preferences.set("online.org.id", "102");
        JProgressBar progress = get(window, "firmwareProgress");
        click(get(window, "firmwareDownloadInternet"));
        answer("Confirm Firmware Update", JOptionPane.YES_OPTION);
        waitFor("progress", () -> progress.getValue() > 0);
        answer("Firmware Updated", JOptionPane.OK_OPTION);

        // The pad comes back with the new firmware and its settings, and is connected again.
        waitFor("the pad back with 3.6.5", () -> "3.6.5".equals(((JLabel) get(window, "installedFirmware")).getText()));
        // 102 shows that the pad was registered again on its return, using the organisation chosen
        // after step 4.
        waitFor("the record updated and associated", () -> record(uuid).get("organizationId").getAsInt() == 102);
        assertEquals("3.6.5", record(uuid).get("firmwareVersion").getAsString());
        assertEquals(321, ((Device) get(controller(), "device")).getOutputConfiguration().getPacketsPerSecond());
    }

    @Test @Order(6) void checkForLicensesShowsRefusal() throws Exception {
        click(get(window, "checkLicenses"));
        assertEquals("The license file could not be downloaded: The licence server issues no licence file",
                answer("License Download Failed", JOptionPane.OK_OPTION));
    }

    @Test @Order(7) void unknownDeviceAndRefusedAssociation() throws Exception {
        // An unknown uuid gives null here rather than an exception.
        assertNull(WebService.getDevice("0a0a0a0a-0000-0000-0000-000000000000"));
        ScripTouchDevice unknown = new ScripTouchDevice();
        unknown.setUuid("0a0a0a0a-0000-0000-0000-000000000000");
        // Updating an unknown pad fails with the service's 404 carried inside the exception.
        assertEquals(404, assertThrows(ServiceErrorException.class,
                () -> WebService.updateDevice(unknown, EMAIL, PASSWORD)).getServiceError().getStatusCode());
        // Organisation 201 belongs to another account.
        assertEquals(403, assertThrows(ServiceErrorException.class,
                () -> WebService.associateDevice(uuid, 201, EMAIL, PASSWORD)).getServiceError().getStatusCode());
    }

    @Test @Order(8) void storedProxyPasswordReachesTheProxy() throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of 5, on loopback only. Closing
        // the socket at the end of the block also stops the thread below.
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Preferences.set("online.proxy", "true");
            Preferences.set("online.proxy.host", "127.0.0.1");
            Preferences.set("online.proxy.port", Integer.toString(proxy.getLocalPort()));
            Preferences.set("online.proxy.needs.auth", "true");
            Preferences.setEncrypted("online.proxy.auth.username", "proxy-user");
            Preferences.setEncrypted("online.proxy.auth.password", "proxy-secret");
            // The proxy asks for credentials, keeps the ones it is sent and tunnels nothing.
            AtomicReference<String> sent = new AtomicReference<>();
            // For each connection the thread reads request lines until the blank line. The first
            // time it answers 407 with a Basic challenge, and once it has credentials it answers
            // 502, so no tunnel is made. It loops until credentials arrive.
            Thread proxyThread = new Thread(() -> {
                while (sent.get() == null) {
                    try (Socket s = proxy.accept()) {
                        // ISO-8859-1 maps each byte to one char, so the header text is read
                        // unchanged.
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                        for (String line = in.readLine(); line != null; line = in.readLine()) {
                            // 21 is the length of the header name, including the colon and the
                            // space, so the substring is just the credential value.
                            if (line.regionMatches(true, 0, "Proxy-Authorization: ", 0, 21)) {
                                sent.set(line.substring(21));
                            } else if (line.isEmpty()) {
                                s.getOutputStream().write((sent.get() == null
                                        ? "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\n"
                                        : "HTTP/1.1 502 Bad Gateway\r\n").concat("Content-Length: 0\r\n\r\n")
                                        .getBytes(StandardCharsets.ISO_8859_1));
                            }
                        }
                    } catch (IOException e) {
                        // accept fails once the server socket is closed, and the thread ends
                        // there.
                        return;
                    }
                }
            });
            proxyThread.start();

            click(get(window, "onlineSettings"));
            OnlineSettings settings = get(window, "onlineSettingsFrame");
            waitFor("Online Settings", settings::isShowing);
            click(get(settings, "checkCredentials"));
            // The check fails because the proxy answers 502, but by then the credentials have been
            // sent.
            answer("Confirmation Failure!", JOptionPane.OK_OPTION);
            // The join is bounded, so a thread that never received credentials cannot hang the
            // test; the assertion then fails on null.
            proxyThread.join(5000);
            // The Basic value is Base64 of user and password joined by a colon, the same as the
            // value stored encrypted above.
            assertEquals("Basic " + Base64.getEncoder().encodeToString("proxy-user:proxy-secret".getBytes(StandardCharsets.UTF_8)),
                    sent.get());
        }
    }


    /**
     * The combo box model is read on the event thread. String.valueOf turns each item into its
     * display text, and a null item into "null".
     */
    private static List<String> items(JComboBox<?> box) throws Exception {
        return edt(() -> {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < box.getItemCount(); i++) {
                items.add(String.valueOf(box.getItemAt(i)));
            }
            return items;
        });
    }

    /** The server's record of a pad as it keeps it (with its organisation), or null if it has none. */
    private static JsonObject record(String uuid) {
        // For an HTTP error status such as 404, Java's HTTP URL connection throws
        // FileNotFoundException from openStream, and that is mapped to null below.
        try (InputStreamReader in = new InputStreamReader(
                new URL("https://services.toolbox.example/devices/" + uuid).openStream())) {
            return new JsonParser().parse(in).getAsJsonObject();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            // Any other read error fails the test instead of looking like a missing record.
            throw new AssertionError(e);
        }
    }
}
