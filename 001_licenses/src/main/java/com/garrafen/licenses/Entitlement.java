package com.garrafen.licenses;

/**
 * One right granted by a license: its type, its value and a description of the type. The
 * constructor is private, so instances come only from reflection or native code.
 */
public class Entitlement {

    private final int id;
    private final String type;
    private final String value;
    private final String typeDescription;

    /**
     * Stores the values as given with no checks, so any of the strings may be null; a null prints
     * as "null" in toString.
     */
    private Entitlement(int id, String type, String value, String typeDescription) {
        this.id = id;
        this.type = type;
        this.value = value;
        this.typeDescription = typeDescription;
    }

    /**
     * Each field gets its own line, with its label right-aligned so the values start in one
     * column.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Every line ends itself, since the lists that hold entitlements append them as they are.
        sb.append("Entitlement:").append('\n');
        sb.append("               id: ").append(id).append('\n');
        sb.append("             type: ").append(type).append('\n');
        sb.append("            value: ").append(value).append('\n');
        sb.append("  typeDescription: ").append(typeDescription).append('\n');
        return sb.toString();
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getTypeDescription() {
        return typeDescription;
    }
}
