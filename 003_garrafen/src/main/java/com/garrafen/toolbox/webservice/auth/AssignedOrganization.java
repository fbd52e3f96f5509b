package com.garrafen.toolbox.webservice.auth;

/**
 * An organisation the signed-in account belongs to, filled by Gson.
 */
public class AssignedOrganization {

    /**
     * Saved as the online.org.id preference when chosen as primary organisation, e.g. "101".
     */
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
