// Stand-in for a provider's sign-in service (authorize page and token endpoint), for the OAuth sign-in on this machine.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A plain sign-in service over HTTPS for any host name pointed at it. A GET (the authorize page) redirects at
 * once to its redirect_uri with a new code and the state it was given, and remembers the login_hint for that
 * code. A POST (the token endpoint) answers a known code, or any refresh token, with ACCESS_TOKEN as the access
 * token (the test mail server takes the user's password as the XOAUTH2 token), a refresh token, and an id_token
 * whose payload names the address (the login_hint, or ADDRESS_FALLBACK). An unknown code gets invalid_grant.
 * It checks no client id, verifier or signature. Every request is printed as "METHOD host/path".
 *
 * Usage: java SignInStub.java ADDRESS PORT KEYSTORE.p12 PASSWORD ACCESS_TOKEN [ADDRESS_FALLBACK]
 */
public class SignInStub {
    private static final Map<String, String> codes = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        char[] pass = args[3].toCharArray();
        String token = args[4];
        String fallback = args.length > 5 ? args[5] : "";
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "")
                + ex.getRequestURI().getRawPath());
            if (ex.getRequestMethod().equals("GET")) {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                String code = UUID.randomUUID().toString();
                codes.put(code, q.getOrDefault("login_hint", fallback));
                String to = q.get("redirect_uri") + "?code=" + enc(code) + "&state=" + enc(q.getOrDefault("state", ""));
                ex.getResponseHeaders().add("Location", to);
                ex.sendResponseHeaders(302, -1);
            } else {
                Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String email = "refresh_token".equals(f.get("grant_type")) ? fallback : codes.remove(f.getOrDefault("code", ""));
                if (email == null) send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"The code is unknown or used.\"}");
                else send(ex, 200, "{\"access_token\":\"" + token + "\",\"refresh_token\":\"refresh-" + UUID.randomUUID()
                    + "\",\"expires_in\":3600,\"id_token\":\"" + idToken(email) + "\"}");
            }
            ex.close();
        });
        server.start();
        System.out.println("ready");
    }

    private static String idToken(String email) {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        return b.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + b.encodeToString(("{\"email\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private static void send(HttpExchange ex, int status, String json) throws java.io.IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
