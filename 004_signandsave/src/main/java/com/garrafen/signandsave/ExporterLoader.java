/*
 * Builds, once at class load, a shared list of exporter instances named in a properties resource
 * next to this class. A class prefix and a comma-separated list of class names are read. Each name
 * is joined to the prefix, loaded as an Exporter subclass and created through its public
 * no-argument constructor. Classes that fail to load or construct are logged as warnings and
 * skipped, and the rest are sorted by their natural order.
 */
package com.garrafen.signandsave;

import com.garrafen.signandsave.exporters.Exporter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ExporterLoader {
    private static final Logger LOGGER;
    private static final List<Exporter> EXPORTERS;

    static {
        LOGGER = Logger.getLogger(ExporterLoader.class.getName());
        EXPORTERS = new ArrayList<>();

        // The resource name is relative, so it is looked up in this class's package.
        try (InputStream resourceAsStream = ExporterLoader.class.getResourceAsStream("signandsave.properties")) {
            Properties p = new Properties();
            p.load(resourceAsStream);
            String prefix = p.getProperty("exporters.classprefix");
            String exporters = p.getProperty("exporters.classes");

            // Names are not trimmed, so a list written as "A, B" yields the prefix plus " B" for
            // the second class.
            for (String className : exporters.split(",")) {
                try {
                    Class<? extends Exporter> exp = Class.forName(prefix + className).asSubclass(Exporter.class);
                    EXPORTERS.add(exp.getConstructor().newInstance());
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException
                        | InvocationTargetException ex) {
                    MessageFormat mf = new MessageFormat(
                            SignAndSaveManager.getMsgs().getString("signandsave.errors.exporter"),
                            SignAndSaveManager.getLocale());
                    LOGGER.log(Level.WARNING, mf.format(new Object[] { prefix + className }), ex);
                }
            }
            // Exporter must be Comparable, and the order here comes from its compareTo.
            Collections.sort(EXPORTERS);
        } catch (IOException ioe) {
            // When the properties cannot be read, the loop never runs and the list stays empty.
            LOGGER.log(Level.SEVERE, SignAndSaveManager.getMsgs().getString("signandsave.errors.exporterinfo"), ioe);
        }
    }

    private ExporterLoader() {
    }

    public static List<Exporter> getExporters() {
        // Every call returns the same mutable list, so all callers share it and see any change
        // made to it.
        return EXPORTERS;
    }
}
