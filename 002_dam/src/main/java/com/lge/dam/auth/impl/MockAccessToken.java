/*
 * Placeholder token that is never valid, reports an expiry one day in the past, and returns null
 * for both its token and its header. `AuthManager` uses it so that its first `getAccessToken` call
 * always exchanges the service credentials.
 */
package com.lge.dam.auth.impl;

import com.lge.dam.auth.AccessToken;
import com.lge.dam.auth.AuthType;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class MockAccessToken implements AccessToken {

    @Override
    public AuthType getType() {
        return AuthType.BASIC;
    }

    @Override
    public String getAccessToken() {
        return null;
    }

    @Override
    public String getAuthorization() {
        return null;
    }

    @Override
    public Instant getExpire() {
        return Instant.now().minus(1, ChronoUnit.DAYS);
    }

    @Override
    public boolean isValid() {
        return false;
    }

}
