/*
 * Parses one command line, checks it, and sends it to the web service through WebService, printing
 * localized results. `run` first looks up the command in COMMANDS and checks the argument count,
 * so unknown or short input never reaches a service call. It then runs exactly one switch branch
 * and prints to the given stream. `main` turns a false result into the usage text and exit code 2.
 * It turns a ServiceErrorException into the service's own message and exit code 1, and an
 * IOException into its text and exit code 1. Every output string goes through `msgs`, formatted
 * with the same `locale`.
 */
package com.garrafen.signandsave;

import com.garrafen.signandsave.exporters.Exporter;
import com.garrafen.toolbox.webservice.ServiceErrorException;
import com.garrafen.toolbox.webservice.auth.AssignedOrganization;
import com.garrafen.toolbox.webservice.auth.Session;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Sign and Save's start: holds the locale and the messages, and runs one typed command, each a call
 * of the web service or the list of loaded exporters. Passwords are read from standard input.
 */
public final class SignAndSaveManager {

    /** Specifies your current locale, guessed from your system. */
    private static final Locale locale = Locale.getDefault();

    /**
     * The bundle is chosen by the default locale, so a missing translation falls back along the
     * usual ResourceBundle chain.
     */
    private static final ResourceBundle msgs = ResourceBundle.getBundle(
            "com.garrafen.signandsave.intl.Strings", locale);

    /** The commands and how many arguments each needs at least. */
    private static final Map<String, Integer> COMMANDS = Map.of("signin", 1, "trial", 2, "resetpassword", 1,
            "createuser", 3, "verified", 1, "resendverification", 1, "testconnection", 0, "createorg", 2,
            "licensefile", 1, "exporters", 0);

    private SignAndSaveManager() {
    }

    static Locale getLocale() {
        return locale;
    }

    static ResourceBundle getMsgs() {
        return msgs;
    }

    public static void main(String[] args) {
        try {
            // The reader decodes standard input with the platform charset; `password` uses it only
            // when no console is attached.
            if (!run(args, new BufferedReader(new InputStreamReader(System.in)), System.out)) {
                System.err.println(msgs.getString("signandsave.cli.usage"));
                System.exit(2);
            }
        } catch (ServiceErrorException e) {
            System.err.println(e.getServiceError().getMessage());
            System.exit(1);
        } catch (IOException e) {
            System.err.println(e);
            System.exit(1);
        }
    }

    /**
     * Runs the command args[0] with the arguments after it and prints its result to out.
     *
     * @return false if the command is unknown or lacks arguments
     */
    static boolean run(String[] args, BufferedReader in, PrintStream out) throws IOException {
        // The count is the minimum number of arguments after the command name. For "trial" (2),
        // ["trial", "x"] has length 2, which is ≤ 2, so it is refused; ["trial", "x", "5"] passes.
        // Extra arguments are accepted.
        Integer count = args.length > 0 ? COMMANDS.get(args[0]) : null;
        if (count == null || args.length <= count) {
            return false;
        }
        // The default branch is reached only by "exporters", because every other COMMANDS key has
        // its own case and unknown names were refused above.
        switch (args[0]) {
        case "signin":
            Session session = WebService.authenticateUser(args[1], password(in));
            out.println(format("signandsave.cli.signedin", session.getId()));
            // Prints one tab-separated id and name line per organisation, after the signed-in
            // line.
            for (AssignedOrganization org : session.getData().getAssignedOrgs()) {
                out.println(org.getId() + "\t" + org.getName());
            }
            break;
        case "trial":
            // Arguments are evaluated left to right, so the password is read and the sign-in
            // finishes before args[2] is parsed.
            if (WebService.requestTouchSignTrial(WebService.authenticateUser(args[1], password(in)),
                    Integer.parseInt(args[2]))) {
                out.println(format("signandsave.cli.trialrequested", args[2]));
            }
            break;
        case "resetpassword":
            // When a service call returns false, nothing is printed, but run still returns true,
            // so main exits normally.
            if (WebService.resetPassword(args[1])) {
                out.println(format("signandsave.cli.resetrequested", args[1]));
            }
            break;
        case "createuser":
            // Arguments 4 and 5 are optional and are passed as null when absent.
            if (WebService.createUser(args[1], args[2], args[3], args.length > 4 ? args[4] : null,
                    args.length > 5 ? args[5] : null, false, true, password(in))) {
                out.println(format("signandsave.cli.usercreated", args[1]));
            }
            break;
        case "verified":
            out.println(format(WebService.checkVerification(args[1]) ? "signandsave.cli.verified"
                    : "signandsave.cli.notverified", args[1]));
            break;
        case "resendverification":
            if (WebService.resendVerification(args[1])) {
                out.println(format("signandsave.cli.verificationsent", args[1]));
            }
            break;
        case "testconnection":
            out.println(msgs.getString(WebService.testConnection() ? "signandsave.cli.connected"
                    : "signandsave.cli.notconnected"));
            break;
        case "createorg":
            if (WebService.createOrg(WebService.authenticateUser(args[1], password(in)), args[2])) {
                out.println(format("signandsave.cli.orgcreated", args[2]));
            }
            break;
        case "licensefile":
            out.println(format("signandsave.cli.licensefile",
                    WebService.getLicenseFile(WebService.authenticateUser(args[1], password(in)))));
            break;
        default:
            for (Exporter exporter : ExporterLoader.getExporters()) {
                out.println(exporter.getName());
            }
        }
        return true;
    }

    /** Reads a password from the console without echo, or else a line of standard input. */
    private static char[] password(BufferedReader in) throws IOException {
        Console console = System.console();
        if (console != null) {
            // Reads without echo; the prompt is the localized password text.
            return console.readPassword(msgs.getString("signandsave.cli.password"));
        }
        String line = in.readLine();
        // At end of input the password is empty rather than null.
        return line != null ? line.toCharArray() : new char[0];
    }

    private static String format(String key, Object... args) {
        // `args` fill the pattern's placeholders in order. For example, "verified" with an address
        // yields "<address> is verified.", as the tests expect.
        return new MessageFormat(msgs.getString(key), locale).format(args);
    }
}
