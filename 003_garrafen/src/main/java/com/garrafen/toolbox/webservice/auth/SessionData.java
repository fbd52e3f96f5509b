package com.garrafen.toolbox.webservice.auth;

import java.util.List;

/**
 * The signed-in account's data within a Session, filled by Gson.
 */
public class SessionData {

    /**
     * Null, not an empty list, when the answer has no such field, so callers must check.
     */
    private List<AssignedOrganization> assignedOrgs;

    public List<AssignedOrganization> getAssignedOrgs() {
        return assignedOrgs;
    }
}
