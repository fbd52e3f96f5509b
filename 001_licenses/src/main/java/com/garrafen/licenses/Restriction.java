/*
 * Abstract base for license restrictions, holding the ids, the enum kind, a type string and a
 * description shared by every subclass. Subclasses call this constructor and extend toString by
 * appending their own lines to its output.
 */
package com.garrafen.licenses;

public abstract class Restriction {

    private final int id;
    private final int assignmentId;
    private final RestrictionType restrictionType;
    private final String type;
    private final String description;

    protected Restriction(int id, int assignmentId,
            RestrictionType restrictionType, String type, String description) {
        this.id = id;
        this.assignmentId = assignmentId;
        this.restrictionType = restrictionType;
        this.type = type;
        this.description = description;

    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Labels are padded so the colons line up in one column, and subclasses pad their own
        // labels the same way; each line ends in a newline so dumps can be concatenated.
        sb.append("Restriction:").append('\n');
        sb.append("               id: ").append(id).append('\n');
        sb.append("     assignmentId: ").append(assignmentId).append('\n');
        sb.append("  restrictionType: ").append(restrictionType).append('\n');
        sb.append("             type: ").append(type).append('\n');
        sb.append("      description: ").append(description).append('\n');
        return sb.toString();
    }

    public int getId() {
        return id;
    }

    public int getAssignmentId() {
        return assignmentId;
    }

    public RestrictionType getRestrictionType() {
        return restrictionType;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
