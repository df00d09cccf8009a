// Stand-in for the company portal's server, which can't be had here: the endpoints that the app's
// own code calls, over HTTPS on 127.0.0.1:443. JVM settings point the portal's names at this
// machine and make the app trust its key (see README.md).
//   GET  /api/app/fcm-config    the FCM settings from stubs/portal/fcm.json, or {"ok":false}
//   POST /api/app/push/register keeps the posted device record for the session cookie (401 without)
//   GET  anything else          that file from stubs/portal/files, else 404
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * One HTTPS server on loopback port 443 sends every request through handle, which picks config,
 * register or file and always closes the exchange; DEVICES is the only state kept between
 * requests.
 */
public final class PortalServer {
  private PortalServer() {}

  static final Path HOME = Paths.get("stubs", "portal");
  /**
   * Made absolute and normalized so that the startsWith test in file compares paths of the same
   * form; both paths are resolved against the working directory.
   */
  static final Path FILES = HOME.resolve("files").toAbsolutePath().normalize();
  /** Registered devices by session (the request's Cookie header). */
  public static final Map<String, JSONObject> DEVICES = new ConcurrentHashMap<>();

  /** Starts once per JVM, whichever class loader asks. */
  public static synchronized void start() throws Exception {
    // A system property is JVM-wide, so a copy of this class in another class loader sees it too;
    // it is set only after the server has started, so a failed start can be retried.
    if (System.getProperty("portal.started") != null) return;
    String store = System.getProperty("javax.net.ssl.trustStore");
    // The trust store doubles as the server's key store, with one password for both; if this
    // property is missing, the call throws.
    char[] pw = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) { ks.load(in, pw); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pw);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    s.setHttpsConfigurator(new HttpsConfigurator(ssl));
    s.createContext("/", PortalServer::handle);
    // Daemon threads, so open connections never keep the JVM alive.
    s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
    s.start();
    System.setProperty("portal.started", "1");
  }

  static void handle(HttpExchange x) throws IOException {
    try {
      String m = x.getRequestMethod(), path = x.getRequestURI().getPath();
      // Routes are tried in order: "PUT /x" matches none and gets 405, while "GET /x" goes to
      // file. Any exception below becomes a 500.
      if ("GET".equals(m) && "/api/app/fcm-config".equals(path)) reply(x, 200, config());
      else if ("POST".equals(m) && "/api/app/push/register".equals(path)) register(x);
      else if ("GET".equals(m)) file(x, path);
      else reply(x, 405, "{\"ok\":false}");
    } catch (Exception e) {
      reply(x, 500, "{\"ok\":false}");
    } finally {
      x.close();
    }
  }

  static String config() throws Exception {
    Path p = HOME.resolve("fcm.json");
    String s = Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim() : "";
    JSONObject android = s.isEmpty() ? new JSONObject() : new JSONObject(s);
    // A missing file, a blank file and "{}" all give ok false; {"apiKey":"k"} gives
    // {"ok":true,"android":{"apiKey":"k"}}. Malformed JSON throws, so handle answers 500.
    if (android.length() == 0) return "{\"ok\":false}";
    return new JSONObject().put("ok", true).put("android", android).toString();
  }

  static void register(HttpExchange x) throws Exception {
    // The whole Cookie header string is the key, so a later register with the same header replaces
    // the earlier device.
    String session = x.getRequestHeaders().getFirst("Cookie");
    if (session == null || session.trim().isEmpty()) { reply(x, 401, "{\"ok\":false}"); return; }
    JSONObject device;
    try (InputStream in = x.getRequestBody()) {
      device = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    // optString yields an empty string when token is absent, so a missing token and an empty token
    // both get 400.
    if (device.optString("token").isEmpty()) { reply(x, 400, "{\"ok\":false}"); return; }
    DEVICES.put(session, device);
    reply(x, 200, "{\"ok\":true}");
  }

  static void file(HttpExchange x, String path) throws IOException {
    // Leading slashes are stripped so the path resolves under FILES. "/a/../../fcm.json"
    // normalizes to stubs/portal/fcm.json, which fails startsWith and gets 404; "/" resolves to
    // FILES itself, which is not a regular file.
    Path f = FILES.resolve(path.replaceFirst("^/+", "")).normalize();
    if (!f.startsWith(FILES) || !Files.isRegularFile(f)) { reply(x, 404, "{\"ok\":false}"); return; }
    String type = Files.probeContentType(f);
    x.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
    send(x, 200, Files.readAllBytes(f));
  }

  static void reply(HttpExchange x, int code, String json) throws IOException {
    x.getResponseHeaders().set("Content-Type", "application/json");
    send(x, code, json.getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange x, int code, byte[] body) throws IOException {
    // A length of -1 tells HttpExchange there is no body, whereas 0 would start a chunked body.
    x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(body); }
  }
}
