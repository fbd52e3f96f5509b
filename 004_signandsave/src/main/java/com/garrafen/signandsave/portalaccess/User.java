package com.garrafen.signandsave.portalaccess;

/**
 * An account as sent to the web service when a user is created; Gson writes its fields. An id of
 * -1 marks a user the service has not stored yet.
 */
public class User {

    /**
     * Gson takes the keys from these field names, so renaming any field, such as isVerified,
     * changes what the service receives.
     */
    private final int id;
    private final String email;
    private final String firstName;
    private final String lastName;
    private final String title;
    private final String description;
    private final boolean isVerified;
    private final boolean enabled;
    private final char[] password;

    public User(int id, String email, String firstName, String lastName, String title, String description,
            boolean isVerified, boolean enabled, char[] password) {
        this.id = id;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.title = title;
        this.description = description;
        this.isVerified = isVerified;
        this.enabled = enabled;
        // The array is kept as given, not copied.
        this.password = password;
    }
}
