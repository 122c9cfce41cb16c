/*
 * Tests the path-details view against an HTTPS server on port 443, started from stubs/ in a
 * separate JVM. Before each test, the shared statics in FXAgentUtility are reset so values saved
 * by an earlier Next can't prefill the form, and then the view is opened. Fields are typed into
 * and buttons fired on the FX thread. loadAgent then polls until the realm label has text, because
 * the answer can arrive after fire returns.
 */
package com.melletra.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melletra.FxTest;
import com.melletra.Utility.FXAgentUtility;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the ConnectOnce server stand-in in stubs/, which it starts.
 */
class PathDetailsControllerTest extends FxTest {

    /**
     * One process is shared by all tests. Some tests stop it, or swap it for another server, and
     * restart it before they finish.
     */
    private static Process server;
    private Parent view;

    @BeforeAll
    static void startServer() throws Exception {
        // The server source file runs directly with the same JDK and classpath as the tests.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "stubs/ConnectOnceServer.java").inheritIO().start();
        // Up to 300 tries, 100 ms apart (about 30 seconds), until port 443 accepts a connection.
        // If it never does, the method just returns and the later tests fail instead.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @BeforeEach
    void openView() throws Exception {
        FXAgentUtility.setAgentId(null);
        FXAgentUtility.setInstallPathDetail(null);
        FXAgentUtility.setCustomerName(null);
        // With the saved address cleared, getPublicIP falls back to interface detection, which the
        // startup test compares against.
        FXAgentUtility.setPublicIPAddress(null);
        view = open("pathDetails.fxml");
    }

    private <T> T node(String id) {
        // The cast is unchecked; the caller's own cast decides the node type.
        return (T) view.lookup("#" + id);
    }

    private String text(String id) throws Exception {
        return onFx(() -> ((Label) node(id)).getText());
    }

    private boolean disabled(String id) throws Exception {
        return onFx(() -> view.lookup("#" + id).isDisabled());
    }

    private void type(String id, String text) throws Exception {
        onFx(() -> {
            ((TextField) node(id)).setText(text);
            return null;
        });
    }

    private void fire(String id) throws Exception {
        onFx(() -> {
            ((Button) node(id)).fire();
            return null;
        });
    }

    private void loadAgent(String agentId) throws Exception {
        type("txtAgentId", agentId);
        fire("btnLoadAgent");
        // Returns as soon as the realm label holds any text.
        waitFor(() -> !((Label) node("lblRealmName")).getText().isEmpty());
    }

    @Test
    void startUpChecksPassAndLockTheIpField() throws Exception {
        assertEquals("", text("lblHostError"));
        assertFalse(disabled("btnLoadAgent"));
        // The version label must match the version in Maven's pom.properties for this artifact.
        assertEquals(FXAgentUtility.getVersionOfTheArtifact("/META-INF/maven/com.melletra/agentInstaller/"), text("lblVersion"));
        assertEquals(FXAgentUtility.getPublicIP(), onFx(() -> ((TextField) node("txtIP")).getText()));
        // Before an agent is loaded, the IP field, Next, Browse and Edit IP are all disabled.
        assertTrue(disabled("txtIP") && disabled("btnNext") && disabled("btnBrowse") && disabled("btnEditIP"));
    }

    @Test
    void loadAgentShowsTheRealmOrTheReason() throws Exception {
        loadAgent("1001");
        assertEquals("Springfield Public Schools", text("lblRealmName"));
        // A known id unlocks the controls, and an unknown id locks them again.
        assertFalse(disabled("btnNext") || disabled("btnBrowse") || disabled("txtDbPath") || disabled("btnEditIP"));

        loadAgent("9999");
        assertEquals("Agent Id not found in ConnectOnce System", text("lblRealmName"));
        assertTrue(disabled("btnNext") && disabled("btnBrowse") && disabled("txtDbPath") && disabled("btnEditIP"));

        loadAgent("");
        assertEquals("Please provide a valid agent ID", text("lblRealmName"));
    }

    @Test
    void unreachableServerIsReported() throws Exception {
        // stopServer only signals the process. The finally block waits for it to exit so port 443
        // is free before a new server starts.
        stopServer();
        try {
            loadAgent("1001");
            assertEquals("Unable to connect Cov2 host server", text("lblRealmName"));
            // Reopening the view repeats the startup host check, which now fails, shows the error
            // and disables Load Agent.
            view = open("pathDetails.fxml");
            assertEquals("Could not connect to https://connectonce-agent.example/", text("lblHostError"));
            assertTrue(disabled("btnLoadAgent"));
        } finally {
            server.waitFor();
            startServer();
        }
    }

    /** Swaps the stand-in for a server that answers every lookup with HTTP 200 and an error status. */
    @Test
    void errorReplyWithStatus200KeepsTheControlsLocked() throws Exception {
        stopServer();
        // The old server must have exited before the replacement can bind port 443.
        server.waitFor();
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("stubs/connectonce-server.properties")) {
            settings.load(in);
        }
        // The keystore password is read from the properties file in stubs/ rather than written
        // into the test.
        char[] password = settings.getProperty("keystore_password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/connectonce.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only the server's own key is needed. Null trust managers and random source make the JDK
        // use its defaults.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // A backlog of 0 lets the system pick its default queue length.
        HttpsServer errorServer = HttpsServer.create(new InetSocketAddress(443), 0);
        errorServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Every path answers HTTP 200 with an error status in the JSON body, so the view has to
        // decide failure from the body, not from the HTTP code.
        errorServer.createContext("/", exchange -> {
            byte[] body = "{\"status\":\"error\",\"data\":\"Agent is disabled\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        errorServer.start();
        try {
            loadAgent("1001");
            // The body's data field is what the realm label shows.
            assertEquals("Agent is disabled", text("lblRealmName"));
            assertTrue(disabled("btnNext") && disabled("btnBrowse") && disabled("txtDbPath") && disabled("btnEditIP"));
        } finally {
            errorServer.stop(0);
            startServer();
        }
    }

    @Test
    void nextChecksInOrderThenSavesAndOpensDbDetails() throws Exception {
        File dir = Files.createTempDirectory("install").toFile();
        loadAgent("1001");
        type("txtAgentId", "");
        fire("btnNext");
        assertEquals("Insert AgentId", text("lblError"));
        type("txtAgentId", "1001");
        fire("btnNext");
        assertEquals("Select installation directory", text("lblError"));
        type("txtDbPath", new File(dir, "missing").getPath());
        type("txtIP", "");
        fire("btnNext");
        assertEquals("Public IP must not be empty", text("lblError"));
        type("txtIP", "300.1.1.1");
        fire("btnNext");
        assertEquals("Please enter a valid directory. \nInput path must be a directory with write permission", text("lblError"));
        type("txtDbPath", dir.getPath());
        fire("btnNext");
        assertEquals("Please enter a valid IP", text("lblError"));
        type("txtIP", " 192.0.2.10 ");
        fire("btnNext");
        // On success the same stage's scene switches to the database-details table.
        assertTrue(onFx(() -> stage.getScene().getRoot() instanceof TableView));

        // Reopening shows the id, path and IP that Next saved in FXAgentUtility.
        view = open("pathDetails.fxml");
        assertEquals("1001", onFx(() -> ((TextField) node("txtAgentId")).getText()));
        assertEquals(dir.getPath(), onFx(() -> ((TextField) node("txtDbPath")).getText()));
        assertEquals("192.0.2.10", onFx(() -> ((TextField) node("txtIP")).getText()));
        assertEquals("Springfield Public Schools", text("lblRealmName"));
        assertFalse(disabled("btnNext") || disabled("btnEditIP"));
    }

    @Test
    void editIpUnlocksTheIpFieldOnYes() throws Exception {
        loadAgent("1001");
        // Edit IP asks for confirmation first. No leaves the IP field locked and Yes unlocks it.
        later(() -> ((Button) node("btnEditIP")).fire());
        answerDialog("No");
        assertTrue(disabled("txtIP"));
        later(() -> ((Button) node("btnEditIP")).fire());
        answerDialog("Yes");
        assertFalse(disabled("txtIP"));
    }

    /** Types the folder into the native directory chooser with xdotool, from the home folder view. */
    @Test
    void browseFillsTheInstallPath() throws Exception {
        File dir = Files.createTempDirectory("browse").toFile();
        loadAgent("1001");
        // The JavaFX thread waits on the native dialog until it closes.
        later(() -> ((Button) node("btnBrowse")).fire());
        // The script waits until at least two visible java windows exist (the view and the
        // chooser), then focuses the newest one. alt+Home goes to the home folder, ctrl+L opens
        // the location entry, and the path is typed with a trailing slash before Return. This
        // needs an X display and xdotool.
        new ProcessBuilder("sh", "-c", "until [ $(xdotool search --onlyvisible --classname java | wc -l) -ge 2 ]; do sleep 0.2; done; sleep 1;"
                + " xdotool windowfocus --sync $(xdotool search --onlyvisible --classname java | tail -1)"
                + " key alt+Home sleep 0.5 key ctrl+l sleep 0.5 type " + dir.getPath() + "/; sleep 0.5; xdotool key Return").inheritIO().start().waitFor();
        // The field ends up holding the path without the trailing slash.
        waitFor(() -> dir.getPath().equals(((TextField) node("txtDbPath")).getText()));
    }
}
