/*
 * Authorization schemes; `toString` gives the scheme word that precedes the token.
 */
package com.lge.dam.auth;

public enum AuthType {

    BASIC("Basic"),
    BEARER("Bearer");

    public final String type;

    AuthType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }

}
