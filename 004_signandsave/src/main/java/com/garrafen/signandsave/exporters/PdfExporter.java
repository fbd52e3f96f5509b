package com.garrafen.signandsave.exporters;

/**
 * The PDF format, listed by its name.
 */
public class PdfExporter extends Exporter {

    public PdfExporter() {
        // The exporters command prints this name, and it sorts before PNG.
        super("PDF");
    }
}
