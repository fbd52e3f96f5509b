package com.garrafen.licenses;

/**
 * The license product an assignment grants. The constructor is private, so instances come only
 * from reflection or native code.
 */
public class License {

    private final int id;
    private final String name;
    private final String description;

    private License(int id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    /**
     * The labels are padded to the same column as Entitlement's, so both read alike when printed
     * one after the other. A null name or description prints as "null".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("License:").append('\n');
        sb.append("               id: ").append(id).append('\n');
        sb.append("             name: ").append(name).append('\n');
        sb.append("      description: ").append(description).append('\n');
        return sb.toString();
    }
}
