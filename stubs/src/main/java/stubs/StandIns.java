/*
 * Starts the stand-ins for a run (see DamServer and TokenExchange; neither is the real service):
 *   StandIns <token lifetime in ms> <folder>...
 * The token exchange listens on https://localhost:<ims.port, 8443>/, the DAM server on
 * http://localhost:<dam.port, 4502>/ with the folders given, in parts of <dam.partSize> bytes
 * (5 MiB). Also holds what both read and write.
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class StandIns {
	private static final ObjectMapper mapper = new ObjectMapper();

	public static void main(String[] args) throws Exception {
		final TokenExchange ims = new TokenExchange(Integer.getInteger("ims.port", 8443), Long.parseLong(args[0]));
		final DamServer dam = new DamServer(Integer.getInteger("dam.port", 4502), Integer.getInteger("dam.partSize", 5 << 20),
				Arrays.copyOfRange(args, 1, args.length));
		System.out.println("token exchange stand-in: https://localhost:" + ims.getPort() + "/ims/exchange/jwt");
		System.out.println("DAM server stand-in: http://localhost:" + dam.getPort() + "/");
	}

	static byte[] read(HttpExchange ex) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		}
		return out.toByteArray();
	}

	/** The request's urlencoded form, UTF-8. */
	static Map<String, String> form(HttpExchange ex) throws IOException {
		final Map<String, String> form = new HashMap<>();
		for (String pair : new String(read(ex), StandardCharsets.UTF_8).split("&")) {
			final int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	/** Sends bytes as they are, anything else as JSON. */
	static void send(HttpExchange ex, int status, Object body) throws IOException {
		final byte[] bytes;
		if (body instanceof byte[]) {
			bytes = (byte[]) body;
		} else {
			bytes = mapper.writeValueAsBytes(body);
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		}
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
		ex.close();
	}
}
