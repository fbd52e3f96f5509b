/*
 * Starts ErrorReporter's module in a child JVM from the current java.home. It checks the exit code
 * and the output for -h, for no arguments, and for a log file that does not exist.
 */
package com.garrafen.errorreporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import joptsimple.OptionParser;

/**
 * The command line, run as users start it: the module in a child JVM.
 */
class ErrorReporterTest {

    /**
     * Each row gives the arguments, the expected exit code and the expected text. -h gives 1, no
     * arguments give 2 and a missing file gives 4. The value '' is CsvSource's empty string.
     */
    @ParameterizedTest
    @CsvSource({ "-h, 1, Usage: ErrorReporter", "'', 2, A log file is required",
                 "-f no-such.log, 4, The log file does not exist" })
    void exitsWithItsCode ( String args, int code, String message ) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-p", location(ErrorReporter.class) + File.pathSeparator + location(OptionParser.class),
                "-m", "ErrorReporter/com.garrafen.errorreporter.ErrorReporter"));
        // Splitting an empty string would pass one empty argument, so nothing is added. Arguments
        // are split on single spaces, so none can contain a space.
        if (!args.isEmpty())
            cmd.addAll(List.of(args.split(" ")));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Stderr is merged into this stream and read to its end before waitFor, so the expected
        // message may come from either stream.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(code, p.waitFor(), out);
        assertTrue(out.contains(message), out);
    }


    private static String location ( Class<?> c ) throws Exception {
        return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

}
