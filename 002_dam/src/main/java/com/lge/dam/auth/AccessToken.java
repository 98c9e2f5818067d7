/*
 * Contract for a credential that yields a token, header value, expiry and validity.
 */
package com.lge.dam.auth;

import java.time.Instant;

public interface AccessToken {

    AuthType getType();

    String getAccessToken();

    String getAuthorization();

    Instant getExpire();

    boolean isValid();

}
