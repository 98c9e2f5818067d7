/*
 * Root of the service-credentials JSON bound by Jackson; only `integration` is read, and unknown
 * top-level fields are ignored.
 */
package com.lge.dam.auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceCredentials {

    public Integration integration;

    public Integration getIntegration() {
        return integration;
    }

    public void setIntegration(Integration integration) {
        this.integration = integration;
    }
}
