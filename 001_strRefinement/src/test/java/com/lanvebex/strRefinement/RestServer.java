/*
 * Starts, once per test JVM, an embedded Jetty server on the loopback interface that hosts both
 * Jersey applications. It also offers helpers that send HTTP requests to that server as a fixed
 * user. base() builds the server on first use and every request goes through send, so tests in
 * different classes share one server and all the filters stored on it. Answer keeps the status and
 * raw body, and parses the body as JSON only when asked.
 */
package com.lanvebex.strRefinement;

import com.lanvebex.strRefinement.InternalREST.ENOStrRefinementInternalAPI_Config;
import com.lanvebex.strRefinement.rest.ENOStrRefinementAPI_Config;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonStructure;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.servlet.ServletContainer;

/** Test helper: both Application classes in an embedded Jetty with the Jersey servlet, and a small HTTP client. */
public final class RestServer {

    /**
     * Root id used by most tests. OTHER_ROOT is a second root on which no test here creates a
     * filter.
     */
    public static final String ROOT = "A0000000000000000000000000000001";
    public static final String OTHER_ROOT = "A0000000000000000000000000000002";
    /**
     * Components in the stored form: element 0 holds the settings (union, keepChildren and version
     * data), element 1 holds the criteria list with the red color criterion. Several tests splice
     * in extra criteria by replacing its closing bracket run.
     */
    public static final String FILTER_UI_COMPONENTS = "[{\"toFeedUI\":{\"combinationOfSpecification\":\"union\",\"specVersion\":\"420.6.1\",\"createdBy\":\"CAA.1\",\"keepChildren\":true}},"
            + "{\"toFeedUI\":[{\"criteriaType\":\"attribute\",\"type\":\"VPMReference\",\"Keep\":true,\"allAttributes\":[{\"combination\":\"all\",\"allAttributes\":"
            + "[{\"uri\":\"color\",\"type\":\"string\",\"attrOp\":\"equals\",\"attrValue\":[\"red\"]}]}]}]}]";

    /**
     * Null until the first base() call; it is read and written only under the class lock.
     */
    private static String base;

    public record Answer(int status, String body) {
        /**
         * Fails with ClassCastException when the body is a JSON array; use parse() for such
         * bodies.
         */
        public JsonObject json() { return (JsonObject) parse(); }

        public JsonStructure parse() { return Json.createReader(new StringReader(body)).read(); }
    }

    private RestServer() {}

    /**
     * synchronized so that concurrent callers cannot start two servers. The server is never
     * stopped and lives until the JVM exits.
     */
    public static synchronized String base() throws Exception {
        if (base == null) {
            Server server = new Server();
            // No port is set, so Jetty picks a free one at start; getLocalPort is therefore read
            // only after server.start().
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            server.addConnector(connector);
            ServletContextHandler context = new ServletContextHandler();
            // Each application gets its own Jersey servlet under /resources, so request paths
            // start with FilterBIAPI or FilterInternal.
            add(context, ENOStrRefinementAPI_Config.class, "/resources/FilterBIAPI/*");
            add(context, ENOStrRefinementInternalAPI_Config.class, "/resources/FilterInternal/*");
            server.setHandler(context);
            server.start();
            base = "http://127.0.0.1:" + connector.getLocalPort() + "/resources/";
        }
        return base;
    }

    private static void add(ServletContextHandler context, Class<?> application, String mapping) {
        ServletHolder holder = new ServletHolder(new ServletContainer());
        // Tells the Jersey servlet which Application subclass to load.
        holder.setInitParameter("jakarta.ws.rs.Application", application.getName());
        context.addServlet(holder, mapping);
    }

    public static Answer get(String path) throws Exception { return send(path, null, "u1"); }

    public static Answer post(String path, String json) throws Exception { return send(path, json, "u1"); }

    /**
     * A null user sends no Authorization header, and a null json makes a GET; otherwise the body
     * is POSTed as application/json.
     */
    public static Answer send(String path, String json, String user) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base() + path));
        if (user != null)
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
        if (json != null) request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
        // A new HttpClient is built for every call; any status is returned in the Answer rather
        // than thrown.
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Answer(response.statusCode(), response.body());
    }

    /** Creates a filter on a root through createFilter and answers its id. */
    public static String createFilter(String name, String root, String uiComponents) throws Exception {
        // The title First and description d are fixed; other tests read them back as the expected
        // stored values.
        Answer a = post("FilterBIAPI/Filter/createFilter", "{\"filterName\":\"" + name + "\",\"filterTitle\":\"First\",\"filterDescription\":\"d\","
                + "\"rootPhysicalId\":\"" + root + "\",\"filterUIComponents\":" + uiComponents + "}");
        // Any status other than 200 stops the calling test, with the response body as the message.
        if (a.status() != 200) throw new IllegalStateException(a.body());
        return a.json().getString("filterId");
    }
}
