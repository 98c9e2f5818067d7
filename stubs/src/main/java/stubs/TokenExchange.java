/*
 * Stand-in for the token exchange, a sign-in service, for runs and tests: not the real service.
 * HTTPS with the key in localhost.p12. POST /ims/exchange/jwt with client_id, client_secret and
 * jwt_token answers access_token, token_type and expires_in; a missing field gets 400. It does not
 * check the JWT's signature, nor the client's id or secret.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.keys.HmacKey;
import org.jose4j.lang.JoseException;

public class TokenExchange {
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final HmacKey KEY = new HmacKey(new SecureRandom().generateSeed(32));

	private final HttpsServer server;
	private final long lifetime;
	private final AtomicInteger exchanges = new AtomicInteger();

	/** Starts on port (0 for any free one); each access token it hands out lives lifetime ms. */
	public TokenExchange(int port, long lifetime) throws IOException, GeneralSecurityException {
		this.lifetime = lifetime;
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = TokenExchange.class.getResourceAsStream("/localhost.p12")) {
			keyStore.load(in, PASSWORD);
		}
		final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		final SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/ims/exchange/jwt", this::exchange);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** How many tokens it has handed out. */
	public int getExchanges() {
		return exchanges.get();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * A JWT whose created_at and expires_in claims are milliseconds written as strings.
	 */
	public static String accessToken(String subject, long createdAt, long lifetime) {
		final JwtClaims claims = new JwtClaims();
		claims.setSubject(subject);
		claims.setGeneratedJwtId();
		claims.setStringClaim("created_at", String.valueOf(createdAt));
		claims.setStringClaim("expires_in", String.valueOf(lifetime));
		final JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claims.toJson());
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256);
		jws.setKey(KEY);
		try {
			return jws.getCompactSerialization();
		} catch (JoseException e) {
			throw new IllegalStateException(e);
		}
	}

	private void exchange(HttpExchange ex) throws IOException {
		if (!ex.getRequestMethod().equals("POST")) {
			StandIns.send(ex, 405, new byte[0]);
			return;
		}
		final Map<String, String> form = StandIns.form(ex);
		final Map<String, Object> body = new LinkedHashMap<>();
		for (String field : new String[] { "client_id", "client_secret", "jwt_token" }) {
			if (form.get(field) == null || form.get(field).isEmpty()) {
				body.put("error", "invalid_request");
				body.put("error_description", field + " missing");
				StandIns.send(ex, 400, body);
				return;
			}
		}
		body.put("access_token", accessToken(form.get("client_id"), System.currentTimeMillis(), lifetime));
		body.put("token_type", "bearer");
		body.put("expires_in", lifetime);
		exchanges.incrementAndGet();
		StandIns.send(ex, 200, body);
	}
}
