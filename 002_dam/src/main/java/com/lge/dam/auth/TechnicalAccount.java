package com.lge.dam.auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The client id and secret sent along with the signed JWT. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TechnicalAccount {

    private String clientId;
    private String clientSecret;

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
