/*
 * Holds values shared across the installer in static fields, plus helpers that act on this machine
 * and on a remote server. The agent id, install path, customer name, version and chosen IP live in
 * plain statics, so each holds whatever the last setter stored for every caller.
 * populatePortNumber fills a shared ordered port map. Settings come from classpath properties
 * files, and a bundled certificate can be added to the running JDK's trust store. Servers are
 * probed and queried over HTTP with a signed token parameter. Services are init scripts under
 * /etc/init.d, found by name and stopped or removed through shell commands whose exit codes decide
 * success.
 */
package com.melletra.Utility;

import com.melletra.security.DefaultKeyGenerator;
import com.melletra.security.api.IKeyGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the values the installer's views share, and the checks and commands they run on this
 * machine and against the ConnectOnce server.
 */
public class FXAgentUtility {

    private static final Logger logger = LoggerFactory.getLogger(FXAgentUtility.class);

    /**
     * Each path is resolved with Class.getResourceAsStream, and the leading slash makes it
     * absolute from the classpath root rather than relative to this package.
     */
    private static final String AGENT_SETTINGS = "/resources/agent.properties";
    private static final String CERTIFICATE = "/resources/connectonce-agent.crt";
    /**
     * Key under which the certificate is stored in the trust store; importCrtInJDKSystem also uses
     * its presence to tell that an earlier import already happened.
     */
    private static final String CERTIFICATE_ALIAS = "connectonce-agent";
    /**
     * The same password both loads and stores the trust store, so it must match the one the
     * cacerts file was written with or the load fails into the catch branch.
     */
    private static final char[] TRUST_STORE_PASSWORD = "changeit".toCharArray();
    /**
     * Only entries in this directory whose names start with SERVICE_PREFIX count as agent
     * services; for example connectonce-agent matches and other-agent does not.
     */
    private static final File INIT_DIR = new File("/etc/init.d");
    private static final String SERVICE_PREFIX = "connectonce";
    /**
     * The inclusive range gives 20 candidate ports, and the scan stops as soon as PORTS_NEEDED
     * free ones are found.
     */
    private static final int FIRST_PORT = 8080;
    private static final int LAST_PORT = 8099;
    public static final int PORTS_NEEDED = 6;

    private static String agentId;
    private static String installPathDetail;
    private static String customerName;
    private static String agentVersion;
    private static String publicIPAddress;
    /**
     * Keys are 1-based positions in the order the ports were found, and values are port numbers.
     * LinkedHashMap keeps insertion order, so iterating the map matches the keys.
     */
    private static final Map<Integer, Integer> portMap = new LinkedHashMap<>();

    /**
     * A string holding only spaces counts as non-empty here.
     */
    public static boolean IsNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * True for an existing directory this user can write.
     */
    public static boolean checkInsDir(String path) {
        File dir = new File(path);
        // isDirectory is false both for a missing path and for a regular file, so both fail before
        // the write check; a read-only directory fails on the write check.
        return dir.isDirectory() && Files.isWritable(dir.toPath());
    }

    public static String getAgentId() {
        return agentId;
    }

    public static void setAgentId(String agentId) {
        FXAgentUtility.agentId = agentId;
    }

    public static String getInstallPathDetail() {
        return installPathDetail;
    }

    public static void setInstallPathDetail(String installPathDetail) {
        FXAgentUtility.installPathDetail = installPathDetail;
    }

    public static String getCustomerName() {
        return customerName;
    }

    public static void setCustomerName(String customerName) {
        FXAgentUtility.customerName = customerName;
    }

    public static String getAgentVersion() {
        return agentVersion;
    }

    public static void setAgentVersion(String agentVersion) {
        FXAgentUtility.agentVersion = agentVersion;
    }

    public static void setPublicIPAddress(String publicIPAddress) {
        FXAgentUtility.publicIPAddress = publicIPAddress;
    }

