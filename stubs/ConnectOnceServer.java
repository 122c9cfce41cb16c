/*
 * Stand-in for the ConnectOnce server, which can't be had here: an HTTPS server on port 443 for
 * connectonce-agent.example (stubs/hosts points that name at this machine). GET / answers 200;
 * GET /v1.0/agent/backflow/{agentId} validates the "token" parameter with the project's own
 * TokenValidator and answers the realm name from stubs/agents.properties as a MessageDTO.
 *
 * Start it from the project folder, as root, after `mvn package`:
 *   java -cp "target/classes:target/lib/*" stubs/ConnectOnceServer.java
 */
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melletra.dto.MessageDTO;
import com.melletra.security.TokenValidator;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConnectOnceServer {

    private static final String LOOKUP_PATH = "/v1.0/agent/backflow/";

    public static void main(String[] args) throws Exception {
        Properties settings = load("stubs/connectonce-server.properties");
        Properties agents = load("stubs/agents.properties");

        TokenValidator validator = new TokenValidator();
        validator.setAgentKey(settings.getProperty("agent_api_key"));
        validator.setAgentSecret(settings.getProperty("agent_secret_key"));

        char[] password = settings.getProperty("keystore_password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/connectonce.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        ObjectMapper mapper = new ObjectMapper();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            MessageDTO<Object> reply = new MessageDTO<>();
            if (path.startsWith(LOOKUP_PATH)) {
                try {
                    validator.validate(token(exchange.getRequestURI().getQuery()), "callFromAgent");
                    reply.setData(agents.getProperty(path.substring(LOOKUP_PATH.length()), "Agent Id not found in ConnectOnce System"));
                } catch (Exception e) {
                    status = 401;
                    reply = MessageDTO.createCustomMessage(String.valueOf(e.getMessage()), "error", "error", "");
                }
            } else if (!"/".equals(path)) {
                status = 404;
                reply = MessageDTO.createCustomMessage("not found", "not-found", "error", path);
            }
            byte[] body = mapper.writeValueAsBytes(reply);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("ConnectOnce server stand-in listening on 443");
    }

    private static String token(String query) {
        for (String parameter : String.valueOf(query).split("&")) {
            if (parameter.startsWith("token=")) {
                return parameter.substring("token=".length());
            }
        }
        return "";
    }

    private static Properties load(String file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Path.of(file))) {
            properties.load(in);
        }
        return properties;
    }
}
