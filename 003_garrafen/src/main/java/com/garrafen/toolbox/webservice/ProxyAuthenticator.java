package com.garrafen.toolbox.webservice;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers proxy servers that ask for credentials with the configured user name and password.
 * Other servers get nothing from it.
 */
public class ProxyAuthenticator extends Authenticator {

    private final String user;
    private final String password;

    public ProxyAuthenticator(final String user, final String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Null makes a server's own login challenge fail rather than receive the proxy
        // credentials.
        if (getRequestorType() != RequestorType.PROXY) {
            return null;
        }
        return new PasswordAuthentication(user, password.toCharArray());
    }
}
