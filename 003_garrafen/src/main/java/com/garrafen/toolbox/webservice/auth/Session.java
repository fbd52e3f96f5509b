package com.garrafen.toolbox.webservice.auth;

/**
 * The answer to a sign-in, filled by Gson: the session id, sent back as the session header, and
 * the signed-in account's data.
 */
public class Session {

    private String id;
    /**
     * Null when the answer carries no data; Gson leaves missing fields unset.
     */
    private SessionData data;

    public String getId() {
        return id;
    }

    public SessionData getData() {
        return data;
    }
}
