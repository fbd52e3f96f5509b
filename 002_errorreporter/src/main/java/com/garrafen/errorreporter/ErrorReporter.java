/*
 * Runs a Swing dialog that gathers an optional problem description and contact details, then
 * uploads them with a log file through WebService.submitReport. main reads the command line, can
 * ask a yes/no question first, checks that the log exists and then builds the dialog. The
 * constructor creates every component, and initComponents lays them out and wires the listeners.
 * The locale and message bundle are static state shared by main, the constructor and the
 * listeners; the constructor loads them itself when main did not run. Submitting disables the
 * controls and uploads on a worker thread that reports back to the event thread.
 */
package com.garrafen.errorreporter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

/**
 * Dialog that collects optional contact details and a problem description
 * and submits them together with an error log.
 */
public class ErrorReporter extends JDialog {

    /**
     * Receives non-fatal problems: a look-and-feel that can't be set, an unreadable properties
     * resource and failed uploads.
     */
    private static final Logger DEBUG = Logger.getLogger(ErrorReporter.class.getName());

    private final BoxLayout reporterLayout;
    private final JPanel mainPanel;
    private final JLabel introduction;
    private final JLabel contactInfoLabel;
    private final ButtonGroup contactInfoGroup;
    private final JRadioButton contactInfoYes;
    private final JRadioButton contactInfoNo;
    /**
     * Row holding the yes/no question about giving contact details; its answer shows or hides
     * contactPanel.
     */
    private final JPanel contactInfoPanel;
    private final JLabel customerNameLabel;
    private final JLabel customerEmailLabel;
    private final JLabel customerPhoneLabel;
    private final JLabel customerCompanyLabel;
    private final JLabel customerContactLabel;
    /**
     * Holds contactEnterPanel in the centre and contactAllowedPanel below it. It stays hidden
     * until contactInfoYes is chosen, and BoxLayout leaves hidden children out of the packed size.
     */
    private final JPanel contactPanel;
    private final JPanel contactEnterPanel;
    private final GroupLayout contactEnterLayout;
    private final JPanel contactAllowedPanel;
    private final GroupLayout contactAllowedLayout;
    private final JTextField customerName;
    private final JTextField customerEmail;
    private final JTextField customerPhone;
    private final JTextField customerCompany;
    /**
     * Three-way choice mapped to the Boolean sent to the server: yes gives true, no gives false,
     * and no preference gives null.
     */
    private final ButtonGroup customerContactGroup;
    private final JRadioButton customerContactYes;
    private final JRadioButton customerContactNo;
    private final JRadioButton customerContactMaybe;
    private final JPanel errorPanel;
    private final JLabel errorLabel;
    private final JTextArea errorText;
    private final JPanel buttonPanel;
    private final BoxLayout buttonLayout;
    private final JButton submit;
    private final JButton cancel;
    /**
     * Opened and streamed only when Submit is pressed, so the file is read at that moment rather
     * than at construction.
     */
    private final File errorLog;

    /**
     * Set by main or, failing that, by the constructor; msgs is looked up for this locale.
     */
    private static Locale locale;
    /**
     * Source of the UI text and log messages, except the no-contact warning, whose strings are
     * literals in the Submit handler.
     */
    private static ResourceBundle msgs;
    /**
     * Filled once by the static block and only read afterwards.
     */
    private static final Properties properties = new Properties();

    /**
     * Built as major.minor.release from the properties; keys holding 1, 4 and 2 give 1.4.2.
     * WebService puts this value into its User-Agent header.
     */
    public static final String REPORTER_VERSION;
    public static final String REPORTER_DATE;


    static {

        // Load properties

        InputStream io = null;
        // The relative name resolves in this class's package. The stream is closed in finally, and
        // a failing close is ignored.
        try {

            io = ErrorReporter.class.getResourceAsStream("ErrorReporter.properties");
            properties.load(io);

        } catch (IOException e) {

            // A read failure is only logged, and startup continues with whatever properties were
            // loaded.
            DEBUG.log(Level.WARNING, "Problem loading properties.", e);

        } finally {

            if (io != null) try {

                io.close();

            } catch (IOException e) {}

        }

        // Parse version

        REPORTER_VERSION = properties.getProperty("version.major") + "."
                           + properties.getProperty("version.minor") + "."
                           + properties.getProperty("version.release");
        REPORTER_DATE = properties.getProperty("build.date");

    }


