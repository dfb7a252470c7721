package com.atlassian.sal.api.auth;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

/**
 * Stand-in for SAL's LoginUriProvider: the host's login page, with the page to return to.
 */
public class LoginUriProvider {

    private final String loginPage;

    public LoginUriProvider(String loginPage) {
        this.loginPage = loginPage;
    }

    public URI getLoginUri(URI returnUri) {
        try {
            return URI.create(loginPage + "?os_destination=" + URLEncoder.encode(returnUri.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
