package com.garrafen.toolbox;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Shared setup of the Toolbox tests. The program is started once per JVM as main starts it, with
 * the simulated pads and all it keeps (preferences, java.util.prefs, licences, pad screens, swipe
 * file) under a temporary user.home. The pom gives each test class a JVM of its own, so a class
 * may set proscript.pads in a static block; no program class may load before this one.
 *
 *   HOME, SCREENS, SWIPES        the temporary user.home, proscript.screens and proscript.swipes
 *   start()                      starts the program once, waits for the window and for the first
 *                                pad's connection (if any pad); returns the window
 *   controller()                 the ToolboxController the window calls
 *   get(owner, "name")           a field, e.g. get(window, "uuid"): Toolbox's parts by their names
 *   edt(() -> ...)               runs on the event thread, waits, and returns the result
 *   click(component)             clicks a button, menu item or link label later on the event
 *                                thread, so a modal dialog it opens does not block the test
 *   text(component)              the text of a label or text component
 *   waitFor("what", () -> cond)  polls cond on the event thread until it holds; fails after 20 s
 *   dialog("text")               waits for a showing option pane with text in its title or message
 *   answer("text", value)        answers that option pane (YES_OPTION, OK_OPTION...; a String
 *                                answers an input dialog); returns its message
 *   choose(file)                 waits for a showing file chooser and approves the file
 *   find(container, type, test)  the first component of that type in the tree passing test
 *   screen(uuid)                 the pad's screen image, or null while unreadable
 *   dark(image, x, y)            whether that pixel is dark
 *   tabEnabled("outputTab")      whether the window's tab of that name is enabled
 *   swipe("line")                appends a line to the swipe file (a card swipe, or "!unplug 2")
 *   firmware("3.6.5")            writes a small valid .fw file of that version; returns its path
 *   update(file)                 starts a firmware update of the connected pad from that file
 */
final class ToolboxFixture {

    static final Path HOME;
    static final Path SCREENS;
    static final Path SWIPES;

    private static Toolbox window;

