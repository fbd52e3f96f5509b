/*
 * Stand-in for the vendor's web services: the host services.signpad.example, Sign and Save's web
 * service (sign-in, accounts, organisations, products) and its licence server.
 */
package server;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Endpoints of services.signpad.example. The accounts (each with its organisations) and the products
 * are the "signpad" section of data.json, changed in place while the server runs; sessions live in
 * memory. Calls that need a session name it in the header x-garrafen-session-id. Refusals carry a
 * ServiceError body.
 * <p>
 * The licence server's endpoints (a TouchSign trial, the licence file) always refuse.
 */
class SignpadHandler extends Routes {

    /** session id -> e-mail of its account */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();


    SignpadHandler () {
        on("/auth", this::auth);
        on("/users//verified/", this::verified);
        on("/users/resendverification/", this::resendVerification);
        on("/users/", this::createUser);
        on("/passwordreset/request/", this::passwordReset);
        on("/devices/products", ex -> Http.products(ex, "signpad"));
        on("/organizations/", this::createOrganization);
        on("/licenses/tstrial/", ex -> refuse(ex, "POST", "The licence server grants no TouchSign trial"));
        on("/licenses/licensefile", ex -> refuse(ex, "GET", "The licence server issues no licence file"));
    }


    /** Basic sign-in: a new session for the account, with its organisations. */
    private void auth ( HttpExchange ex ) throws IOException {
        if (Http.method(ex, "GET"))
            synchronized (Data.class) {
                Http.session(ex, Data.section("signpad").getAsJsonObject().getAsJsonArray("users"),
                        (id, user) -> sessions.put(id, user.get("email").getAsString()));
            }
    }


    /** A new account, not verified yet, from the User in the body. */
    private void createUser ( HttpExchange ex ) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/users/")) {
            Http.error(ex, 404, "Not found: " + ex.getRequestURI().getPath());
            return;
        }
        JsonObject body = Http.method(ex, "POST") ? Http.jsonObject(ex) : null;
        if (body == null)
            return;
        String email = Http.text(body, "email").trim();
        if (email.isEmpty() || !body.has("password") || !body.get("password").isJsonArray()) {
            Http.error(ex, 400, "An account needs an e-mail address and a password");
            return;
        }
        StringBuilder password = new StringBuilder();
        for ( JsonElement c : body.getAsJsonArray("password") )
            password.append(c.getAsString());
        synchronized (Data.class) {
            if (user(email) != null) {
                Http.error(ex, 409, "An account with the e-mail address " + email + " already exists");
                return;
            }
            JsonArray users = Data.section("signpad").getAsJsonObject().getAsJsonArray("users");
            JsonObject user = new JsonObject();
            user.addProperty("id", Http.nextId(users));
            user.addProperty("email", email);
            for ( String field : new String[] { "firstName", "lastName", "title", "description", "enabled" } )
                user.add(field, body.get(field));
            user.addProperty("verified", false);
            user.addProperty("password", password.toString());
            user.add("organizations", new JsonArray());
            users.add(user);
            System.out.println("Account " + email + " created; verification mail to " + email);
            Http.json(ex, 200, Map.of("id", user.get("id")));
        }
    }


    /** 1 if the account is verified, else 0. */
    private void verified ( HttpExchange ex ) throws IOException {
        if (!Http.method(ex, "GET"))
            return;
        synchronized (Data.class) {
            JsonObject user = known(ex, "/users//verified/");
            if (user != null)
                Http.json(ex, 200, user.get("verified").getAsBoolean() ? 1 : 0);
        }
    }


    private void resendVerification ( HttpExchange ex ) throws IOException {
        if (!Http.method(ex, "POST"))
            return;
        synchronized (Data.class) {
            JsonObject user = known(ex, "/users/resendverification/");
            if (user == null)
                return;
            if (user.get("verified").getAsBoolean()) {
                Http.error(ex, 409, user.get("email").getAsString() + " is already verified");
                return;
            }
            System.out.println("Verification mail to " + user.get("email").getAsString());
            Http.json(ex, 200, Map.of("success", true));
        }
    }


    private void passwordReset ( HttpExchange ex ) throws IOException {
        if (!Http.method(ex, "POST"))
            return;
        synchronized (Data.class) {
            JsonObject user = known(ex, "/passwordreset/request/");
            if (user == null)
                return;
            System.out.println("Password reset mail to " + user.get("email").getAsString());
            Http.json(ex, 200, Map.of("success", true));
        }
    }


    /** A new organisation, from the OrgItem in the body, for the session's account. */
    private void createOrganization ( HttpExchange ex ) throws IOException {
        JsonObject body = Http.method(ex, "POST") ? Http.jsonObject(ex) : null;
        if (body == null)
            return;
        synchronized (Data.class) {
            JsonObject user = session(ex);
            if (user == null)
                return;
            String name = Http.text(body, "name").trim();
            if (name.isEmpty()) {
                Http.error(ex, 400, "An organisation needs a name");
                return;
            }
            JsonArray all = new JsonArray();
            for ( JsonElement u : Data.section("signpad").getAsJsonObject().getAsJsonArray("users") )
                all.addAll(u.getAsJsonObject().getAsJsonArray("organizations"));
            JsonObject org = new JsonObject();
            org.addProperty("id", Http.nextId(all));
            org.addProperty("name", name);
            user.getAsJsonArray("organizations").add(org);
            Http.json(ex, 200, org);
        }
    }


    /** The licence server: a known session is told no, like any other. */
    private void refuse ( HttpExchange ex, String method, String message ) throws IOException {
        if (!Http.method(ex, method))
            return;
        synchronized (Data.class) {
            if (session(ex) != null)
                Http.error(ex, 403, message);
        }
    }


    /** @return the account of the session header, or null after answering 401 */
    private JsonObject session ( HttpExchange ex ) throws IOException {
        String id = ex.getRequestHeaders().getFirst("x-garrafen-session-id");
        JsonObject user = id == null || !sessions.containsKey(id) ? null : user(sessions.get(id));
        if (user == null)
            Http.error(ex, 401, "Unknown session: sign in first");
        return user;
    }


    /** @return the account whose e-mail address follows prefix in the path, or null after answering 404 */
    private static JsonObject known ( HttpExchange ex, String prefix ) throws IOException {
        String email = ex.getRequestURI().getPath().substring(prefix.length());
        JsonObject user = user(email);
        if (user == null)
            Http.error(ex, 404, "No account with the e-mail address " + email);
        return user;
    }


    private static JsonObject user ( String email ) {
        for ( JsonElement u : Data.section("signpad").getAsJsonObject().getAsJsonArray("users") )
            if (u.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email))
                return u.getAsJsonObject();
        return null;
    }

}
