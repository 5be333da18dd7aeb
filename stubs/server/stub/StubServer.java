// Stand-in for the servers the app calls (the JSON API of www.testing-portal.example, the push registry of push.example, the payment pages of shop.example and the image hosts): one HTTPS server on port 443.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The server replacement. It listens on port 443 of the address that www.testing-portal.example resolves to
 * (the hosts file given by -Djdk.net.hosts.file maps every name the app calls there) and tells the sites apart by
 * the Host header. Its data are the JSON files in stubs/data (see {@link Api}); it records the bodies that the API
 * methods and the push registry receive.
 * <p>
 * Start alone: {@code java -Djdk.net.hosts.file=stubs/hosts -cp <test class path> stub.StubServer}.
 */
public final class StubServer {

	private static final Path DIR = Paths.get(System.getProperty("stub.dir", "stubs"));
	private static final String API_PATH = "/api/mobilni/";
	private static final String PUSH_PATH = "/api/v1/push_notification/register/";

	private static HttpsServer server;
	private static ExecutorService executor;
	private static Api api;
	private static final Map<String, JsonArray> received = new HashMap<>();

	private StubServer() {
	}

	public static void main(String[] args) {
		start();
		System.out.println("stub server on https://" + server.getAddress().getHostString() + ":443");
	}

	/** Starts the server unless it runs already. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		if (api == null) {
			reset();
		}
		try {
			InetAddress address = InetAddress.getByName("www.testing-portal.example");
			server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		} catch (IOException | GeneralSecurityException e) {
			server = null;
			throw new IllegalStateException("stub server cannot start", e);
		}
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", StubServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** Reloads the stored data (dropping what earlier requests changed) and forgets what was received. */
	public static synchronized void reset() {
		api = new Api(DIR.resolve("data"));
		received.clear();
	}

	/** The JSON array of the request bodies (API: the params) that an API method or "push" received. */
	public static synchronized String received(String name) {
		JsonArray bodies = received.get(name);
		return (bodies == null ? new JsonArray() : bodies).toString();
	}

	/** Replaces the data file stubs/data/NAME.json by JSON until the next reset. */
	public static synchronized void setData(String name, String json) {
		api.setData(name, JsonParser.parseString(json));
	}

	private static synchronized void record(String name, JsonElement body) {
		received.computeIfAbsent(name, k -> new JsonArray()).add(body);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			dispatch(exchange, body);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** One request at a time, so the data and the recordings need no other locks. */
	private static synchronized void dispatch(HttpExchange exchange, byte[] body) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		URI uri = exchange.getRequestURI();
		boolean post = "POST".equals(exchange.getRequestMethod());
		String text = new String(body, StandardCharsets.UTF_8);
		if (host.equals("www.testing-portal.example") && post && uri.getPath().equals(API_PATH)) {
			answerApi(exchange, text);
		} else if (host.equals("push.example") && post && uri.getPath().equals(PUSH_PATH)) {
			answerPush(exchange, text);
		} else if (host.equals("shop.example") && uri.getPath().startsWith("/platby/")) {
			answerShop(exchange, uri);
		} else if (!post && imageHost(host) && api.isImage(uri.getPath())) {
			send(exchange, 200, "image/png", png(uri.getPath()));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A JSON-RPC batch: one answer object per call, in order. */
	private static void answerApi(HttpExchange exchange, String text) throws IOException {
		JsonArray answers = new JsonArray();
		JsonElement batch;
		try {
			batch = JsonParser.parseString(text);
		} catch (RuntimeException e) {
			batch = null;
		}
		if (batch == null || !batch.isJsonArray()) {
			answers.add(Api.answer(null, Api.error(-32700, "Parse error")));
		} else {
			for (JsonElement element : batch.getAsJsonArray()) {
				JsonObject call = element.getAsJsonObject();
				String method = call.has("method") ? call.get("method").getAsString() : "";
				JsonObject params = call.has("params") && call.get("params").isJsonObject()
						? call.getAsJsonObject("params") : new JsonObject();
				record(method, params);
				answers.add(Api.answer(call.get("id"), api.call(method, params)));
			}
		}
		send(exchange, 200, "application/json; charset=UTF-8", answers.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The push registry takes {registerId, enabled, locale}. */
	private static void answerPush(HttpExchange exchange, String text) throws IOException {
		JsonObject body;
		try {
			body = JsonParser.parseString(text).getAsJsonObject();
		} catch (RuntimeException e) {
			body = null;
		}
		if (body == null || !body.has("registerId") || !body.has("enabled") || !body.has("locale")) {
			send(exchange, 400, "application/json", "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		record("push", body);
		send(exchange, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The payment page of an order that payYear handed out, and the two pages the app waits for. The app compares
	 * those two addresses exactly, so the order travels in a cookie.
	 */
	private static void answerShop(HttpExchange exchange, URI uri) throws IOException {
		String page = uri.getPath().substring("/platby/".length());
		String query = uri.getQuery() == null ? "" : uri.getQuery();
		String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		String html;
		JsonObject order = api.order(query.replace("objednavka=", ""));
		if (page.equals("platba.php") && order != null) {
			exchange.getResponseHeaders().add("Set-Cookie", "objednavka=" + order.get("number").getAsString() + "; Path=/platby/");
			html = "<h1>Platba objednávky " + order.get("number").getAsString() + "</h1><p>"
					+ order.get("email").getAsString() + "</p>"
					+ "<p><a href=\"https://shop.example/platby/mobilok.php\">Zaplatit</a></p>"
					+ "<p><a href=\"https://shop.example/platby/mobilnok.php\">Zrušit</a></p>";
		} else if (page.equals("mobilok.php")) {
			boolean paid = api.pay(cookie.replaceFirst(".*objednavka=(\\d+).*", "$1"));
			html = paid ? "<h1>Platba proběhla</h1>" : "<h1>Objednávka nenalezena</h1>";
		} else if (page.equals("mobilnok.php")) {
			html = "<h1>Platba neproběhla</h1>";
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, "text/html; charset=UTF-8",
				("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static boolean imageHost(String host) {
		return host.equals("www.site.example") || host.equals("www.dtest.cz") || host.equals("www.consumer-tests.example")
				|| host.equals("www.review-site.example");
	}

	/** A plain placeholder: one solid circle whose colour comes from the path. */
	private static byte[] png(String path) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f));
		g.fillOval(4, 4, 56, 56);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** TLS with the key and certificate in stubs/tls (the certificate is the app's res/raw/dtest_cert). */
	private static SSLContext sslContext() throws IOException, GeneralSecurityException {
		String pem = new String(Files.readAllBytes(DIR.resolve("tls/server.key")), StandardCharsets.US_ASCII);
		byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		Certificate cert = CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(DIR.resolve("tls/server.crt"))));
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("server", key, new char[0], new Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, new char[0]);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}
}
