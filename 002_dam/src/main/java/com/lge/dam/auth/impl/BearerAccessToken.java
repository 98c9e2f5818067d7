/*
 * Wraps a JWT access token string and derives its lifetime from the token's own claims. The
 * constructor parses the token without verifying its signature. It computes `expire` from the
 * `created_at` and `expires_in` claims, and falls back to one day after construction when the
 * token cannot be parsed. `isValid` compares the current time against that expiry.
 */
package com.lge.dam.auth.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lge.dam.auth.AccessToken;
import com.lge.dam.auth.AuthType;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

/**
 * JWT Access Token
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BearerAccessToken implements AccessToken {

    private final String accessToken;
    private transient Instant created;
    private transient Instant expire;

    public BearerAccessToken(@JsonProperty(value = "accessToken") String accessToken) {
        this.accessToken = accessToken;

        // The signature is skipped because only timing claims are read here, not trusted.
        JwtConsumer consumer = new JwtConsumerBuilder().setSkipSignatureVerification().build();

        try {
            JwtClaims claims = consumer.processToClaims(accessToken);
            // Both claims are read as strings and treated as epoch milliseconds: `created_at`
            // 1,000,000 and `expires_in` 3,600,000 give an expiry of 4,600,000 ms.
            Long created_at = Long.valueOf(claims.getStringClaimValue("created_at"));
            Long expires_in = Long.valueOf(claims.getStringClaimValue("expires_in"));

            this.created = Instant.ofEpochMilli(created_at);
            this.expire = Instant.ofEpochMilli(created_at + expires_in);
        } catch (InvalidJwtException | MalformedClaimException e) {
            // An unparsable token gets a one-day lifetime measured from construction time.
            this.created = Instant.now();
            this.expire = this.created.plus(1, ChronoUnit.DAYS);
        }
    }

    @Override
    public AuthType getType() {
        return AuthType.BEARER;
    }

    @Override
    public String getAccessToken() {
        return this.accessToken;
    }

    @Override
    public String getAuthorization() {
        return this.getType() + " " + this.getAccessToken();
    }

    @Override
    public Instant getExpire() {
        return this.expire;
    }

    @Override
    public boolean isValid() {
        // The check is strict, so the token is invalid at the exact expiry instant.
        return Instant.now().isBefore(this.expire);
    }
}
