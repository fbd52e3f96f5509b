/*
 * A restriction that ties a license assignment to a computer name and domain, adding both to the
 * base fields and to the base text dump.
 */
package com.garrafen.licenses;

public final class ComputerRestriction extends Restriction {

    private final String computerName;
    private final String computerDomain;

    /**
     * Private, so no other class can call it with new; the first five arguments go unchanged to
     * the base class.
     */
    private ComputerRestriction(int id, int assignmentId,
            RestrictionType restrictionType, String type, String description,
            String computerName,
            String computerDomain) {
        super(id, assignmentId, restrictionType, type, description);
        this.computerName = computerName;
        this.computerDomain = computerDomain;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("     computerName: ").append(computerName).append('\n');
        sb.append("   computerDomain: ").append(computerDomain).append('\n');
        return sb.toString();
    }

    public String getComputerName() {
        return computerName;
    }

    public String getComputerDomain() {
        return computerDomain;
    }
}
