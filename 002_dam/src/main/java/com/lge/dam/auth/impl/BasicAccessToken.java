/*
 * A Basic credential: the token is the Base64 encoding of "user:password", and it always reports
 * itself valid. Because `isValid` is always true, `AuthManager` never tries to refresh or reject
 * it.
 */
package com.lge.dam.auth.impl;

import com.lge.dam.auth.AccessToken;
import com.lge.dam.auth.AuthType;

import java.time.Instant;
import java.time.ZoneOffset;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.auth.UsernamePasswordCredentials;

public class BasicAccessToken implements AccessToken {

    private UsernamePasswordCredentials credentials;

    public BasicAccessToken(String userName, String password) {
        this.credentials = new UsernamePasswordCredentials(userName, password);
    }

    @Override
    public AuthType getType() {
        return AuthType.BASIC;
    }

    @Override
    public String getAccessToken() {
        String combined = this.credentials.getUserName() + ":" + this.credentials.getPassword();
        // `getBytes()` uses the platform default charset, so non-ASCII names or passwords may
        // encode differently across platforms.
        return Base64.encodeBase64String(combined.getBytes());
    }

    @Override
    public String getAuthorization() {
        return this.getType() + " " + this.getAccessToken();
    }

    @Override
    public Instant getExpire() {
        // Instant does not support year units directly
        return Instant.now().atZone(ZoneOffset.UTC).plusYears(1).toInstant();
    }

    @Override
    public boolean isValid() {
        return true;
    }

}