    /**
     * Switches every input and both buttons on or off together, leaving labels alone. Submit turns
     * them off before the upload starts and the failure path turns them back on, so Submit can't
     * be pressed again while an upload runs.
     */
    private void setControlsEnabled ( boolean enabled ) {
        contactInfoYes.setEnabled(enabled);
        contactInfoNo.setEnabled(enabled);
        customerName.setEnabled(enabled);
        customerEmail.setEnabled(enabled);
        customerPhone.setEnabled(enabled);
        customerCompany.setEnabled(enabled);
        customerContactYes.setEnabled(enabled);
        customerContactNo.setEnabled(enabled);
        customerContactMaybe.setEnabled(enabled);
        errorText.setEnabled(enabled);
        submit.setEnabled(enabled);
        cancel.setEnabled(enabled);
    }


    /**
     * @param args the command line arguments
     */
    public static void main ( String[] args ) {

        // Fish out locale

        locale = Locale.getDefault();
        // The bundle must be loaded first, because the look-and-feel warnings and the usage text
        // below read from it.
        msgs = ResourceBundle.getBundle("com.garrafen.errorreporter.intl.Strings", locale);

        // Set the look-and-feel to the native one for the OS.

        try {
            // Setting the look-and-feel before any component exists makes every component created
            // later use it. If it fails, the default look-and-feel stays and only a warning is
            // logged.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            DEBUG.log(Level.WARNING, msgs.getString("errorreporter.error.lookandfeel"), e);
        } catch (InstantiationException e) {
            DEBUG.log(Level.WARNING, msgs.getString("errorreporter.error.lookandfeel"), e);
        } catch (IllegalAccessException e) {
            DEBUG.log(Level.WARNING, msgs.getString("errorreporter.error.lookandfeel"), e);
        } catch (UnsupportedLookAndFeelException e) {
            DEBUG.log(Level.WARNING, msgs.getString("errorreporter.error.lookandfeel"), e);
        }

        // Parse arguments

        OptionParser parser = new OptionParser("?");
        // Each option accepts its long and short spelling, and has() matches any alias, so -f and
        // --file mean the same option. file, prompt and title each require a value.
        parser.acceptsAll(Arrays.asList("file", "f"))
              .withRequiredArg().ofType(String.class);
        parser.acceptsAll(Arrays.asList("p", "prompt"))
              .withRequiredArg().ofType(String.class);
        parser.acceptsAll(Arrays.asList("t", "title"))
              .withRequiredArg().ofType(String.class);
        // Help takes no value; -?, -h and --help all answer to has("help").
        parser.acceptsAll(Arrays.asList("?", "help", "h"));
        OptionSet options = parser.parse(args);

        // Show help to user and exit if requested

        if (options.has("help")) {
            printUsage();
            // Exit codes tell the caller what happened: 1 means help was shown, 2 no file was
            // given, 3 the prompt was declined, and 4 the log file is missing.
            System.exit(1);
        }

        // Check for required file parameter

        if (!options.has("file")) {
            System.err.println(msgs.getString("errorreporter.error.filerequired"));
            printUsage();
            System.exit(2);
        }

        // If requested, show message dialog as ask to submit

        if (options.has("prompt")) {

            // When -t is absent, the title falls back to a localized default.
            String title = options.has("title")
                           ? (String) options.valueOf("title")
                             : msgs.getString("errorreporter.gui.defaultprompttitle");

            // Only an explicit No exits. Closing the confirmation box returns CLOSED_OPTION, and
            // the program carries on to the report dialog.
            if (JOptionPane.showConfirmDialog(null,
                    (String) options.valueOf("prompt"),
                    title,
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION) {
                System.exit(3);
            }

        }

        // Check that file exists

        File file = new File((String) options.valueOf("file"));

        // The prompt comes before this check, so a user can answer yes and still get exit code 4
        // when the path doesn't exist.
        if (!file.exists()) {
            System.err.println(msgs.getString("errorreporter.error.logfilemissing"));
            System.exit(4);
        }

        // Show error reporter dialog

        new ErrorReporter(file).setVisible(true);

    }


    /**
     * Writes the localized heading and one line per option to standard error. The option spellings
     * are fixed text; only their descriptions come from msgs.
     */
    private static void printUsage () {
        System.err.println(msgs.getString("errorreporter.cli.usage"));
        System.err.println("\t-f,--file    " + msgs.getString("errorreporter.cli.file"));
        System.err.println("\t-p,--prompt  " + msgs.getString("errorreporter.cli.prompt"));
        System.err.println("\t-t,--title   " + msgs.getString("errorreporter.cli.title"));
        System.err.println("\t-h,--help    " + msgs.getString("errorreporter.cli.help"));
    }


    /**
     * @param errorLog the log file to attach to the report
     */
    public ErrorReporter ( File errorLog ) {

        // Sanity

        if (locale == null)
            locale = Locale.getDefault();

        // Covers creating the dialog without going through main: the static locale and bundle are
        // loaded on first use and then shared.
        if (msgs == null)
            msgs = ResourceBundle.getBundle("com.garrafen.errorreporter.intl.Strings", locale);

        // Set the look-and-feel to the native one for the OS.

        try {
            // Repeated for the same reason as in main: the components built below take the
            // look-and-feel that is current when they are created.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            DEBUG.log(Level.WARNING, msgs.getString("errorreporter.error.lookandfeel"), e);
        } catch (InstantiationException e) {
            DEBUG.log(Level.WARNING, msgs.getString("errorreporter.error.lookandfeel"), e);
        } catch (IllegalAccessException e) {
            DEBUG.log(Level.WARNING, msgs.getString("errorreporter.error.lookandfeel"), e);
        } catch (UnsupportedLookAndFeelException e) {
            DEBUG.log(Level.WARNING, msgs.getString("errorreporter.error.lookandfeel"), e);
        }

        // Initialize GUI

        setIconImage((new ImageIcon(getClass().getResource("icon.png"))).getImage());
        setTitle(msgs.getString("errorreporter.gui.title"));
        // Because the size can't be changed by hand, it changes only through pack(), which the
        // contact toggles call.
        setResizable(false);
        // Both the title-bar close and a dispatched WINDOW_CLOSING dispose only this dialog;
        // nothing here exits the JVM.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        this.errorLog = errorLog;

        // Every final field is created before initComponents runs, because the layout and listener
        // code reads all of them.
        mainPanel = new JPanel();
        // BoxLayout needs its target panel when it is constructed; initComponents then installs it
        // on mainPanel.
        reporterLayout = new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS);

        buttonPanel = new JPanel();
        buttonLayout = new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS);
        submit = new JButton(msgs.getString("errorreporter.gui.submit"));
        cancel = new JButton(msgs.getString("errorreporter.gui.cancel"));

