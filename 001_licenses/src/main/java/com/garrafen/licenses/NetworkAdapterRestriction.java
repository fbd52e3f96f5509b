/*
 * A restriction bound to one network adapter's MAC address, printed as an extra aligned line after
 * the base restriction block.
 */
package com.garrafen.licenses;

public class NetworkAdapterRestriction extends Restriction {

    private final String macAddress;

    /**
     * Private; the first five arguments pass straight to Restriction.
     */
    private NetworkAdapterRestriction(int id, int assignmentId,
            RestrictionType restrictionType, String type, String description,
            String macAddress) {
        super(id, assignmentId, restrictionType, type, description);
        this.macAddress = macAddress;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("       macAddress: ").append(macAddress).append('\n');
        return sb.toString();
    }

    public String getMacAddress() {
        return macAddress;
    }
}
