/*
 * Runs Sign and Save's typed commands against a local web-service server started once for the
 * whole class. Each test calls SignAndSaveManager.run with canned standard input and captured
 * output. `run` asserts the command was accepted, while `refusal` expects a ServiceErrorException
 * and returns the service's message. Server state persists across calls, so an organisation or
 * user created in one step is visible to the next.
 */
package com.garrafen.signandsave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.garrafen.toolbox.webservice.ServiceErrorException;

import server.Server;

/**
 * Sign and Save's typed commands against the web-services stand-in, whose seeded account is
 * dana@signpad.example (password sign-here-1, organisation 1 "Reyes Dental").
 */
class SignAndSaveManagerTest {

    private static final String DANA = "dana@signpad.example";
    private static Server server;

    @BeforeAll static void start() throws Exception {
        // One server serves every test in the class and is stopped after all of them.
        server = Server.start(443);
    }

    @AfterAll static void stop() {
        server.stop();
    }

    /** Runs a command with the given standard input; returns what it printed. */
    private static String run(String input, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Accepted means the command is known and has enough arguments; a refusal by the service
        // throws instead.
        assertTrue(SignAndSaveManager.run(args, new BufferedReader(new StringReader(input)),
                new PrintStream(out, true, StandardCharsets.UTF_8)));
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String refusal(String input, String... args) {
        // Returns the service's message, which main would print before exiting with code 1.
        return assertThrows(ServiceErrorException.class, () -> run(input, args)).getServiceError().getMessage();
    }


    @Test void signInListsOrganisationsAndCreatesOne() throws Exception {
        // The input line serves as the password when no console is attached; the leading "\n"
        // ensures the organisation appears on a line of its own after the signed-in line.
        assertTrue(run("sign-here-1\n", "signin", DANA).contains("\n1\tReyes Dental"));
        run("sign-here-1\n", "createorg", DANA, "Reyes Ortho");
        // Signing in again lists the organisation just created, showing that the server keeps
        // state between commands.
        assertTrue(run("sign-here-1\n", "signin", DANA).contains("\tReyes Ortho"));
        assertEquals("Wrong e-mail address or password", refusal("wrong\n", "signin", DANA));
    }

    @Test void newAccountStaysUnverifiedAndMayAskAgain() throws Exception {
        String sam = "sam@signpad.example";
        assertTrue(run("s3cret\n", "createuser", sam, "Sam", "Lee").contains(sam));
        assertTrue(run("s3cret\n", "signin", sam).startsWith("Signed in"));
        // Removing "\r" makes the comparison independent of the platform's line separator.
        assertEquals(sam + " is not verified.\n", run("", "verified", sam).replace("\r", ""));
        assertEquals(DANA + " is verified.\n", run("", "verified", DANA).replace("\r", ""));
        assertTrue(run("", "resendverification", sam).contains(sam));
        // Resending verification to an already verified account is refused by the service, not by
        // run.
        assertTrue(refusal("", "resendverification", DANA).contains("already verified"));
        // A second creation with the same address is refused, so createuser does not overwrite an
        // account.
        assertTrue(refusal("x\n", "createuser", sam, "Sam", "Lee").contains("already exists"));
    }

    @Test void passwordResetForKnownAccountsOnly() throws Exception {
        assertTrue(run("", "resetpassword", DANA).contains(DANA));
        assertTrue(refusal("", "resetpassword", "nobody@signpad.example").contains("No account"));
    }

    @Test void testConnection() throws Exception {
        assertEquals("The web service is reachable.", run("", "testconnection").trim());
    }

    @Test void licenceServerRefusesTrialAndLicenceFile() {
        assertEquals("The licence server grants no TouchSign trial", refusal("sign-here-1\n", "trial", DANA, "1"));
        assertEquals("The licence server issues no licence file", refusal("sign-here-1\n", "licensefile", DANA));
    }

    @Test void listsLoadedExportersByName() throws Exception {
        // The shipped exporters print one per line in case-insensitive name order.
        assertEquals("PDF\nPNG\n", run("", "exporters").replace("\r", ""));
    }

}
