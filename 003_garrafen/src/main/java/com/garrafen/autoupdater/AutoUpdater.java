package com.garrafen.autoupdater;

import com.garrafen.autoupdater.dto.File;
import com.garrafen.autoupdater.dto.Release;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.text.BadLocationException;

/**
 * Keeps a program up to date from its release service and shows its about box.
 * <p>
 * The releases are read with {@code GET <service.url>/<project.name>} (for the Toolbox
 * {@code https://services.vendor.example/releases/scriptouch-toolbox}), which answers with a JSON
 * array of {@link Release} objects: {@code id}, {@code date} (ISO-8601 UTC, e.g.
 * "2024-05-01T00:00:00Z"), {@code versionMajor}, {@code versionMinor}, {@code versionRelease},
 * {@code notes}, {@code urgency}, {@code urgencyComment} and {@code files}. A release counts for
 * this program when one of its files has {@code name} equal to the property artifact.name. That
 * file is downloaded from its {@code path} (an absolute URL, or one relative to
 * {@code <service.url>/}), and must have {@code length} bytes whose SHA-256, in hex, is its
 * {@code hash}.
 * <p>
 * The time of the last check and a skipped version are kept per project name in the user's
 * {@link Preferences}.
 */
public class AutoUpdater {

    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String LAST_CHECK = "lastCheck";
    private static final String SKIPPED_VERSION = "skippedVersion";

    private final Properties props;
    private final URL releasesUrl;
    private final int[] running;
    private final Preferences prefs;
    private Release update;
    private File updateFile;

    public AutoUpdater(final Properties props) throws IOException {
        this.props = props;
        // service.url is joined with a "/", so it is given without a trailing slash.
        this.releasesUrl = new URL(props.getProperty("service.url") + "/" + props.getProperty("project.name"));
        try {
            // A missing or non-numeric part throws NumberFormatException, since parseInt rejects
            // null too, and becomes an IOException.
            this.running = new int[]{
                Integer.parseInt(props.getProperty("version.major")),
                Integer.parseInt(props.getProperty("version.minor")),
                Integer.parseInt(props.getProperty("version.release"))};
        } catch (NumberFormatException ex) {
            throw new IOException("The running version is not a number.", ex);
        }
        // A node per project name keeps the last check and skipped version of programs sharing
        // this class apart.
        this.prefs = Preferences.userNodeForPackage(AutoUpdater.class).node(props.getProperty("project.name"));
    }

    /**
     * Shows the program's icon, name, version, build date and description, its licence, the
     * libraries it uses and where its log is written.
     */
    public void showAboutDialog() {
        final JLabel head = new JLabel("<html><b>" + props.getProperty("friendly.name") + "</b><br>Version "
                + text(running) + " (" + props.getProperty("version.date") + ")<br>"
                + props.getProperty("friendly.description") + "</html>");

        final JEditorPane license = new JEditorPane();
        license.setContentType("text/rtf");
        try {
            license.getEditorKit().read(new ByteArrayInputStream(decode("project.license")), license.getDocument(), 0);
        } catch (IOException | BadLocationException | IllegalArgumentException ex) {
            // An unreadable licence leaves the pane empty.
        }
        license.setEditable(false);

        final String[] columns = {"Name", "Version", "License", "Website", "Description"};
        // Rows are counted from library.0 up to the first missing name. A gap ends the list:
        // library.0 and library.2 give one row.
        int count = 0;
        while (props.getProperty("library." + count + ".name") != null) {
            count++;
        }
        final String[][] rows = new String[count][columns.length];
        for (int i = 0; i < count; i++) {
            for (int c = 0; c < columns.length; c++) {
                // The lower-cased heading is the key, e.g. "Website" reads library.3.website. A
                // missing key leaves the cell empty.
                rows[i][c] = props.getProperty("library." + i + "." + columns[c].toLowerCase());
            }
        }
        final JTable libraries = new JTable(rows, columns);
        // No default editor makes every cell read-only.
        libraries.setDefaultEditor(Object.class, null);

        final JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("License", new JScrollPane(license));
        tabs.addTab("Libraries", new JScrollPane(libraries));
        tabs.setPreferredSize(new Dimension(560, 300));

        final JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(head, BorderLayout.NORTH);
        panel.add(tabs, BorderLayout.CENTER);
        panel.add(new JLabel("Log file: " + props.getProperty("project.log")), BorderLayout.SOUTH);
        JOptionPane.showMessageDialog(null, panel, "About " + props.getProperty("friendly.name"),
                JOptionPane.PLAIN_MESSAGE, new ImageIcon(decode("project.icon")));
    }

