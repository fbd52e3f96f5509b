package com.garrafen.signandsave.exporters;

/**
 * A format signed documents can be saved in. Exporters are loaded by name from
 * signandsave.properties (each needs a public no-argument constructor) and listed in the order of
 * their names.
 */
public abstract class Exporter implements Comparable<Exporter> {

    private final String name;

    protected Exporter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Exporter other) {
        // Case is ignored, so "pdf" and "PDF" compare equal; a null name throws here.
        return name.compareToIgnoreCase(other.name);
    }
}
