/*
 * Stand-in for the vendor's web services: the path routing shared by the handlers of the three
 * hosts.
 */
package server;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * A host's endpoints: each handler adds its paths with {@link #on}. A path ending in "/" also takes
 * every path below it. Anything else gets 404 with a ServiceError body.
 */
abstract class Routes implements HttpHandler {

    private final Map<String, HttpHandler> routes = new LinkedHashMap<>();


    protected void on ( String path, HttpHandler handler ) {
        routes.put(path, handler);
    }


    @Override public void handle ( HttpExchange ex ) throws IOException {
        String path = ex.getRequestURI().getPath();
        for ( Map.Entry<String, HttpHandler> r : routes.entrySet() ) {
            String p = r.getKey();
            if (path.equals(p) || (p.endsWith("/") && path.startsWith(p))) {
                r.getValue().handle(ex);
                return;
            }
        }
        Http.error(ex, 404, "Not found: " + path);
    }

}
