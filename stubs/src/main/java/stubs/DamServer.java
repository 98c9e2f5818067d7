/*
 * Stand-in for the DAM server, for runs and tests: not the real server. Plain HTTP, with its
 * folders and assets in memory, doing only what the clients here call:
 *   POST api/assets/<dir>/*                   form name, jcr:title: creates a folder (201, 409, 404)
 *   GET  api/assets/<path>.json               the folder's or asset's properties
 *   GET  api/assets/<path>/renditions/original the asset's bytes
 *   POST content/dam/<dir>.initiateUpload.json form fileName, fileSize: one upload URI a part, at
 *                                             most MAX_URIS, so a larger file needs larger parts
 *   PUT  <upload URI>                         stores a part (the URI carries the upload token)
 *   POST content/dam/<dir>.completeUpload.json form uploadToken, fileName, mimeType: joins the parts
 * api/assets/X and content/dam/X are the same tree. Every request but the PUT of a part needs an
 * Authorization header, else 401; its value is not checked.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DamServer {
	private static final String[] TREES = { "/api/assets/", "/content/dam/" };
	/** Upload URIs handed out at most, as a server caps them. */
	private static final int MAX_URIS = 10;

	private final HttpServer server;
	private final int partSize;
	/** Keyed by path without leading slash; "" is the root. A folder has no bytes. */
	private final Map<String, Node> tree = new ConcurrentHashMap<>();
	private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

	private static class Node {
		final String title;
		final String mimeType;
		final byte[] bytes;

		Node(String title, String mimeType, byte[] bytes) {
			this.title = title;
			this.mimeType = mimeType;
			this.bytes = bytes;
		}
	}

	private static class Upload {
		final String dir;
		final long size;
		final byte[][] parts;

		Upload(String dir, long size, int count) {
			this.dir = dir;
			this.size = size;
			this.parts = new byte[count][];
		}
	}

	/** Starts on port (0 for any free one) with the given folders and their parents. */
	public DamServer(int port, int partSize, String... folders) throws IOException {
		this.partSize = partSize;
		tree.put("", new Node("", null, null));
		for (String folder : folders) {
			String path = "";
			for (String name : strip(folder).split("/")) {
				path = path.isEmpty() ? name : path + "/" + name;
				tree.putIfAbsent(path, new Node(name, null, null));
			}
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			final String path = ex.getRequestURI().getPath();
			final String method = ex.getRequestMethod();
			if (path.startsWith("/upload/") && method.equals("PUT")) {
				putPart(ex, path.substring("/upload/".length()).split("/"));
				return;
			}
			final String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || auth.trim().isEmpty()) {
				StandIns.send(ex, 401, error("no authorization"));
				return;
			}
			String rel = null;
			for (String root : TREES) {
				if (path.startsWith(root)) {
					rel = path.substring(root.length());
				}
			}
			if (rel == null) {
				StandIns.send(ex, 404, error("no such resource"));
			} else if (method.equals("GET") && rel.endsWith("/renditions/original")) {
				final Node node = tree.get(strip(rel.substring(0, rel.length() - "/renditions/original".length())));
				if (node == null || node.bytes == null) {
					StandIns.send(ex, 404, error("no such asset"));
				} else {
					ex.getResponseHeaders().set("Content-Type", node.mimeType);
					StandIns.send(ex, 200, node.bytes);
				}
			} else if (method.equals("GET") && rel.endsWith(".json")) {
				final String key = strip(rel.substring(0, rel.length() - ".json".length()));
				final Node node = tree.get(key);
				StandIns.send(ex, node == null ? 404 : 200, node == null ? error("not found") : properties(key, node));
			} else if (method.equals("POST") && rel.endsWith("/*")) {
				createFolder(ex, strip(rel.substring(0, rel.length() - 2)), StandIns.form(ex));
			} else if (method.equals("POST") && rel.endsWith(".initiateUpload.json")) {
				initiate(ex, strip(rel.substring(0, rel.length() - ".initiateUpload.json".length())), StandIns.form(ex));
			} else if (method.equals("POST") && rel.endsWith(".completeUpload.json")) {
				complete(ex, StandIns.form(ex));
			} else {
				StandIns.send(ex, 405, error("method not allowed"));
			}
		} catch (RuntimeException e) {
			StandIns.send(ex, 500, error(String.valueOf(e)));
		}
	}

	private void createFolder(HttpExchange ex, String dir, Map<String, String> form) throws IOException {
		final String name = form.get("name");
		if (name == null || name.isEmpty() || name.contains("/")) {
			StandIns.send(ex, 400, error("name missing"));
			return;
		}
		if (!isFolder(dir)) {
			StandIns.send(ex, 404, error("parent not found: /" + dir));
			return;
		}
		final String key = dir.isEmpty() ? name : dir + "/" + name;
		final String title = form.get("jcr:title");
		final Node node = new Node(title == null || title.isEmpty() ? name : title, null, null);
		if (tree.putIfAbsent(key, node) != null) {
			StandIns.send(ex, 409, error("already exists: /" + key));
			return;
		}
		StandIns.send(ex, 201, properties(key, node));
	}

	private void initiate(HttpExchange ex, String dir, Map<String, String> form) throws IOException {
		final String fileName = form.get("fileName");
		if (fileName == null || fileName.isEmpty() || form.get("fileSize") == null) {
			StandIns.send(ex, 400, error("fileName and fileSize are needed"));
			return;
		}
		if (!isFolder(dir)) {
			StandIns.send(ex, 404, error("folder not found: /" + dir));
			return;
		}
		final long size = Long.parseLong(form.get("fileSize"));
		final int count = (int) Math.min(MAX_URIS, Math.max(1, (size + partSize - 1) / partSize));
		final String token = UUID.randomUUID().toString();
		uploads.put(token, new Upload(dir, size, count));

		final String[] uris = new String[count];
		for (int i = 0; i < count; i++) {
			uris[i] = "http://" + ex.getRequestHeaders().getFirst("Host") + "/upload/" + token + "/" + i;
		}
		final String mimeType = URLConnection.guessContentTypeFromName(fileName);
		final Map<String, Object> file = new LinkedHashMap<>();
		file.put("fileName", fileName);
		file.put("mimeType", mimeType == null ? "application/octet-stream" : mimeType);
		file.put("uploadToken", token);
		file.put("uploadURIs", uris);
		file.put("minPartSize", partSize);
		file.put("maxPartSize", 10L * partSize);
		final Map<String, Object> body = new LinkedHashMap<>();
		body.put("folderPath", "/content/dam/" + dir);
		body.put("files", new Object[] { file });
		body.put("completeURI", "/content/dam/" + dir + ".completeUpload.json");
		StandIns.send(ex, 201, body);
	}

	private void putPart(HttpExchange ex, String[] tokenAndIndex) throws IOException {
		final Upload upload = tokenAndIndex.length == 2 ? uploads.get(tokenAndIndex[0]) : null;
		final int index = upload == null ? -1 : Integer.parseInt(tokenAndIndex[1]);
		if (index < 0 || index >= upload.parts.length) {
			StandIns.send(ex, 404, error("no such upload part"));
			return;
		}
		upload.parts[index] = StandIns.read(ex);
		StandIns.send(ex, 201, new byte[0]);
	}

	private void complete(HttpExchange ex, Map<String, String> form) throws IOException {
		final String token = form.get("uploadToken");
		final Upload upload = token == null ? null : uploads.get(token);
		final String fileName = form.get("fileName");
		if (upload == null || fileName == null || fileName.isEmpty()) {
			StandIns.send(ex, 400, error("unknown upload or no fileName"));
			return;
		}
		final ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (byte[] part : upload.parts) {
			if (part != null) {
				joined.write(part);
			}
		}
		if (joined.size() != upload.size) {
			StandIns.send(ex, 400, error("received " + joined.size() + " of " + upload.size + " bytes"));
			return;
		}
		uploads.remove(token);
		final String key = upload.dir.isEmpty() ? fileName : upload.dir + "/" + fileName;
		final Node node = new Node(fileName, form.getOrDefault("mimeType", "application/octet-stream"), joined.toByteArray());
		tree.put(key, node);
		StandIns.send(ex, 200, properties(key, node));
	}

	private boolean isFolder(String key) {
		final Node node = tree.get(key);
		return node != null && node.bytes == null;
	}

	private Map<String, Object> properties(String key, Node node) {
		final Map<String, Object> props = new LinkedHashMap<>();
		props.put("path", "/" + key);
		props.put("name", key.substring(key.lastIndexOf('/') + 1));
		props.put("jcr:title", node.title);
		props.put("type", node.bytes == null ? "folder" : "asset");
		if (node.bytes != null) {
			props.put("mimeType", node.mimeType);
			props.put("size", node.bytes.length);
		}
		return props;
	}

	private static Map<String, Object> error(String message) {
		final Map<String, Object> body = new LinkedHashMap<>();
		body.put("error", message);
		return body;
	}

	/** "/a//b/" gives "a/b". */
	private static String strip(String path) {
		return String.join("/", Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new));
	}
}