    /**
     * @return false only when a check was made within the last day.
     */
    public boolean shouldCheckForUpdates() {
        // A last check in the future, from a clock set back, also allows a check. The default 0
        // makes the first run check.
        final long since = System.currentTimeMillis() - prefs.getLong(LAST_CHECK, 0);
        return since < 0 || since >= DAY;
    }

    /**
     * Reads the project's releases and keeps the newest one above the running version that has a
     * file for this program.
     *
     * @return whether there is such a release.
     * @throws IOException when the releases cannot be read.
     */
    public boolean checkForUpdates() throws IOException {
        final List<Release> releases;
        try (InputStreamReader in = new InputStreamReader(open(releasesUrl), StandardCharsets.UTF_8)) {
            releases = new Gson().fromJson(in, new TypeToken<List<Release>>(){}.getType());
        } catch (JsonParseException ex) {
            throw new IOException("The release list could not be read.", ex);
        }
        // Cleared only after the list was read, so a failed read keeps the earlier result.
        update = null;
        updateFile = null;
        // Gson gives null for an empty body, treated as no releases.
        for (final Release release : releases == null ? List.<Release>of() : releases) {
            final int[] v = versionOf(release);
            // A release must be above the running version and above the best so far. Of equal
            // versions the first listed is kept, and within a release the last matching file wins.
            if (compare(v, running) > 0 && (update == null || compare(v, versionOf(update)) > 0) && release.getFiles() != null) {
                for (final File file : release.getFiles()) {
                    if (props.getProperty("artifact.name").equals(file.getName())) {
                        update = release;
                        updateFile = file;
                    }
                }
            }
        }
        // Stored only after a successful read, so a failure lets the next start try again.
        prefs.putLong(LAST_CHECK, System.currentTimeMillis());
        return update != null;
    }

    /**
     * @return false when there is no update, or the person chose to skip its version.
     */
    public boolean shouldShowUpdateDialog() {
        // Compares text such as "1.4.2", so any version other than the skipped one is shown again.
        return update != null && !text(versionOf(update)).equals(prefs.get(SKIPPED_VERSION, null));
    }