        errorPanel = new JPanel();
        errorLabel = new JLabel(msgs.getString("errorreporter.gui.description"));
        errorText = new JTextArea();

        introduction = new JLabel(msgs.getString("errorreporter.gui.introduction"));

        contactInfoPanel = new JPanel();
        contactInfoLabel = new JLabel(msgs.getString("errorreporter.gui.contactinfo"));
        contactInfoGroup = new ButtonGroup();
        contactInfoYes = new JRadioButton(msgs.getString("errorreporter.gui.yes"));
        contactInfoNo = new JRadioButton(msgs.getString("errorreporter.gui.no"));

        customerNameLabel = new JLabel(msgs.getString("errorreporter.gui.name"));
        customerEmailLabel = new JLabel(msgs.getString("errorreporter.gui.email"));
        customerPhoneLabel = new JLabel(msgs.getString("errorreporter.gui.phone"));
        customerCompanyLabel = new JLabel(msgs.getString("errorreporter.gui.company"));
        customerContactLabel = new JLabel(msgs.getString("errorreporter.gui.contactrequest"));
        customerName = new JTextField();
        customerEmail = new JTextField();
        customerPhone = new JTextField();
        customerCompany = new JTextField();
        customerContactGroup = new ButtonGroup();
        customerContactYes = new JRadioButton(msgs.getString("errorreporter.gui.yes"));
        customerContactNo = new JRadioButton(msgs.getString("errorreporter.gui.no"));
        customerContactMaybe = new JRadioButton(msgs.getString("errorreporter.gui.nopref"));
        contactEnterPanel = new JPanel();
        // Each GroupLayout is bound to its panel here and filled in initContactPanel.
        contactEnterLayout = new GroupLayout(contactEnterPanel);
        contactAllowedPanel = new JPanel();
        contactAllowedLayout = new GroupLayout(contactAllowedPanel);
        contactPanel = new JPanel();

