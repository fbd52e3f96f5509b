/*
 * Checks WebService.submitReport, and the ErrorReporter dialog started through main, against the
 * server package started once on port 443. Before each test, the server.reports property points
 * the server at that test's temporary folder. Each report is read back from that folder as
 * fields.txt plus the uploaded error-report bytes. The dialog test drives its buttons on the event
 * thread, answers each message box it raises, and records any enabling of submit or closing that
 * happens off that thread.
 */
package com.garrafen.errorreporter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullSource;
import org.junit.jupiter.params.provider.ValueSource;

import server.Server;

/**
 * Reports as the dialog's submit sends them, to the web-services stand-in on its HTTPS port, and
 * the dialog itself, started as main starts it.
 */
class WebServiceTest {

    private static Server server;
    /**
     * Mixed \n and \r\n line endings and a non-ASCII character make the byte comparison show that
     * the log is uploaded unchanged.
     */
    private static final byte[] LOG = "<log>\nfirst\r\nsecond \u2713\n</log>\n".getBytes(UTF_8);

    @TempDir Path reports;


    @BeforeAll static void start () throws Exception {
        server = Server.start(443);
    }

    @AfterAll static void stop () {
        server.stop();
        System.clearProperty("server.reports");
    }

    @BeforeEach void saveReportsInTempDir () {
        System.setProperty("server.reports", reports.toString());
    }


    /**
     * contact runs as null, true and false. String.valueOf gives "null" for the first, and the
     * server is expected to store that text.
     */
    @ParameterizedTest
    @NullSource
    @ValueSource(booleans = { true, false })
    void reportReachesServer ( Boolean contact ) throws Exception {
        WebService.submitReport("Zo\u00eb", "", null, "Acme", contact, "It broke\nafter saving",
                new ByteArrayInputStream(LOG));

        Path dir;
        try (Stream<Path> s = Files.list(reports)) {
            dir = s.findFirst().orElseThrow();
        }
        Map<String, String> fields = new LinkedHashMap<>();
        // Each line is split at its first '=', so a value may itself hold '='. The LinkedHashMap
        // keeps the fields in the order they were saved.
        for ( String line : Files.readAllLines(dir.resolve("fields.txt")) )
            fields.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));

        // Empty e-mail and missing phone are left out; the contact preference is always there.
        assertEquals(List.of("customer-name", "customer-company", "customer-contact", "customer-report",
                "computer-os-name", "computer-os-version", "computer-jre-vendor", "computer-jre-version",
                "computer-jre-architecture"), List.copyOf(fields.keySet()));
        assertEquals("Zo\u00eb", fields.get("customer-name"));
        assertEquals("Acme", fields.get("customer-company"));
        assertEquals(String.valueOf(contact), fields.get("customer-contact"));
        // The newline in the report is expected back as a backslash and n, which keeps the field
        // on one line of fields.txt.
        assertEquals("It broke\\nafter saving", fields.get("customer-report"));
        assertEquals(System.getProperty("java.version"), fields.get("computer-jre-version"));
        assertArrayEquals(LOG, Files.readAllBytes(dir.resolve("error-report")));
    }


    @Test void refusedUploadThrows () throws Exception {
        // The server cannot save into a file, and answers 500.
        System.setProperty("server.reports", Files.createFile(reports.resolve("file")).toString());
        IOException e = assertThrows(IOException.class, () -> WebService.submitReport(
                "", "", "", "", null, "x", new ByteArrayInputStream(LOG)));
        // The IOException message is expected to carry the HTTP status.
        assertTrue(e.getMessage().contains("500"), e.getMessage());
    }


    @Test void dialogShowsRefusalThenSendsAndCloses () throws Exception {
        Path log = Files.write(Files.createTempFile("error", ".log"), LOG);
        // As in refusedUploadThrows, a file as the reports folder makes the first submit be
        // refused with 500.
        System.setProperty("server.reports", Files.createFile(reports.resolve("file")).toString());
        ErrorReporter.main(new String[] { "-f", log.toString() });
        ErrorReporter dialog = (ErrorReporter) List.of(Window.getWindows()).stream()
                .filter(w -> w instanceof ErrorReporter && w.isShowing()).findFirst().orElseThrow();
        // submit is a private field read by reflection. The listeners added next record the thread
        // each change runs on.
        AbstractButton submit = field(dialog, "submit");
        // Every change to the dialog after an upload must come from the event thread.
        List<String> offEventThread = Collections.synchronizedList(new ArrayList<>());
        submit.addPropertyChangeListener("enabled", e -> {
            if (!SwingUtilities.isEventDispatchThread())
                offEventThread.add("controls enabled");
        });
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing ( WindowEvent e ) {
                if (!SwingUtilities.isEventDispatchThread())
                    offEventThread.add("closed");
            }
        });
        // invokeAndWait clicks the yes answer to customer contact on the event thread before any
        // submit.
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) field(dialog, "customerContactYes")).doClick());

        // invokeLater lets this thread go on to find and answer the message box the upload raises.
        SwingUtilities.invokeLater(submit::doClick);
        assertTrue(answer().contains("500"));
        // Submit is expected to be enabled again after the refusal, ready for a second try.
        waitFor(submit::isEnabled);

        Path saved = Files.createDirectory(reports.resolve("saved"));
        System.setProperty("server.reports", saved.toString());
        SwingUtilities.invokeLater(submit::doClick);
        answer();
        // Once the successful upload's message is answered, the dialog is expected to close,
        // leaving exactly one report in saved.
        waitFor(() -> !dialog.isShowing());
        try (Stream<Path> s = Files.list(saved)) {
            assertEquals(1, s.count());
        }
        assertEquals(List.of(), offEventThread);
    }


    /** Waits for a message over the dialog, answers OK and returns its text. */
    private static String answer () throws Exception {
        // Polls until a JDialog other than the reporter itself is showing; the loop below then
        // picks that dialog.
        waitFor(() -> List.of(Window.getWindows()).stream().anyMatch(
                w -> w instanceof JDialog && !(w instanceof ErrorReporter) && w.isShowing()));
        for ( Window w : Window.getWindows() )
            if (w instanceof JDialog && !(w instanceof ErrorReporter) && w.isShowing()) {
                // The JOptionPane is taken as the first component of the dialog's content pane.
                // Setting its value on the event thread answers it as the OK button would.
                JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
                return String.valueOf(pane.getMessage());
            }
        // Reached only if the message closed between the wait and the loop.
        throw new AssertionError();
    }

    private static void waitFor ( java.util.function.BooleanSupplier condition ) throws Exception {
        // Checks every 50 ms and fails once about 20 seconds pass with the condition still false.
        for ( long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(50) )
            assertTrue(System.currentTimeMillis() < end, "timed out");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field ( Object owner, String name ) {
        try {
            // getDeclaredField looks only at the owner's own class, not its superclasses. The
            // unchecked cast fails only where the caller uses the value as the wrong type.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

}
