/*
 * Holds one license assignment: ids for the assignment, organisation and assigner, when it was
 * made, the license, and its entitlements and restrictions. The date and list getters return fresh
 * copies, so changes a caller makes to them do not reach this object.
 */
package com.garrafen.licenses;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LicenseAssignment {

    private final int id;
    private final int orgId;
    private final int assignedBy;
    private final Date assignedDate;
    private final License license;
    private final List<Entitlement> entitlements;
    private final List<Restriction> restrictions;

    /**
     * assignedDate is a millisecond count since the epoch; the list references are kept as given,
     * so later changes by whoever passed them show through here.
     */
    private LicenseAssignment(int id, int orgId, int assignedBy,
            long assignedDate, License license,
            List<Entitlement> entitlements,
            List<Restriction> restrictions) {
        this.id = id;
        this.orgId = orgId;
        this.assignedBy = assignedBy;
        this.license = license;
        this.entitlements = entitlements;
        this.restrictions = restrictions;
        // Overwriting the current time with setTime equals new Date(assignedDate); for example 0
        // gives the epoch instant.
        this.assignedDate = new Date();
        this.assignedDate.setTime(assignedDate);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("LicenseAssignment:").append('\n');
        sb.append("             id: ").append(id).append('\n');
        sb.append("          orgId: ").append(orgId).append('\n');
        sb.append("     assignedBy: ").append(assignedBy).append('\n');
        sb.append("        license: ").append(license).append('\n');
        sb.append("   entitlements: ").append('\n');
        for (Entitlement en : entitlements) {
            sb.append(en);
        }
        sb.append("   restrictions: ").append('\n');
        for (Restriction r : restrictions) {
            sb.append(r);
        }
        return sb.toString();
    }

    public int getId() {
        return id;
    }

    public int getOrgId() {
        return orgId;
    }

    public int getAssignedBy() {
        return assignedBy;
    }

    /**
     * A new Date per call, because Date is mutable and returning the field would let callers move
     * the stored time.
     */
    public Date getAssignedDate() {
        return new Date(assignedDate.getTime());
    }

    public License getLicense() {
        return license;
    }

    public List<Entitlement> getEntitlements() {
        return new ArrayList<>(entitlements);
    }

    public List<Restriction> getRestrictions() {
        return new ArrayList<>(restrictions);
    }
}