        // Runs last, once every component field exists.
        initComponents();

    }


    /**
     * Builds each section, wires the listeners, then stacks the sections top to bottom in
     * mainPanel: introduction, contact question, contact fields, description and buttons.
     */
    private void initComponents () {

        // Initialize main panel

        mainPanel.setLayout(reporterLayout);
        // Leaves a 10-pixel margin on all four sides of the content.
        mainPanel.setBorder(BorderFactory.createEmptyBorder(
                10, // top
                10, // left
                10, // bottom
                10)); // right

        // Build everything

        initContactInfo();
        initContactPanel();
        initErrorBox();
        initButtons();

        // Listeners are attached only after the sections are built, because they refer to those
        // components.
        addActionListeners();

        // A vertical BoxLayout lines children up by their alignmentX, so giving every child
        // LEFT_ALIGNMENT keeps their left edges flush; mixed values would shift children sideways.
        // buttonPanel gets the same value in initButtons.
        introduction.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        contactInfoPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        contactPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        errorPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        mainPanel.add(introduction);
        mainPanel.add(contactInfoPanel);
        mainPanel.add(contactPanel);
        mainPanel.add(errorPanel);
        mainPanel.add(buttonPanel);

        add(mainPanel);
        // pack sizes the dialog to the children's preferred sizes, leaving out the hidden
        // contactPanel. It must run before centring so that the final size is used.
        pack();
        setLocationRelativeTo(null); // center in screen

    }


    /**
     * Attaches the behaviour of the two contact-info radios, Submit and Cancel; every handler runs
     * on the event thread.
     */
    private void addActionListeners () {

        // Showing the contact fields grows the dialog through pack, since it can't be resized by
        // hand.
        contactInfoYes.addActionListener(new ActionListener() {
            @Override public void actionPerformed ( ActionEvent e ) {
                contactPanel.setVisible(true);
                pack();
            }
        });

        // Hiding the fields also blanks them, so details typed and then withdrawn aren't sent. The
        // contact-permission radios keep their choice.
        contactInfoNo.addActionListener(new ActionListener() {
            @Override public void actionPerformed ( ActionEvent e ) {
                contactPanel.setVisible(false);
                customerName.setText("");
                customerEmail.setText("");
                customerPhone.setText("");
                customerCompany.setText("");
                pack();
            }
        });

        submit.addActionListener( new ActionListener() {

            @Override public void actionPerformed ( ActionEvent evt ) {

                // Tri-state: true or false for an explicit answer, null for no preference.
                // WebService sends it as the text true, false or null.
                Boolean contactAllowed;

                if (customerContactYes.isSelected())
                    contactAllowed = true;
                else if (customerContactNo.isSelected())
                    contactAllowed = false;
                else
                    contactAllowed = null;

                // If contact isn't explicitly allowed, warn that it isn't a good idea

                if (contactAllowed == null || contactAllowed == false) {
                    // With custom options, the first button returns YES_OPTION (0) and the second
                    // returns NO_OPTION (1). Only the second, asking to enter details, stops here
                    // and leaves the dialog unchanged; closing the box gives CLOSED_OPTION and the
                    // upload goes ahead. No preference is selected by default, so this warning
                    // appears unless Yes was picked.
                    int retr = JOptionPane.showOptionDialog(ErrorReporter.this,
                            "Are you sure you don't want to provide contact information?\n"
                            + "We won\u2019t be able to find you to help if you don\u2019t give us your contact information.",
                            "No Contact Information Provided",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.INFORMATION_MESSAGE,
                            null,
                            new String[] {
                                "I don't want to be contacted",
                                "Let me enter my contact details" },
                            null);
                    if (retr == JOptionPane.NO_OPTION)
                        return;
                }

                // Upload on a separate thread while disabling all the controls

                setControlsEnabled(false);
                // The upload runs off the event thread so the dialog stays responsive. The
                // controls stay disabled until this worker ends in success, which closes the
                // dialog, or in failure, which turns them back on. The fields are read here, and
                // the worker hands everything it shows back to the event thread.
                final String name = customerName.getText();
                final String email = customerEmail.getText();
                final String phone = customerPhone.getText();
                final String company = customerCompany.getText();
                final String report = errorText.getText();
                Thread worker = new Thread() {
                    @Override public void run () {

                        InputStream errorIn = null;
                        try {
                            // Opening the log inside the try means a log removed after startup
                            // raises FileNotFoundException, an IOException, and takes the failure
                            // path.
                            errorIn = new BufferedInputStream(new FileInputStream(errorLog));
                            // Returns only after the server's reply has been read. Any IOException
                            // from here goes to the failure dialog.
                            WebService.submitReport(
                                    name,
                                    email,
                                    phone,
                                    company,
                                    contactAllowed,
                                    report,
                                    errorIn);

                            // Runs after submitReport has returned. The success message is modal,
                            // and only after it is dismissed does WINDOW_CLOSING dispose the
                            // dialog under DISPOSE_ON_CLOSE.
                            SwingUtilities.invokeLater(() -> {
                                JOptionPane.showMessageDialog(ErrorReporter.this,
                                        msgs.getString("errorreporter.gui.uploadsuccessdialog"),
                                        msgs.getString("errorreporter.gui.uploadsuccesstitle"),
                                        JOptionPane.INFORMATION_MESSAGE);

                                dispatchEvent(new WindowEvent(ErrorReporter.this, WindowEvent.WINDOW_CLOSING));
                            });

                        } catch (IOException e) {

                            // The full exception is logged from the worker thread; the user sees
                            // only its message text.
                            DEBUG.log(Level.WARNING, msgs.getString("errorreporter.error.problemreport"), e);

                            SwingUtilities.invokeLater(() -> {
                                // The localized pattern receives the exception message as argument
                                // {0}, and a null message is formatted as the text null.
                                MessageFormat fmt = new MessageFormat(msgs.getString(
                                        "errorreporter.error.problemreportdialog"));
                                JOptionPane.showMessageDialog(ErrorReporter.this,
                                        fmt.format(new String[] { e.getMessage() }),
                                        msgs.getString("errorreporter.error.problemreporttitle"),
                                        JOptionPane.ERROR_MESSAGE);
                                // Runs only after the error box is closed, so the user can then
                                // edit the report and press Submit again.
                                setControlsEnabled(true);
                            });

                        } finally {
                            // The worker closes the stream whether or not the upload worked, since
                            // submitReport reads the stream but never closes it.
                            if (errorIn != null) try {
                                errorIn.close();
                            } catch (IOException e) {}
                        }

                    }
                };
                // The handler returns at once, and the dialog keeps repainting while the upload
                // runs.
                worker.start();

            }

        });

        cancel.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed ( ActionEvent e ) {
                // Any answer but Yes, including closing the box, keeps the dialog open. Yes
                // dispatches the same WINDOW_CLOSING as the title-bar close, so DISPOSE_ON_CLOSE
                // applies.
                int result = JOptionPane.showConfirmDialog(ErrorReporter.this,
                        msgs.getString("errorreporter.gui.canceldialog"),
                        msgs.getString("errorreporter.gui.canceltitle"),
                        JOptionPane.YES_NO_OPTION);
                if (result == JOptionPane.YES_OPTION)
                    dispatchEvent(new WindowEvent(ErrorReporter.this, WindowEvent.WINDOW_CLOSING));
            }

        });

    }


    /**
     * Places horizontal glue between the buttons, so Submit sits at the left edge and Cancel at
     * the right of whatever width the dialog packs to. The margin is 5 pixels above and 20 on each
     * side.
     */
    private void initButtons () {

        buttonPanel.setLayout(buttonLayout);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(
                5, 20,
                0, 20));

        buttonPanel.add(submit);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(cancel);

        // Make buttons line up in panel

        submit.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        cancel.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
        buttonPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);

    }


    /**
     * Wraps the description area in a scroll pane with a preferred size of 300 by 100 pixels.
     * Because the dialog is packed and not resizable, this fixes the visible area, and longer text
     * scrolls. The label sits above under BorderLayout.
     */
    private void initErrorBox () {

        JScrollPane sp = new JScrollPane(errorText);
        sp.setPreferredSize(new Dimension(300, 100));

        errorPanel.setLayout(new BorderLayout());
        errorPanel.add(errorLabel, BorderLayout.NORTH);
        errorPanel.add(sp, BorderLayout.CENTER);

    }


    /**
     * Builds the one-row contact question, with No selected by default to match contactPanel
     * starting hidden.
     */
    private void initContactInfo () {

        // setSelected fires no action event, so the No listener doesn't run here; contactPanel is
        // hidden separately in initContactPanel.
        contactInfoNo.setSelected(true);

        GroupLayout layout = new GroupLayout(contactInfoPanel);
        contactInfoPanel.setLayout(layout);
        // Leaves 10 pixels above and below but none at the sides, so the label lines up with the
        // introduction.
        contactInfoPanel.setBorder(BorderFactory.createEmptyBorder(
                10, 0,
                10, 0));

        // Horizontally the label and radios follow one another; vertically they share one
        // centre-aligned row.
        layout.setHorizontalGroup(
                layout.createParallelGroup()
                .addGroup(layout.createSequentialGroup()
                        .addComponent(contactInfoLabel)
                        .addComponent(contactInfoYes)
                        .addComponent(contactInfoNo))
                );

        layout.setVerticalGroup(
                layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(Alignment.CENTER)
                        .addComponent(contactInfoLabel)
                        .addComponent(contactInfoYes)
                        .addComponent(contactInfoNo))
                );

        // The group makes the two radios mutually exclusive; it affects only selection, not
        // layout.
        contactInfoGroup.add(contactInfoYes);
        contactInfoGroup.add(contactInfoNo);

    }


    /**
     * Builds the hidden contact section: a two-column grid of labels and fields, with the
     * three-way question about being contacted below it.
     */
    private void initContactPanel () {

        customerContactGroup.add(customerContactYes);
        customerContactGroup.add(customerContactNo);
        customerContactGroup.add(customerContactMaybe);
        // No preference starts selected, so an untouched form sends null as the contact answer and
        // triggers the no-contact warning.
        customerContactMaybe.setSelected(true);

        contactEnterPanel.setLayout(contactEnterLayout);
        // The automatic gaps space components from each other and from the panel edges, using the
        // look-and-feel's preferred distances.
        contactEnterLayout.setAutoCreateGaps(true);
        contactEnterLayout.setAutoCreateContainerGaps(true);

        contactAllowedPanel.setLayout(contactAllowedLayout);
        contactAllowedLayout.setAutoCreateGaps(true);
        contactAllowedLayout.setAutoCreateContainerGaps(true);

        // Two parallel columns follow one another. Labels are TRAILING so they end flush against
        // the fields, and the fields share the second column.
        contactEnterLayout.setHorizontalGroup( contactEnterLayout.createSequentialGroup()
            .addGroup( contactEnterLayout.createParallelGroup(Alignment.TRAILING)
                .addComponent(customerNameLabel)
                .addComponent(customerEmailLabel)
                .addComponent(customerPhoneLabel)
                .addComponent(customerCompanyLabel))
            .addGroup( contactEnterLayout.createParallelGroup()
                .addComponent(customerName)
                .addComponent(customerEmail)
                .addComponent(customerPhone)
                .addComponent(customerCompany)));

        // Four rows in sequence, each pairing a label with its field on one centred line.
        // GroupLayout requires each component to appear in both the horizontal and the vertical
        // group.
        contactEnterLayout.setVerticalGroup( contactEnterLayout.createSequentialGroup()
                .addGroup( contactEnterLayout.createParallelGroup(Alignment.CENTER)
                        .addComponent(customerNameLabel)
                        .addComponent(customerName))
                .addGroup( contactEnterLayout.createParallelGroup(Alignment.CENTER)
                        .addComponent(customerEmailLabel)
                        .addComponent(customerEmail))
                .addGroup( contactEnterLayout.createParallelGroup(Alignment.CENTER)
                        .addComponent(customerPhoneLabel)
                        .addComponent(customerPhone))
                .addGroup( contactEnterLayout.createParallelGroup(Alignment.CENTER)
                        .addComponent(customerCompanyLabel)
                        .addComponent(customerCompany)));

        // Same single-row pattern as the contact-info question: the label and three radios in
        // sequence, centred vertically.
        contactAllowedLayout.setHorizontalGroup(
                contactAllowedLayout.createParallelGroup()
                        .addGroup(contactAllowedLayout.createSequentialGroup()
                                .addComponent(customerContactLabel)
                                .addComponent(customerContactYes)
                                .addComponent(customerContactNo)
                                .addComponent(customerContactMaybe))
                        );

        contactAllowedLayout.setVerticalGroup(
                contactAllowedLayout.createSequentialGroup()
                        .addGroup(contactAllowedLayout.createParallelGroup(Alignment.CENTER)
                                .addComponent(customerContactLabel)
                                .addComponent(customerContactYes)
                                .addComponent(customerContactNo)
                                .addComponent(customerContactMaybe))
                        );

        // The fields take the centre and the permission row sits south, below them.
        contactPanel.setLayout(new BorderLayout());
        contactPanel.add(contactEnterPanel, BorderLayout.CENTER);
        contactPanel.add(contactAllowedPanel, BorderLayout.SOUTH);

        // Hidden until Yes is chosen. BoxLayout skips invisible children, so the first pack leaves
        // no room for this panel.
        contactPanel.setVisible(false);

    }

}
