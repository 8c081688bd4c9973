/*
 * Stand-in for three outside servers the program talks to, on one loopback HTTP server (JDK
 * com.sun.net.httpserver), for tests and tries:
 *  - the vendor's cloud instance: /api/... (documents, mails, schemas, users, logos, files; XML), /api/user,
 *    /api/projects and /OAuthStatus, computed from the data set in InstanceData;
 *  - the licence system (acc_url): every path under /acc/ is refused with 401 - no certificate, no token;
 *  - the update server (upgrade_url): /updates/version.json, the versions file of the data set.
 * Start: java -jar stubs-instance-<version>.jar [port] (default 8090), or new InstanceStub().start(port) in a test
 * (port 0 picks a free one; getBaseUrl() gives http://127.0.0.1:<port>).
 */
package com.soldenor.stubs.instance;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class InstanceStub {

    /** Path of the versions file on the update-server role; upgrade_url = getBaseUrl() + VERSIONS_PATH. */
    public static final String VERSIONS_PATH = "/updates/version.json";

    private static final int DEFAULT_PORT = 8090;

    private final InstanceData data;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean logRequests;

    public InstanceStub() {
        try {
            data = new InstanceData();
        } catch (IOException e) {
            throw new IllegalStateException("unable to load the stand-in data set", e);
        }
    }

    public static void main(String[] args) throws IOException {
        InstanceStub stub = new InstanceStub();
        stub.logRequests = true;
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        String base = stub.getBaseUrl();
        System.out.println("Instance stand-in on " + base + " (project " + stub.data.projectId + ", user "
                + stub.data.userName + ")");
        System.out.println("  instance URL : " + base);
        System.out.println("  acc_url      : " + base + "   (licence system: always 401)");
        System.out.println("  upgrade_url  : " + base + VERSIONS_PATH);
    }

    /** Starts serving on 127.0.0.1 at the port (0: a free one). */
    public synchronized InstanceStub start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port - the instance URL, and the acc_url; upgrade_url is this plus VERSIONS_PATH. */
    public String getBaseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort();
    }

    public String getProjectId() {
        return data.projectId;
    }

    /**
     * Test hook: registers a new revision of a document now, as the instance does - a new document id with the
     * same number (and the same file), while the old one is no longer current; both count as changed for integrity.
     */
    public void reviseDocument(String documentId, String newDocumentId, String revision) {
        data.reviseDocument(documentId, newDocumentId, revision);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try (InputStream body = exchange.getRequestBody()) {
            body.readAllBytes();
            status = route(exchange);
        } catch (InstanceData.Failure f) {
            status = f.status;
            send(exchange, f.status, "application/xml;charset=UTF-8", errorXml(f.code, f.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            send(exchange, 500, "application/xml;charset=UTF-8", errorXml("INTERNAL_ERROR", String.valueOf(e)));
        } finally {
            exchange.close();
        }
        if (logRequests) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        }
    }

    private int route(HttpExchange exchange) throws IOException, InstanceData.Failure {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());

        if (path.startsWith("/acc/")) {
            // licence system: refuses every request
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"acc\"");
            return send(exchange, 401, "application/json",
                    "{\"type\":\"error\",\"message\":\"UNAUTHORIZED\"}".getBytes(StandardCharsets.UTF_8));
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            throw new InstanceData.Failure(405, "OPERATION_NOT_SUPPORTED", "only GET is served here");
        }
        if (path.equals(VERSIONS_PATH)) {
            return send(exchange, 200, "application/json", data.versionsJson());
        }
        if (path.equals("/OAuthStatus")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String json = "{\"uri\":\"http://" + InstanceData.jsonEscape(host == null ? "" : host) + "\",\"enabled\":"
                    + data.oauthEnabled + "}";
            return send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }

        List<String> p = segments(path);
        if (p.isEmpty() || !p.get(0).equals("api")) {
            throw new InstanceData.Failure(404, "OPERATION_NOT_SUPPORTED", "no such operation: " + path);
        }
        if (!data.authorised(exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw new InstanceData.Failure(401, "ACCESS_FAILED_FOR_USER", "Unauthorized: user name or password wrong");
        }
        String xmlType = xmlType(exchange.getRequestHeaders().getFirst("Accept"));

        if (is(p, "api", "user")) {
            return send(exchange, 200, xmlType, data.signedInUser());
        }
        if (is(p, "api", "projects")) {
            return send(exchange, 200, xmlType, data.projects());
        }
        if (is(p, "api", "project", "logo") || is(p, "api", "organization", "logo")) {
            boolean project = p.get(1).equals("project");
            String id = query.get(project ? "projectid" : "organization_id");
            if (project) {
                data.checkProject(id);
            }
            String name = id == null ? null : data.logoName(project, id);
            if (name == null) {
                throw new InstanceData.Failure(403, "LOGO_NOT_FOUND", "Organization does not have an associated logo file");
            }
            byte[] logo = data.logo(name);
            exchange.getResponseHeaders().set("Content-Disposition",
                    "attachment; filename=\"" + name + "\"; size=" + logo.length);
            return send(exchange, 200, "image/png", logo);
        }
        if (p.size() >= 3 && p.get(1).equals("projects")) {
            data.checkProject(p.get(2));
            return project(exchange, p.subList(3, p.size()), query, xmlType);
        }
        throw new InstanceData.Failure(404, "OPERATION_NOT_SUPPORTED", "no such operation: " + path);
    }

    /** Calls under /api/projects/{projectId}/. */
    private int project(HttpExchange exchange, List<String> r, Map<String, String> query, String xmlType)
            throws IOException, InstanceData.Failure {
        if (is(r, "mail", "schema", "creation")) {
            return send(exchange, 200, xmlType, data.mailSchema(true));
        }
        if (is(r, "mail", "schema", "search")) {
            return send(exchange, 200, xmlType, data.mailSchema(false));
        }
        if (r.size() == 5 && is(r.subList(0, 3), "mail", "schema", "mailtypes")
                && (r.get(4).equals("formfields") || r.get(4).equals("restrictedfields"))) {
            return send(exchange, 200, xmlType, data.mailTypeFields(r.get(3), r.get(4).equals("restrictedfields")));
        }
        if (is(r, "mail")) {
            return send(exchange, 200, xmlType, data.mailSearch(query));
        }
        if (r.size() == 2 && r.get(0).equals("mail")) {
            return send(exchange, 200, xmlType, data.mail(r.get(1)));
        }
        if (r.size() == 3 && r.get(0).equals("mail") && r.get(2).equals("thread")) {
            return send(exchange, 200, xmlType, data.thread(r.get(1)));
        }
        if (r.size() == 4 && r.get(0).equals("mail") && r.get(2).equals("attachments")) {
            Object[] file = data.mailAttachment(r.get(1), r.get(3));
            if (file == null) {
                throw new InstanceData.Failure(400, "ENTITY_NOT_FOUND",
                        "entity_not_found: no attachment " + r.get(3) + " on mail " + r.get(1));
            }
            return sendFile(exchange, (String) file[0], (byte[]) file[1]);
        }
        if (is(r, "register")) {
            return send(exchange, 200, xmlType, data.registerSearch(query));
        }
        if (is(r, "register", "schema")) {
            return send(exchange, 200, xmlType, data.registerSchema());
        }
        if (r.size() == 5 && is(r.subList(0, 3), "register", "schema", "documenttypes") && r.get(4).equals("projectfields")) {
            return send(exchange, 200, xmlType, data.docTypeProjectFields(r.get(3)));
        }
        if (is(r, "register", "integrity")) {
            return send(exchange, 200, xmlType, data.integrity(query));
        }
        if (r.size() == 3 && r.get(0).equals("register") && r.get(2).equals("metadata")) {
            return send(exchange, 200, xmlType, data.documentMetadata(r.get(1)));
        }
        if (r.size() == 3 && r.get(0).equals("register") && r.get(2).equals("eventlog")) {
            return send(exchange, 200, xmlType, data.eventLog(r.get(1)));
        }
        if ((r.size() == 2 || (r.size() == 3 && r.get(2).equals("markedup"))) && r.get(0).equals("register")) {
            boolean markup = r.size() == 3;
            byte[] file = data.documentFile(r.get(1), markup);
            if (file == null) {
                throw new InstanceData.Failure(400, "ENTITY_NOT_FOUND",
                        "entity_not_found: no " + (markup ? "markup" : "file") + " for document " + r.get(1));
            }
            return sendFile(exchange, data.documentFileName(r.get(1), markup), file);
        }
        if (r.size() == 2 && r.get(0).equals("users")) {
            return send(exchange, 200, xmlType, data.user(r.get(1)));
        }
        throw new InstanceData.Failure(404, "OPERATION_NOT_SUPPORTED", "no such operation: " + String.join("/", r));
    }

    private int sendFile(HttpExchange exchange, String name, byte[] file) throws IOException {
        String type = URLConnection.guessContentTypeFromName(name);
        exchange.getResponseHeaders().set("Content-Disposition",
                "attachment; filename=\"" + name + "\"; size=" + file.length);
        return send(exchange, 200, type == null ? "application/octet-stream" : type, file);
    }

    private int send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return status;
    }

    /** The vendor XML type the client asked for (application/vnd...+xml), else application/xml. */
    private static String xmlType(String accept) {
        if (accept != null) {
            for (String type : accept.split(",")) {
                String t = type.split(";")[0].trim();
                if (t.startsWith("application/vnd.") && t.endsWith("+xml")) {
                    return t + ";charset=UTF-8";
                }
            }
        }
        return "application/xml;charset=UTF-8";
    }

    private static byte[] errorXml(String code, String message) {
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Error><ErrorCode>" + escape(code)
                + "</ErrorCode><ErrorDescription>" + escape(message) + "</ErrorDescription></Error>";
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static boolean is(List<String> segments, String... expected) {
        return segments.equals(List.of(expected));
    }

    private static List<String> segments(String rawPath) {
        List<String> result = new ArrayList<>();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                result.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    /** Query parameters, URL-decoded; empty pieces (as in "?&a=b") are skipped. */
    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    result.putIfAbsent(name, value);
                }
            }
        }
        return result;
    }
}
