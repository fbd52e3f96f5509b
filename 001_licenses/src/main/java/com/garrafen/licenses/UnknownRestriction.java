/*
 * A restriction with only the base fields; it inherits toString, so it prints only the base block.
 */
package com.garrafen.licenses;

public class UnknownRestriction extends Restriction {

    private UnknownRestriction(int id, int assignmentId,
            RestrictionType restrictionType, String type, String description) {
        super(id, assignmentId, restrictionType, type, description);
    }
}
