/*
 * Checks that the exporter list skips a class name that cannot load, logs one warning for it, and
 * sorts the rest. Because the list is built once per class loader, the test copies the shipped
 * properties and appends a bad name. It writes the copy under the package path in a temporary
 * folder and loads a second ExporterLoader through a new class loader that finds that copy first.
 * The results are read by reflection, because the second loader's Exporter is a different class
 * from the one this test compiles against.
 */
package com.garrafen.signandsave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.garrafen.toolbox.webservice.ServiceErrorException;

class ExporterLoaderTest {

    /**
     * The shipped exporter list plus a name that does not load, read by a fresh copy of the loader
     * (its list is filled once per class loader).
     */
    @Test void badNameIsSkippedWithWarningAndTheRestSorted(@TempDir Path dir) throws Exception {
        Properties p = new Properties();
        try (InputStream in = ExporterLoader.class.getResourceAsStream("signandsave.properties")) {
            p.load(in);
        }
        // The bare name is given without a package; the log check below expects the loader to
        // prefix it with the exporters package.
        p.setProperty("exporters.classes", p.getProperty("exporters.classes") + ",NoSuchExporter");
        Path file = dir.resolve("com/garrafen/signandsave/signandsave.properties");
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            p.store(out, null);
        }

        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { records.add(r); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        Logger logger = Logger.getLogger(ExporterLoader.class.getName());
        logger.addHandler(handler);
        // Keeps the expected warning off the console; the handler alone collects it.
        logger.setUseParentHandlers(false);
        // URLClassLoader searches in order, so the temporary folder's properties shadow the
        // shipped file. The other two entries let the fresh classes find their own code and the
        // web-service classes.
        URL[] path = { dir.toUri().toURL(), ExporterLoader.class.getProtectionDomain().getCodeSource().getLocation(),
                ServiceErrorException.class.getProtectionDomain().getCodeSource().getLocation() };
        List<Object> names = new ArrayList<>();
        // The platform class loader as parent keeps the application's already loaded
        // ExporterLoader out of delegation, so a fresh static list is built.
        try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
            for(Object e : (List<?>) loader.loadClass(ExporterLoader.class.getName()).getMethod("getExporters")
                    .invoke(null))
                names.add(e.getClass().getMethod("getName").invoke(e));
        } finally {
            // The logger is JVM-wide, so its state is restored even when loading fails.
            logger.removeHandler(handler);
            logger.setUseParentHandlers(true);
        }

        // The bad name is dropped, and the two shipped exporters come out ordered by
        // case-insensitive name.
        assertEquals(List.of("PDF", "PNG"), names);
        assertEquals(1, records.size());
        assertEquals(Level.WARNING, records.get(0).getLevel());
        assertTrue(records.get(0).getMessage().contains("com.garrafen.signandsave.exporters.NoSuchExporter"));
        assertEquals(ClassNotFoundException.class, records.get(0).getThrown().getClass());
    }

}
