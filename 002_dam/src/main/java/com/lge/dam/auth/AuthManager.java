/*
 * Supplies the token and Authorization header value for REST calls from one of three sources: a
 * user name and password, a ready-made token, or service credentials exchanged for a bearer token.
 * With service credentials the manager starts with a `MockAccessToken`, which is never valid, so
 * the first `getAccessToken` call triggers an exchange. `createJwt` builds claims signed with the
 * key from `readPrivateKey`, and `exchangeAccessToken` posts them to the IMS endpoint, wrapping
 * the returned `access_token` in a `BearerAccessToken`. Later calls reuse that token until
 * `isValid` turns false, then exchange again.
 */
package com.lge.dam.auth;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lge.dam.auth.impl.BasicAccessToken;
import com.lge.dam.auth.impl.BearerAccessToken;
import com.lge.dam.auth.impl.MockAccessToken;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;

import javax.security.auth.login.CredentialExpiredException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.fluent.Content;
import org.apache.http.client.fluent.ContentResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemReader;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

public class AuthManager {

    static {
        // Registers Bouncy Castle once per JVM if it is absent.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Parses the JSON body returned by the token exchange.
     */
    private ObjectMapper mapper = new ObjectMapper();
    /**
     * Set only by the service-credentials constructor; `exchangeAccessToken` requires it to be
     * non-null.
     */
    private HttpClient httpClient;

    /**
     * When null, an expired token cannot be renewed and `getAccessToken` throws instead.
     */
    private ServiceCredentials serviceCredentials; // for IMS Tenant
    private AccessToken accessToken;

    /**
     * `BasicAccessToken` is always valid, so this manager never refreshes or throws for expiry.
     */
    public AuthManager(String userName, String password) {
        this.accessToken = new BasicAccessToken(userName, password);
    }

    /**
     * Without service credentials, this token is used until it expires, after which every call
     * throws.
     */
    public AuthManager(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * The mock token is always invalid, forcing an exchange on the first `getAccessToken` call.
     */
    public AuthManager(HttpClient httpClient, ServiceCredentials serviceCredentials) {
        this.httpClient = httpClient;
        this.serviceCredentials = serviceCredentials;
        this.accessToken = new MockAccessToken();
    }

    public String getAccessToken() throws GeneralSecurityException, IOException {
        // Validity is checked on every call, so an expired bearer token is replaced lazily at the
        // next request.
        if (!this.accessToken.isValid()) {
            if (this.serviceCredentials == null) {
                // The expiry is printed in the system time zone with its offset, for example
                // 2030-01-01T09:00:00+09:00.
                throw new CredentialExpiredException("Expired at " + DateTimeFormatter.ISO_OFFSET_DATE_TIME
                        .withZone(ZoneId.systemDefault()).format(accessToken.getExpire()));
            } else {
                // 'IMS Tenant'를 사용하는 경우 access token을 갱신합니다.
                this.accessToken = this.exchangeAccessToken(this.serviceCredentials);
            }
        }

        return this.accessToken.getAccessToken();
    }

    public String getAuthorization() throws GeneralSecurityException, IOException {
        String token = this.getAccessToken();
        // A BEARER token "abc" yields "Bearer abc"; a null or empty token yields null, so callers
        // can omit the header.
        return StringUtils.isEmpty(token) ? null : this.accessToken.getType() + " " + token;
    }

    private AccessToken exchangeAccessToken(ServiceCredentials serviceCredentials) throws IOException, GeneralSecurityException {
        Objects.requireNonNull(this.httpClient);
        TechnicalAccount ta = Objects.requireNonNull(serviceCredentials.getIntegration().getTechnicalAccount());

        URI uri;
        try {
            // The IMS endpoint holds only a host name, and a port where it is not 443; the scheme
            // and path are added here.
            uri = new URI("https", Objects.requireNonNull(serviceCredentials.getIntegration().getImsEndpoint()), "/ims/exchange/jwt", null, null);
        } catch (URISyntaxException e) {
            // A malformed endpoint is reported as an `UnknownHostException` carrying the endpoint
            // text, so callers see an `IOException`.
            throw new UnknownHostException(serviceCredentials.getIntegration().getImsEndpoint());
        }

        // The request is a form post carrying the client id, the client secret and the freshly
        // signed JWT.
        HttpUriRequest request = RequestBuilder.post(uri)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addParameter("client_id", ta.getClientId())
                .addParameter("client_secret", ta.getClientSecret())
                .addParameter("jwt_token", this.createJwt(serviceCredentials))
                .setCharset(StandardCharsets.UTF_8).build();

        ContentResponseHandler handler = new ContentResponseHandler();
        // The handler throws for responses with status 300 or above, so only successful bodies
        // reach parsing.
        Content content = httpClient.execute(request, handler);
        String body = content.asString(StandardCharsets.UTF_8);
        Map<String, String> stringMap = this.mapper.readValue(body, new TypeReference<Map<String, String>>() {
        });
        // A new bearer token is built on each exchange; its expiry is derived from the token's own
        // claims.
        return new BearerAccessToken(stringMap.get("access_token"));
    }

    private String createJwt(ServiceCredentials serviceCredentials) throws IOException, GeneralSecurityException {
        // The expiry is in epoch seconds: if the current time is 1,700,000,000 s, "exp" becomes
        // 1,700,028,800.
        Long expirationTime = System.currentTimeMillis() / 1000 + 28800;  // 8 hours in seconds
        // Metascopes are a comma-separated list, so "scopeA,scopeB" yields two scope claims.
        String[] metascopes = serviceCredentials.getIntegration().getMetascopes().split(",");
        String endpoint = "https://" + serviceCredentials.getIntegration().getImsEndpoint();

        JwtClaims claims = new JwtClaims();
        claims.setIssuer(serviceCredentials.getIntegration().getOrg());
        claims.setSubject(serviceCredentials.getIntegration().getId());
        claims.setClaim("exp", expirationTime);
        claims.setAudience(endpoint + "/c/" + serviceCredentials.getIntegration().getTechnicalAccount().getClientId());

        for(String metascope : metascopes) {
            claims.setClaim(endpoint + "/s/" + metascope, true);
        }

        PrivateKey key = readPrivateKey(serviceCredentials.getIntegration().getPrivateKey());

        JsonWebSignature signature = new JsonWebSignature();
        signature.setPayload(claims.toJson());
        signature.setKey(key);
        // The JWT is signed with RSA and SHA-256 (RS256), so the key must be an RSA private key.
        signature.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);

        try {
            return signature.getCompactSerialization();
        } catch (JoseException e) {
            // Rewrapped so callers only handle `IOException` and `GeneralSecurityException`.
            throw new IOException("JWT serialize error");
        }
    }

    private PrivateKey readPrivateKey(String keyStr) throws IOException, GeneralSecurityException {
        // Only the first PEM block in the string is read.
        PemReader reader = new PemReader(new StringReader(keyStr));
        // The block's content must be PKCS#8 DER; other key encodings fail in `generatePrivate`
        // with a key-spec exception.
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(reader.readPemObject().getContent());
        return KeyFactory.getInstance("RSA").generatePrivate(spec);
    }

}