    /**
     * Offers the update found by {@link #checkForUpdates()}: Install, Later or Skip this version.
     */
    public void showUpdateDialog(final Component parent) {
        final String name = props.getProperty("friendly.name");
        final String newVersion = text(versionOf(update));
        final JTextArea notes = new JTextArea(update.getNotes() == null ? "" : update.getNotes(), 10, 50);
        notes.setEditable(false);
        notes.setLineWrap(true);
        notes.setWrapStyleWord(true);
        final JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(new JLabel("<html>" + name + " " + newVersion + " is available (you have " + text(running) + ").<br>"
                + "Released: " + (update.getDate() == null ? "" : DateFormat.getDateInstance().format(update.getDate())) + "<br>"
                + "Urgency: " + update.getUrgency() + (update.getUrgencyComment() == null ? "" : " (" + update.getUrgencyComment() + ")")
                + "</html>"), BorderLayout.NORTH);
        panel.add(new JScrollPane(notes), BorderLayout.CENTER);

        final String[] options = {"Install", "Later", "Skip this version"};
        final int choice = JOptionPane.showOptionDialog(parent, panel, "Update " + name, JOptionPane.DEFAULT_OPTION,
                JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
        // Closing the dialog returns -1 and, like Later, changes nothing.
        if (choice == 2) {
            prefs.put(SKIPPED_VERSION, newVersion);
        } else if (choice == 0) {
            try {
                install(parent);
            } catch (IOException | InterruptedException ex) {
                JOptionPane.showMessageDialog(parent, "The update could not be installed:\n" + ex.getMessage(),
                        "Update " + name, JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Downloads the update's file, checks its length and hash, runs it and waits for it, then starts
     * the program again and ends this one.
     */
    private void install(final Component parent) throws IOException, InterruptedException {
        // The temp name ends in the artifact name, keeping the extension the installer switch
        // reads.
        final Path target = Files.createTempFile("update-", "-" + updateFile.getName());
        final MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
        // A relative path resolves under service.url plus "/": a service.url ending in /releases
        // and path files/a.deb give /releases/files/a.deb. An absolute URL replaces it.
        final URL from = new URL(new URL(props.getProperty("service.url") + "/"), updateFile.getPath());
        final long length;
        // The digest wraps the monitor's stream, so the hash covers exactly the bytes written.
        // Cancelling the monitor throws InterruptedIOException, shown as an install failure.
        try (ProgressMonitorInputStream progress = new ProgressMonitorInputStream(parent, "Downloading " + updateFile.getName(), open(from));
             InputStream in = new DigestInputStream(progress, sha);
             OutputStream out = Files.newOutputStream(target)) {
            progress.getProgressMonitor().setMaximum(updateFile.getLength());
            length = in.transferTo(out);
        }
        final StringBuilder hash = new StringBuilder();
        for (final byte b : sha.digest()) {
            // Two hex digits per byte, 64 in all, compared ignoring case.
            hash.append(String.format("%02x", b));
        }
        // A damaged file is deleted before anything runs.
        if (length != updateFile.getLength() || !hash.toString().equalsIgnoreCase(updateFile.getHash())) {
            Files.deleteIfExists(target);
            throw new IOException("The downloaded file is damaged (" + length + " bytes, SHA-256 " + hash + ").");
        }

        final String file = target.toAbsolutePath().toString();
        final String[] command;
        // String.valueOf turns a null extension into "null", which runs the file itself.
        switch (String.valueOf(updateFile.getExtension()).toLowerCase()) {
            case "deb":
                command = new String[]{"pkexec", "dpkg", "-i", file};
                break;
            case "rpm":
                command = new String[]{"pkexec", "rpm", "-U", file};
                break;
            case "dmg":
                command = new String[]{"open", "-W", file};
                break;
            default:
                target.toFile().setExecutable(true);
                command = new String[]{file};
        }
        // The installer shares this console and is waited for. A non-zero exit skips the restart.
        final int exit = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (exit != 0) {
            throw new IOException("The installer ended with code " + exit + ".");
        }
        // The whole property is one program name; ProcessBuilder does not split it into arguments.
        new ProcessBuilder(props.getProperty("restart.command")).start();
        System.exit(0);
    }

    private static InputStream open(final URL url) throws IOException {
        final URLConnection connection = url.openConnection();
        // One Accept header serves both the JSON list and the binary download.
        connection.setRequestProperty("Accept", "application/json, */*");
        return connection.getInputStream();
    }

    private byte[] decode(final String key) {
        return Base64.getDecoder().decode(props.getProperty(key, ""));
    }

    private static int[] versionOf(final Release release) {
        return new int[]{release.getVersionMajor(), release.getVersionMinor(), release.getVersionRelease()};
    }

    private static String text(final int[] v) {
        return v[0] + "." + v[1] + "." + v[2];
    }

    /**
     * The first differing part decides, so 1.10.0 is above 1.9.5. Both arrays have three parts.
     */
    private static int compare(final int[] a, final int[] b) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return Integer.compare(a[i], b[i]);
            }
        }
        return 0;
    }
}
