package com.garrafen.toolbox;

/**
 * An organisation the account may register devices to. Shown by its name, sorted by name and
 * then id; Sign and Save sends it as the body of a new organisation.
 */
public class OrgItem implements Comparable<OrgItem> {

    private final int id;
    private final String name;

    public OrgItem(final int id, final String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(final OrgItem other) {
        // Case is ignored first, so "acme" and "Acme" sort together. The id breaks ties, so two
        // organisations with one name stay distinct in sorted sets.
        final int byName = String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
        return byName != 0 ? byName : Integer.compare(id, other.id);
    }

    @Override
    public String toString() {
        // Lists and combo boxes show just the name.
        return name;
    }
}
