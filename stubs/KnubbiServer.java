// Stand-in for the club's web server: serves the files under feedDir (default stubs/feeds) over
// HTTP on localhost:8180 and HTTPS on localhost:8443 (keystore stubs/localhost.p12, password knubbi).
// Start from the project root: java stubs/KnubbiServer.java [feedDir]
// A file whose first folder is named like a realm of feedDir/Passwords/passwords.csv needs Basic
// auth with user = realm and that realm's password.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KnubbiServer {

	private static Path root;

	public static void main(String[] args) throws Exception {
		root = Paths.get(args.length > 0 ? args[0] : "stubs/feeds").toAbsolutePath().normalize();
		InetAddress lo = InetAddress.getLoopbackAddress();

		HttpServer http = HttpServer.create(new InetSocketAddress(lo, 8180), 0);
		http.createContext("/", KnubbiServer::handle);
		http.setExecutor(Executors.newFixedThreadPool(4));

		char[] pw = "knubbi".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get("stubs/localhost.p12"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 8443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", KnubbiServer::handle);
		https.setExecutor(Executors.newFixedThreadPool(4));

		http.start();
		https.start();
		System.out.println("KnubbiServer ready");
	}

	private static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
			if (!file.startsWith(root) || file.equals(root)) {
				send(ex, 404);
				return;
			}
			// Realm folder: the first folder below root, if the passwords CSV names it as a realm.
			String first = root.relativize(file).getName(0).toString();
			String realmPw = Files.isDirectory(root.resolve(first)) ? passwords().get(first) : null;
			if (realmPw != null && !authorized(ex.getRequestHeaders().getFirst("Authorization"), first, realmPw)) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + first + "\"");
				send(ex, 401);
				return;
			}
			if (!Files.isRegularFile(file)) {
				send(ex, 404);
				return;
			}
			long mtime = Files.getLastModifiedTime(file).toMillis() / 1000;
			ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
					.format(Instant.ofEpochSecond(mtime).atZone(ZoneOffset.UTC)));
			String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
			if (ims != null) {
				try {
					if (ZonedDateTime.parse(ims, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= mtime) {
						send(ex, 304);
						return;
					}
				} catch (Exception e) {
					// an unreadable date is ignored: the file is sent
				}
			}
			String name = file.getFileName().toString();
			ex.getResponseHeaders().set("Content-Type", name.endsWith(".csv") ? "text/csv; charset=utf-8"
					: name.endsWith(".xml") ? "application/xml"
					: name.endsWith(".png") ? "image/png" : "application/octet-stream");
			byte[] body = Files.readAllBytes(file);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		} catch (Exception e) {
			System.err.println("KnubbiServer: " + e);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code) throws Exception {
		ex.sendResponseHeaders(code, -1);
	}

	// Realm -> password from the password feed's own CSV, read on each request; the first row per realm wins.
	private static Map<String, String> passwords() throws Exception {
		Map<String, String> pws = new HashMap<>();
		Path csv = root.resolve("Passwords/passwords.csv");
		if (!Files.isRegularFile(csv))
			return pws;
		List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
		for (String line : lines) {
			String[] f = line.split(",", -1);
			if (f.length == 2 && !f[0].equals("Realm"))
				pws.putIfAbsent(unquote(f[0]), unquote(f[1]));
		}
		return pws;
	}

	private static String unquote(String s) {
		return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1).replace("\"\"", "\"") : s;
	}

	// Accepts standard and URL-safe Base64 (the app sends standard Base64 without line breaks).
	private static boolean authorized(String header, String realm, String pw) {
		if (header == null || !header.startsWith("Basic "))
			return false;
		try {
			String b64 = header.substring(6).trim().replace('-', '+').replace('_', '/');
			String cred = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
			return cred.equals(realm + ":" + pw);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
