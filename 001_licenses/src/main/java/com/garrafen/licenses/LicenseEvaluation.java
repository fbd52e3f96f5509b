/*
 * Result of evaluating a license assignment: whether it is valid, the entitlements granted,
 * textual reasons, and the assignment that was checked. toString nests the assignment's full dump
 * after the reasons, and the list getters return copies.
 */
package com.garrafen.licenses;

import java.util.ArrayList;
import java.util.List;

public class LicenseEvaluation {

    private final boolean valid;
    private final List<Entitlement> entitlements;
    private final List<String> reasons;
    private final LicenseAssignment assignment;

    /**
     * The lists are kept by reference; toString and the getters need them non-null.
     */
    private LicenseEvaluation(boolean valid,
            List<Entitlement> entitlements,
            List<String> reasons,
            LicenseAssignment assignment) {
        this.valid = valid;
        this.entitlements = entitlements;
        this.reasons = reasons;
        this.assignment = assignment;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("LicenseEvaluation:").append('\n');
        sb.append("          valid: ").append(valid).append('\n');
        sb.append("   entitlements: ").append('\n');
        for (Entitlement en : entitlements) {
            sb.append(en);
        }
        sb.append("        reasons: ").append('\n');
        // Reasons are plain strings, so a newline is added after each one; an empty list leaves
        // only the header line.
        for (String r : reasons) {
            sb.append(r).append("\n");
        }
        sb.append("     assignment: ").append(assignment).append('\n');

        return sb.toString();
    }

    public boolean isValid() {
        return valid;
    }

    public List<Entitlement> getEntitlements() {
        return new ArrayList<>(entitlements);
    }

    public List<String> getReasons() {
        return new ArrayList<>(reasons);
    }

    public LicenseAssignment getAssignment() {
        return assignment;
    }
}
