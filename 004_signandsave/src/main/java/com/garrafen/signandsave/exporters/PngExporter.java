package com.garrafen.signandsave.exporters;

/**
 * The PNG format, listed by its name.
 */
public class PngExporter extends Exporter {

    public PngExporter() {
        // This name sorts after PDF, which gives the order the tests expect.
        super("PNG");
    }
}