    /**
     * The address saved by Next, else the first IPv4 address of an active, non-loopback interface,
     * else an empty text.
     */
    public static String getPublicIP() throws SocketException {
        // A saved non-empty address skips detection; setting it to null or "" makes the next call
        // scan the interfaces again.
        if (!IsNullOrEmpty(publicIPAddress)) {
            return publicIPAddress;
        }
        // Interfaces and addresses are taken in the order the platform lists them. The first IPv4
        // address on an interface that is up and not loopback wins, and IPv6 addresses are passed
        // over.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Keeps the first six ports in 8080-8099 that are free to bind.
     */
    public static void populatePortNumber() {
        // Clearing first keeps repeated scans from mixing in ports found by an earlier run.
        portMap.clear();
        // The loop ends at 8099 or once six ports are held. For example, if 8080 and 8082 are
        // taken, the map becomes 1→8081, 2→8083, 3→8084, 4→8085, 5→8086, 6→8087.
        for (int port = FIRST_PORT; port <= LAST_PORT && portMap.size() < PORTS_NEEDED; port++) {
            // Binding a ServerSocket is the availability probe. The port is released again when
            // the try block closes the socket.
            try (ServerSocket socket = new ServerSocket(port)) {
                // size() + 1 gives the next 1-based key before the put.
                portMap.put(portMap.size() + 1, port);
            } catch (IOException e) {
                // A failed bind means the port is busy or not allowed; it is logged and skipped.
                logger.info("Port " + port + " is in use");
            }
        }
    }

    /**
     * The live field is returned, so holders see the contents change when a later scan refills it.
     */
    public static Map<Integer, Integer> getPortMap() {
        return portMap;
    }

    public static boolean checkSudoAccess() throws InterruptedException {
        // With -n, sudo fails instead of prompting when it needs a password, so exit code 0 means
        // commands can run under sudo without asking.
        return runCommand("sudo", "-n", "true") == 0;
    }

    /**
     * Reads the version from the pom.properties in the given resource folder.
     */
    public static String getVersionOfTheArtifact(String folder) throws IOException {
        // folder is joined without a separator, so it must end in a slash, as in
        // "/META-INF/maven/com.melletra/agentInstaller/". The result is null when the file has no
        // version key.
        return loadProperties(folder + "pom.properties").getProperty("version");
    }

    public static String getAgent_Api_Key() throws IOException {
        // Each call rereads the file from the classpath; a missing key gives null.
        return loadProperties(AGENT_SETTINGS).getProperty("agent_api_key");
    }

    public static String getAgent_Secret_Key() throws IOException {
        return loadProperties(AGENT_SETTINGS).getProperty("agent_secret_key");
    }

    /**
     * Adds the ConnectOnce server's certificate to the running JDK's trust store, once.
     */
    public static String importCrtInJDKSystem() {
        try {
            // The trust store used is the one belonging to the JDK running the installer, found
            // under java.home.
            File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(cacerts)) {
                trustStore.load(in, TRUST_STORE_PASSWORD);
            }
            // The alias check makes repeated calls leave the store unchanged.
            if (trustStore.containsAlias(CERTIFICATE_ALIAS)) {
                return "CERTIFICATE ALREADY EXISTS";
            }
            try (InputStream in = FXAgentUtility.class.getResourceAsStream(CERTIFICATE)) {
                // An X.509 CertificateFactory parses the bundled certificate, in either PEM or DER
                // form.
                trustStore.setCertificateEntry(CERTIFICATE_ALIAS, CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            // The whole store is written back over the same file, which needs write access to the
            // JDK folder; without it, the exception lands in the catch below.
            try (OutputStream out = new FileOutputStream(cacerts)) {
                trustStore.store(out, TRUST_STORE_PASSWORD);
            }
            return "CERTIFICATE IMPORTED";
        } catch (Exception e) {
            logger.error("", e);
            return "UNABLE TO LOAD. EXCEPTION OCCUR";
        }
    }

    /**
     * True when an HTTPS request to the url gets any answer.
     */
    public static boolean isHostAvailable(String url) {
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            logger.info("Host answered: " + response.getStatusLine());
            // Any status, including 4xx or 5xx, counts as reachable; only an I/O failure such as a
            // refused connection or a failed TLS handshake gives false.
            return true;
        } catch (IOException e) {
            logger.error("", e);
            return false;
        }
    }

    /**
     * The url with the signed token of the key and secret as its "token" parameter.
     */
    public static URIBuilder getRequestedUrl(String url, String apiKey, String secret) throws URISyntaxException {
        IKeyGenerator keyGenerator = new DefaultKeyGenerator(apiKey, secret);
        // The signature comes from DefaultKeyGenerator.getSig for this key and secret, and
        // URIBuilder encodes it when the URI is built.
        return new URIBuilder(url).addParameter("token", keyGenerator.getSig());
    }

    public static HttpResponse getRequestedResponseString(URIBuilder uriBuilder) throws IOException, URISyntaxException {
        return HttpClients.createDefault().execute(new HttpGet(uriBuilder.build()));
    }

    public static String getStringValue(InputStream inputStream) throws IOException {
        // The whole stream is read into memory and decoded as UTF-8; the stream is left open for
        // the caller.
        return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The agent's services: init scripts whose names begin with "connectonce".
     */
    public static List<String> getAgentServices() {
        // File.list returns null when the directory is missing or can't be read. Mapping that to
        // an empty list makes Main open the path-details view.
        String[] names = INIT_DIR.list((dir, name) -> name.startsWith(SERVICE_PREFIX));
        return names == null ? Collections.emptyList() : Arrays.asList(names);
    }

    /**
     * Stops every service that reports itself active; true only when each stop succeeded.
     */
    public static boolean stopAllActiveServices() throws InterruptedException {
        boolean allStopped = true;
        for (String service : getAgentServices()) {
            // Status runs without sudo and stop runs only when status exits 0. Because of the &&,
            // a service that reports itself inactive is left alone and not counted as a failure.
            if (runCommand("service", service, "status") == 0 && runCommand("sudo", "service", service, "stop") != 0) {
                logger.error("Unable to stop service " + service);
                // The loop goes on to the remaining services, so one failed stop still lets the
                // others be tried.
                allStopped = false;
            }
        }
        return allStopped;
    }

    public static void unInstallService() throws InterruptedException {
        for (String service : getAgentServices()) {
            // Exit codes are ignored here. The rc links are removed first with -f, then the script
            // file itself is deleted.
            runCommand("sudo", "update-rc.d", "-f", service, "remove");
            runCommand("sudo", "rm", "-f", new File(INIT_DIR, service).getPath());
        }
    }

    /**
     * The command's exit code, or -1 when it can't be started.
     */
    private static int runCommand(String... command) throws InterruptedException {
        try {
            // inheritIO sends the command's output to the installer's own console, and waitFor
            // blocks the calling thread until the command exits.
            return new ProcessBuilder(command).inheritIO().start().waitFor();
        } catch (IOException e) {
            // An IOException means the program could not be started, for example when it is not
            // found. -1 lies outside the 0–255 exit codes a Unix process reports.
            logger.error("", e);
            return -1;
        }
    }

    private static Properties loadProperties(String resource) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = FXAgentUtility.class.getResourceAsStream(resource)) {
            properties.load(in);
        }
        return properties;
    }
}
