/*
 * Jackson maps the integration section of the service credentials JSON onto these fields,
 * including the nested technical account. There are no setters: with Jackson's default settings,
 * each private field is filled because its getter makes the property visible.
 */
package com.lge.dam.auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The integration section of the service credentials. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Integration {

    private String imsEndpoint;
    private String metascopes;
    private String org;
    private String id;
    private String privateKey;
    private TechnicalAccount technicalAccount;

    public String getImsEndpoint() {
        return imsEndpoint;
    }

    public String getMetascopes() {
        return metascopes;
    }

    public String getOrg() {
        return org;
    }

    public String getId() {
        return id;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public TechnicalAccount getTechnicalAccount() {
        return technicalAccount;
    }
}
