// Stand-in for the update feed host (updates.mailclient.example), for trying the updater on this machine; see the comment below.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update feed (https://updates.mailclient.example/...): it serves over HTTPS the
 * files of the folder it is given, by path, and 404 for anything else: /windows/stable.json,
 * /windows/stable.json.sig, /files/SHA256.gz. It cannot sign with the keys built into the program,
 * so the program's signature check refuses whatever it serves. Each request is printed as
 * "METHOD PATH STATUS".
 *
 * Usage: java UpdateFeedStub.java PORT KEYSTORE.p12 PASSWORD FOLDER
 */
public class UpdateFeedStub {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        char[] pass = args[2].toCharArray();
        Path folder = Path.of(args[3]).toAbsolutePath().normalize();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            Path file = folder.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(folder) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            ex.sendResponseHeaders(body != null ? 200 : 404, body != null && body.length > 0 ? body.length : -1);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + (body != null ? 200 : 404));
        });
        server.start();
        System.out.println("ready");
    }
}
