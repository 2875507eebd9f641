// Stand-in for the web hosts Autoconfig and OAuthFlow ask, for the mail tests on this machine; see the comment below.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web hosts that Autoconfig and OAuthFlow ask (DNS-over-HTTPS, ISPDB, a domain's
 * autoconfig and autodiscover files, a token endpoint). It serves over HTTPS only what the test has put
 * in the routes folder and computes nothing: a request for https://HOST/PATH?QUERY is answered with the
 * file named URLEncoder.encode("HOST/PATH?QUERY") in that folder, and with 404 when there is none. Every
 * request is appended to requests.log in the same folder as "METHOD HOST/PATH?QUERY".
 *
 * Usage: java AutoconfigStub.java ADDRESS PORT KEYSTORE.p12 PASSWORD ROUTES_DIR
 */
public class AutoconfigStub {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[1]);
        char[] pass = args[3].toCharArray();
        Path routes = Path.of(args[4]);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String query = ex.getRequestURI().getRawQuery();
            String key = host + ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
            ex.getRequestBody().readAllBytes();
            synchronized (AutoconfigStub.class) {
                Files.writeString(routes.resolve("requests.log"), ex.getRequestMethod() + " " + key + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            Path file = routes.resolve(URLEncoder.encode(key, StandardCharsets.UTF_8));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            if (body.length > 0) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("ready");
    }
}
