package com.garrafen.errorreporter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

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
 * Reports as the dialog's submit sends them, to the web-services stand-in on its HTTPS port.
 */
class WebServiceTest {

    private static Server server;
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
        for ( String line : Files.readAllLines(dir.resolve("fields.txt")) )
            fields.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));

        // Empty e-mail and missing phone are left out; the contact preference is always there.
        assertEquals(List.of("customer-name", "customer-company", "customer-contact", "customer-report",
                "computer-os-name", "computer-os-version", "computer-jre-vendor", "computer-jre-version",
                "computer-jre-architecture"), List.copyOf(fields.keySet()));
        assertEquals("Zo\u00eb", fields.get("customer-name"));
        assertEquals("Acme", fields.get("customer-company"));
        assertEquals(String.valueOf(contact), fields.get("customer-contact"));
        assertEquals("It broke\\nafter saving", fields.get("customer-report"));
        assertEquals(System.getProperty("java.version"), fields.get("computer-jre-version"));
        assertArrayEquals(LOG, Files.readAllBytes(dir.resolve("error-report")));
    }


    @Test void refusedUploadThrows () throws Exception {
        // The server cannot save into a file, and answers 500.
        System.setProperty("server.reports", Files.createFile(reports.resolve("file")).toString());
        IOException e = assertThrows(IOException.class, () -> WebService.submitReport(
                "", "", "", "", null, "x", new ByteArrayInputStream(LOG)));
        assertTrue(e.getMessage().contains("500"), e.getMessage());
    }

}