    static {
        try {
            HOME = Files.createTempDirectory("toolbox-home");
        } catch (IOException e) {
            // If this fails, every later use of the fixture in this JVM throws
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
        SCREENS = HOME.resolve("screens");
        SWIPES = HOME.resolve("swipes.txt");
        // These are set before start() first touches ToolboxController, so the program sees the
        // temporary home and folders rather than the real ones.
        System.setProperty("user.home", HOME.toString());
        System.setProperty("proscript.screens", SCREENS.toString());
        System.setProperty("proscript.swipes", SWIPES.toString());
    }

    private ToolboxFixture() {
    }

    /**
     * Synchronized so that concurrent callers run main only once; every later call returns the
     * same window.
     */
    static synchronized Toolbox start() throws Exception {
        if (window == null) {
            ToolboxController.main(new String[0]);
            // The window stays null until a Toolbox frame is showing; if several show, the last
            // one listed is kept.
            waitFor("the Toolbox window", () -> {
                for (Frame f : Frame.getFrames()) {
                    if (f instanceof Toolbox && f.isShowing()) {
                        window = (Toolbox) f;
                    }
                }
                return window != null;
            });
            // An unset proscript.pads counts as "current", so the wait still happens; only a blank
            // value skips it.
            if (!System.getProperty("proscript.pads", "current").isBlank()) {
                // The connected field must hold a Boolean; a null there throws when the supplier
                // unboxes it.
                waitFor("the first pad connected", () -> get(window, "connected"));
            }
        }
        return window;
    }

    static ToolboxController controller() {
        return get(window, "tController");
    }

    /**
     * Only fields declared on the owner's own class are found, not inherited ones. A wrong type
     * fails at the caller's assignment, not here.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /**
     * Must not be called on the event thread, where invokeAndWait throws an Error. An exception
     * from task comes out of f.get() as an ExecutionException.
     */
    static <T> T edt(Callable<T> task) throws Exception {
        FutureTask<T> f = new FutureTask<>(task);
        SwingUtilities.invokeAndWait(f);
        return f.get();
    }

    static void click(Component c) {
        SwingUtilities.invokeLater(() -> {
            if (c instanceof AbstractButton) {
                ((AbstractButton) c).doClick();
            } else {
                // Only a MOUSE_CLICKED event at (1, 1) is sent, with no press or release, so only
                // mouseClicked handlers react.
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
            }
        });
    }

    static String text(Component c) throws Exception {
        // Any component other than a label or text component throws ClassCastException, which
        // comes out wrapped by edt.
        return edt(() -> c instanceof JLabel ? ((JLabel) c).getText() : ((JTextComponent) c).getText());
    }

    /**
     * The limit is checked only after a false result, every 50 ms, so a condition that blocks is
     * never cut off.
     */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!edt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits for a component of that type that passes test in a showing dialog. */
    private static <T extends Component> T inDialog(String what, Class<T> type, Predicate<T> test)
            throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(what, () -> {
            for (Window d : Window.getWindows()) {
                // Once a match is found, later dialogs are not searched; dialogs are tried in
                // Window.getWindows() order.
                if (d instanceof JDialog && d.isShowing() && found.get() == null) {
                    found.set(find((JDialog) d, type, test));
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    static JOptionPane dialog(String text) throws Exception {
        // A null message reads as "null". The cast holds because inDialog only searches inside
        // JDialogs.
        return inDialog("a dialog with \"" + text + "\"", JOptionPane.class,
            p -> String.valueOf(p.getMessage()).contains(text)
                || ((JDialog) SwingUtilities.getWindowAncestor(p)).getTitle().contains(text));
    }

    static String answer(String text, Object value) throws Exception {
        JOptionPane pane = dialog(text);
        return edt(() -> {
            // For an input dialog, the typed value is set first, then OK closes it; any other
            // value is taken as the option chosen.
            if (value instanceof String) {
                pane.setInputValue(value);
            }
            pane.setValue(value instanceof String ? JOptionPane.OK_OPTION : value);
            // The message is read after answering and returned for the test's assertions.
            return String.valueOf(pane.getMessage());
        });
    }

    static void choose(File file) throws Exception {
        // The first file chooser in any showing dialog is used.
        JFileChooser chooser = inDialog("a file chooser", JFileChooser.class, c -> true);
        edt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
    }

    /**
     * Depth first, in component order; a matching container wins over its children. The root
     * itself is never tested, and null means none was found.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            T inner = c instanceof Container ? find((Container) c, type, test) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    static BufferedImage screen(String uuid) {
        try {
            // A missing file throws IOException, and a file no reader accepts gives null, so a
            // screen still being written reads as null.
            return ImageIO.read(SCREENS.resolve(uuid + ".png").toFile());
        } catch (IOException e) {
            return null;
        }
    }

    static boolean dark(BufferedImage image, int x, int y) {
        // Only the low 8 bits (blue) are compared: a value below 64 of 255 is dark. A null image
        // is never dark.
        return image != null && (image.getRGB(x, y) & 0xff) < 64;
    }

    static boolean tabEnabled(String tab) throws Exception {
        JTabbedPane tabs = get(window, "tabPanel");
        // A name that is not one of the tabs gives index -1, and isEnabledAt then throws.
        return edt(() -> tabs.isEnabledAt(tabs.indexOfComponent(get(window, tab))));
    }

    static void swipe(String line) throws IOException {
        // Passing CREATE and APPEND replaces the default truncation, so the first swipe creates
        // the file and each later one adds a line.
        Files.writeString(SWIPES, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * The header lines end with a blank line, then the 1024 zero bytes follow. The length value
     * must stay equal to image.length. The CRC is lower-case hex with no leading zeros, and the
     * same version overwrites its file.
     */
    static Path firmware(String version) throws IOException {
        byte[] image = new byte[1024];
        CRC32 crc = new CRC32();
        crc.update(image);
        ByteArrayOutputStream fw = new ByteArrayOutputStream();
        fw.write(("PROSCRIPT-FW 1\nversion=" + version + "\nlength=1024\ncrc32=" + Long.toHexString(crc.getValue())
                + "\n\n").getBytes(StandardCharsets.US_ASCII));
        fw.write(image);
        return Files.write(HOME.resolve(version + ".fw"), fw.toByteArray());
    }

    static void update(Path file) throws Exception {
        click(get(window, "firmwareLocal"));
        // The click above is only queued; this call runs after it on the same event queue, so the
        // local mode is already chosen when the path is set.
        SwingUtilities.invokeAndWait(() -> ((JTextField) get(window, "firmwareFile")).setText(file.toString()));
        click(get(window, "downloadLocalFirmware"));
        // This waits for the confirmation that the download click opens.
        answer("Update the device with the firmware", JOptionPane.YES_OPTION);
    }
}
