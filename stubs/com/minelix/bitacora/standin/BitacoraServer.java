// Local stand-in for the app's server (RequestSender.SERVER_URL) and its S3 bucket (S3Helper): one HTTP server
// on 127.0.0.1 that keeps everything in memory. The API is served under /api/, the bucket path-style under /s3/
// (S3Bucket).
// Start alone: java -cp <app classes>:<android-all jar> com.minelix.bitacora.standin.BitacoraServer [port]
// and give the app the two properties it prints (bitacora.server_url, bitacora.s3_endpoint).
package com.minelix.bitacora.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BitacoraServer {

    static final String API = "/api/";
    static final String S3 = "/s3";
    static final int PAGE_SIZE = 20;
    /** Price of one member seat of a Pro organization per month, in cents of MXN. */
    static final long SEAT_PRICE = 7500;

    // The pro actions (ProUtils protocol) as routed; {id} is the organization's id, or the user's for the last one.
    static final String GO_PRO = "organizations/{id}/go_pro";
    static final String CREATE_ORGANIZATION = "organizations/create";
    static final String INVITE_MEMBER = "organizations/{id}/invite_member";
    static final String FIX_PAYMENT_DETAILS = "users/{id}/fix_payment_details";

    private static final Map<String, String> TYPES = Map.of("worklogs", "worklog", "personnellogs", "personnellog",
            "inventorylogs", "inventorylog", "progresslogs", "progresslog");
    /** Fields the app sends flat and reads back under "extension". */
    private static final Map<String, List<String>> EXTENSION = Map.of(
            "worklog", Arrays.asList("sublocation", "worklog_type", "quantity", "title", "cost_price", "sale_price",
                    "provider", "payment_status", "price_is_unit"),
            "personnellog", Arrays.asList("sublocation", "name", "entrance", "exit", "minutes", "salary",
                    "payment_status"),
            "inventorylog", Arrays.asList("sublocation", "inventorylog_type", "quantity", "item_name", "provider",
                    "cost_price", "sale_price", "payment_status", "reason", "price_is_unit", "dest_sublocation",
                    "source_sublocation"),
            "progresslog", Arrays.asList("sublocation", "progress"));
    private static final Map<String, List<String>> REQUIRED = Map.of(
            "worklog", Arrays.asList("worklog_type", "title"),
            "personnellog", Arrays.asList("name"),
            "inventorylog", Arrays.asList("inventorylog_type", "quantity", "item_name"),
            "progresslog", Arrays.asList("project_entry_id", "progress"));
    /** Fields the server reads itself; any other field (the open state among them) is kept and sent back as it came. */
    private static final List<String> OWN = Arrays.asList("id", "delete", "created_at", "organization_id", "project_id",
            "project_name", "dest_project_id", "dest_project_name", "source_project_id", "source_project_name",
            "project_entry_id", "attachments", "tags");

    /**
     * No charge is ever made against a card: a confirmed pro action's payment outcome rests on
     * this flag alone, and a stripe_token the app sends is only stored on the user so later plans
     * can report card_on_file.
     */
    private static volatile boolean billingPaid;

    /** The stand-in is the billing service too: confirmed pro actions succeed only while this is true. */
    public static void setBillingPaid(boolean paid) {
        billingPaid = paid;
    }

    private static class Fail extends RuntimeException {
        final int status;
        final Object error;

        Fail(int status, Object error) {
            super(String.valueOf(error));
            this.status = status;
            this.error = error;
        }
    }

    private static class User {
        long id;
        int emailConfirmed, subscriptionStatus;
        String name, email, password, locale, confirmToken, card;
    }

    private static class Org {
        long id, ownerId;
        int proStatus;
        String name;
        JSONObject s3Token;
        final Set<Long> members = new LinkedHashSet<>();
        final Set<String> invited = new LinkedHashSet<>();
        final Set<Long> petitioners = new LinkedHashSet<>();
    }

    private static class Access {
        long userId, resourceId;
        String resourceType;
        int permission;
    }

    private static class Project {
        long id, orgId, lastEntryUpdatedAt;
        String name;
    }

    private static class Entry {
        long id, orgId, authorId, lastEditAuthorId, projectId, sourceProjectId, parentId, createdAt, updatedAt;
        String type, hash;
        boolean deleted;
        JSONObject top, extension;
        JSONArray attachments, tags;
    }

    private final Map<Long, User> users = new LinkedHashMap<>();
    /** token -> {session id, user id} */
    private final Map<String, long[]> sessions = new HashMap<>();
    private final Map<Long, Org> orgs = new LinkedHashMap<>();
    private final List<Access> accesses = new ArrayList<>();
    private final Map<Long, Project> projects = new LinkedHashMap<>();
    private final Map<String, Long> tags = new HashMap<>();
    private final Map<Long, Entry> entries = new LinkedHashMap<>();
    /** project id -> entry id -> when the entry left the project */
    private final Map<Long, Map<Long, Long>> archived = new HashMap<>();
    /** Topic messages the server would push through FCM: {"/topics/<organization id>", data.message}. */
    private final List<String[]> pushes = new ArrayList<>();
    private long lastId, clock, sessionId;

    private final S3Bucket s3 = new S3Bucket();
    private HttpServer http;
    private ExecutorService executor;

    public static void main(String[] args) throws IOException {
        BitacoraServer server = new BitacoraServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
        System.out.println("bitacora.server_url=" + server.getServerUrl());
        System.out.println("bitacora.s3_endpoint=" + server.getS3Endpoint());
    }

    /** Listens on 127.0.0.1; port 0 takes any free port. Returns the bound port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "bitacora-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext(API, this::api);
        http.createContext(S3 + "/", s3::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The value for bitacora.server_url. */
    public String getServerUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + API;
    }

    /** The value for bitacora.s3_endpoint. */
    public String getS3Endpoint() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + S3;
    }

    /** Hands over the topic messages pushed since the last call, each as {from, data.message}. */
    public synchronized List<String[]> takePushes() {
        List<String[]> taken = new ArrayList<>(pushes);
        pushes.clear();
        return taken;
    }

    static void log(String message) {
        System.out.println("[bitacora stand-in] " + message);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().substring(API.length());
        byte[] in = ex.getRequestBody().readAllBytes();
        int status = 200;
        Object reply;
        try {
            JSONObject body = in.length > 0 ? new JSONObject(new String(in, StandardCharsets.UTF_8)) : new JSONObject();
            synchronized (this) {
                reply = route(ex, path, query(ex.getRequestURI().getRawQuery()), body);
            }
        } catch (Fail f) {
            status = f.status;
            reply = error(f.error);
        } catch (JSONException e) {
            status = 400;
            reply = error("Malformed request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = error(e.toString());
        }
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        String type = reply instanceof String ? "text/html" : "application/json";
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static JSONObject error(Object error) {
        try {
            return new JSONObject().put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Paths are matched with their numeric segments replaced by {id}, e.g. "GET users/{id}/sync". */
    private Object route(HttpExchange ex, String path, Map<String, String> query, JSONObject body)
            throws JSONException {
        List<Long> ids = new ArrayList<>();
        StringBuilder pattern = new StringBuilder();
        for (String segment : path.split("/")) {
            boolean isId = segment.matches("\\d+");
            if (isId) {
                ids.add(Long.parseLong(segment));
            }
            pattern.append(pattern.length() == 0 ? "" : "/").append(isId ? "{id}" : segment);
        }
        String route = ex.getRequestMethod() + " " + pattern;
        long id = ids.isEmpty() ? 0 : ids.get(0);
        switch (route) {
            case "POST sessions/login":
                return login(ex, body);
            case "POST users/create":
                return signup(ex, body);
            case "GET users/confirm_email":
                return confirmEmail(query.get("token"));
        }
        User user = sessionUser(ex);
        switch (route) {
            case "GET users/{id}":
                return userJSON(find(users, id, "User"));
            case "GET users/resend_confirm_email":
                if (user.emailConfirmed == 1) {
                    throw new Fail(422, user.email + " is already confirmed");
                }
                sendConfirmation(user);
                return new JSONObject().put("message", "Confirmation email sent to " + user.email);
            case "POST users/change_email":
                return changeEmail(user, body);
            case "GET users/{id}/sync":
                return userSync(self(user, id));
            case "POST users/{id}/locale":
                self(user, id).locale = body.getString("locale");
                return userJSON(user);
            case "GET access": {
                JSONArray list = new JSONArray();
                for (Access a : accesses) {
                    if (a.userId == user.id) {
                        list.put(new JSONObject().put("resource_type", a.resourceType).put("resource_id", a.resourceId)
                                .put("permission", a.permission));
                    }
                }
                return new JSONObject().put("accesses", list);
            }
            case "GET organizations/{id}/users": {
                JSONArray list = new JSONArray();
                for (long member : memberOrg(user, id).members) {
                    list.put(userJSON(users.get(member)));
                }
                return new JSONObject().put("users", list);
            }
            case "GET organizations/{id}/petition_go_pro":
                return petition(user, memberOrg(user, id));
            case "GET projects/{id}/sync_entries":
                return syncEntries(user, id, query);
            case "GET entries/{id}/share": {
                Entry entry = find(entries, id, "Entry");
                if (entry.authorId != user.id) {
                    memberOrg(user, entry.orgId);
                }
                if (entry.hash == null) {
                    entry.hash = random().substring(0, 12);
                }
                return new JSONObject().put("hash_id", entry.hash);
            }
            case "POST " + GO_PRO:
            case "POST " + CREATE_ORGANIZATION:
            case "POST " + INVITE_MEMBER:
            case "POST " + FIX_PAYMENT_DETAILS:
                return proAction(user, pattern.toString(), id, body);
        }
        if (ex.getRequestMethod().equals("POST") && TYPES.containsKey(path)) {
            return postEntry(user, TYPES.get(path), body);
        }
        throw new Fail(404, "No such endpoint: " + ex.getRequestMethod() + " " + API + path);
    }

    // Users and sessions

    private JSONObject login(HttpExchange ex, JSONObject body) throws JSONException {
        User user = byEmail(body.optString("email"));
        if (user == null || !user.password.equals(body.optString("password"))) {
            throw new Fail(401, "Wrong email or password");
        }
        return openSession(ex, user);
    }

    /** A new user gets a personal organization (no name) that it owns, and joins those that invited its email. */
    private JSONObject signup(HttpExchange ex, JSONObject body) throws JSONException {
        String email = body.optString("email").trim();
        if (body.optString("name").trim().isEmpty() || !email.contains("@") || body.optString("password").isEmpty()) {
            throw new Fail(422, "Name, email and password are required");
        }
        if (byEmail(email) != null) {
            throw new Fail(422, email + " already has an account");
        }
        User user = new User();
        user.id = ++lastId;
        user.name = body.getString("name").trim();
        user.email = email;
        user.password = body.getString("password");
        user.locale = body.optString("default_locale", null);
        users.put(user.id, user);
        newOrg("", user);
        for (Org org : orgs.values()) {
            if (org.invited.remove(email.toLowerCase(Locale.ROOT))) {
                join(org, user);
            }
        }
        sendConfirmation(user);
        return openSession(ex, user);
    }

    private JSONObject openSession(HttpExchange ex, User user) throws JSONException {
        String token = random();
        long id = ++lastId;
        sessions.put(token, new long[]{id, user.id});
        ex.getResponseHeaders().set("Authorization", "Token token=" + token);
        return userSync(user).put("session_id", id);
    }

    private User sessionUser(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        long[] session = header != null && header.startsWith("Token token=")
                ? sessions.get(header.substring("Token token=".length())) : null;
        if (session == null) {
            throw new Fail(498, "Invalid token");
        }
        sessionId = session[0];
        return users.get(session[1]);
    }

    private User self(User user, long id) {
        if (user.id != id) {
            throw new Fail(403, "Only user " + id + " may do this");
        }
        return user;
    }

    /**
     * No email is sent; the confirmation link with its token is only printed through log, so
     * confirming an address means opening that printed link by hand.
     */
    private void sendConfirmation(User user) {
        user.confirmToken = random();
        log("confirmation email to " + user.email + ": " + getServerUrl() + "users/confirm_email?token="
                + user.confirmToken);
    }

    private String confirmEmail(String token) {
        for (User user : users.values()) {
            if (token != null && token.equals(user.confirmToken)) {
                user.emailConfirmed = 1;
                user.confirmToken = null;
                return "<html><body>" + user.email + " is confirmed.</body></html>";
            }
        }
        throw new Fail(404, "This confirmation link is not valid");
    }

    private JSONObject changeEmail(User user, JSONObject body) throws JSONException {
        String email = body.optString("email").trim();
        if (!user.password.equals(body.optString("password"))) {
            throw new Fail(401, "Wrong password");
        }
        if (!email.contains("@") || byEmail(email) != null && byEmail(email) != user) {
            throw new Fail(422, email + " cannot be used");
        }
        user.email = email;
        user.emailConfirmed = 0;
        user.confirmToken = null;
        return userJSON(user);
    }

    private User byEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private JSONObject userJSON(User user) throws JSONException {
        JSONObject json = new JSONObject().put("id", user.id).put("name", user.name).put("email", user.email)
                .put("email_confirmed", user.emailConfirmed).put("subscription_status", user.subscriptionStatus);
        return user.locale == null || user.locale.isEmpty() ? json : json.put("default_locale", user.locale);
    }

    private JSONObject userSync(User user) throws JSONException {
        JSONArray list = new JSONArray();
        for (Org org : orgs.values()) {
            if (org.members.contains(user.id)) {
                list.put(orgJSON(org, user));
            }
        }
        return new JSONObject().put("user", userJSON(user)).put("organizations", list);
    }

    // Organizations, access and the pro actions

    /** The owner holds every permission bit (15) on its organization, a member view, all entries and write (7). */
    private Org newOrg(String name, User owner) throws JSONException {
        Org org = new Org();
        org.id = ++lastId;
        org.name = name;
        org.ownerId = owner.id;
        // These credentials are random strings made here rather than issued by a credential
        // service, and they stay the same for the organization's whole life, with no expiry or
        // rotation.
        org.s3Token = new JSONObject().put("access_key_id", "ASIA" + random().substring(0, 16).toUpperCase(Locale.ROOT))
                .put("secret_access_key", random() + random().substring(0, 8))
                .put("session_token", random() + random());
        orgs.put(org.id, org);
        org.members.add(owner.id);
        grant(owner, "Organization", org.id, 15);
        return org;
    }

    private void join(Org org, User user) {
        org.members.add(user.id);
        grant(user, "Organization", org.id, 7);
    }

    private void grant(User user, String resourceType, long resourceId, int permission) {
        Access access = new Access();
        access.userId = user.id;
        access.resourceType = resourceType;
        access.resourceId = resourceId;
        access.permission = permission;
        accesses.add(access);
    }

    /** As access.AccessTable reads its rows: the first row for the resource decides; every asked bit must be set. */
    private boolean hasPermission(User user, String resourceType, long resourceId, int permission) {
        for (Access a : accesses) {
            if (a.userId == user.id && a.resourceType.equals(resourceType) && a.resourceId == resourceId) {
                return (a.permission & permission) == permission;
            }
        }
        return false;
    }

    /** As AccessTable.hasProjectPermission: the organization's grant, or bit 1 on it and the project's own grant. */
    private void checkWrite(User user, long orgId, long projectId) {
        if (!hasPermission(user, "Organization", orgId, 4)
                && !(hasPermission(user, "Organization", orgId, 1) && hasPermission(user, "Project", projectId, 4))) {
            throw new Fail(403, "No permission to write entries here");
        }
    }

    private Org memberOrg(User user, long id) {
        Org org = find(orgs, id, "Organization");
        if (!org.members.contains(user.id)) {
            throw new Fail(403, "Not a member of organization " + id);
        }
        return org;
    }

    private JSONObject orgJSON(Org org, User user) throws JSONException {
        JSONArray list = new JSONArray();
        for (Project project : projects.values()) {
            if (project.orgId == org.id) {
                list.put(new JSONObject().put("id", project.id).put("name", project.name)
                        .put("last_entry_updated_at", project.lastEntryUpdatedAt));
            }
        }
        return new JSONObject().put("id", org.id).put("name", org.name).put("owner_id", org.ownerId)
                .put("owner_name", users.get(org.ownerId).name).put("pro_status", org.proStatus)
                .put("is_active_for_user", org.ownerId == user.id || org.proStatus != 2)
                .put("s3_token", org.s3Token).put("projects", list);
    }

    private JSONObject petition(User user, Org org) throws JSONException {
        if (org.ownerId == user.id) {
            throw new Fail(422, "You own this organization");
        }
        org.petitioners.add(user.id);
        // The owner is not emailed; the request is only printed through log, and nothing else
        // reads the collected petitioners.
        log("email to " + users.get(org.ownerId).email + ": " + user.name + " asks to make " + label(org) + " Pro ("
                + org.petitioners.size() + " members asked)");
        return new JSONObject().put("message", "The owner was asked");
    }

    /**
     * Checks the request, then: unconfirmed -> 402 with the plan in "error" (as ConfirmSubscriptionDialogHelper
     * reads it); confirmed -> answered as unpaid unless billing is paid; paid -> done. The reply is the organization,
     * or the user for fix_payment_details.
     */
    private JSONObject proAction(User user, String action, long id, JSONObject body) throws JSONException {
        Org org = action.equals(GO_PRO) || action.equals(INVITE_MEMBER) ? memberOrg(user, id) : null;
        if (org != null && org.ownerId != user.id) {
            throw new Fail(403, "Only the owner of the organization can do this");
        }
        String email = body.optString("email").trim().toLowerCase(Locale.ROOT);
        String name = body.optString("name").trim();
        User invitee = email.contains("@") ? byEmail(email) : null;
        int seats = 0;
        String message;
        switch (action) {
            case GO_PRO:
                if (org.proStatus == 1) {
                    throw new Fail(422, "The organization is Pro already");
                }
                seats = org.members.size();
                message = "Pro for " + label(org) + ", " + seats + " member(s)";
                break;
            case CREATE_ORGANIZATION:
                if (name.isEmpty()) {
                    throw new Fail(422, "The organization needs a name");
                }
                seats = 1;
                message = "The new Pro organization " + name;
                break;
            case INVITE_MEMBER:
                if (!email.contains("@") || org.invited.contains(email)
                        || invitee != null && org.members.contains(invitee.id)) {
                    throw new Fail(422, email + " cannot be invited");
                }
                seats = 1;
                message = "One more member in " + label(org) + ": " + email;
                break;
            default:
                self(user, id);
                for (Org owned : orgs.values()) {
                    seats += owned.ownerId == user.id && owned.proStatus != 0 ? owned.members.size() : 0;
                }
                if (seats == 0) {
                    throw new Fail(422, "There is no Pro subscription to pay for");
                }
                message = "The overdue subscription, " + seats + " member(s)";
        }
        JSONObject plan = new JSONObject().put("action", action.substring(action.lastIndexOf('/') + 1))
                .put("plan", "Pro").put("seats", seats).put("price", seats * SEAT_PRICE).put("currency", "MXN")
                .put("interval", "month").put("message", message).put("card_on_file", user.card != null);
        if (!body.optBoolean("subscription_plan_confirmed")) {
            throw new Fail(402, plan);
        }
        if (body.has("stripe_token")) {
            user.card = body.getString("stripe_token");
        }
        // The billing check happens only after the plan is confirmed and any card token is stored,
        // so an unpaid confirmed request still leaves user.card set while changing nothing else.
        if (!billingPaid) {
            throw new Fail(422, "The payment for " + message + " was not received; the subscription is unpaid");
        }
        user.subscriptionStatus = 1;
        switch (action) {
            case GO_PRO:
                org.proStatus = 1;
                break;
            case CREATE_ORGANIZATION:
                org = newOrg(name, user);
                org.proStatus = 1;
                break;
            case INVITE_MEMBER:
                if (invitee != null) {
                    join(org, invitee);
                } else {
                    org.invited.add(email);
                    // No invitation email goes out; only the log line records it, and the address
                    // waits in invited until someone signs up with it.
                    log("invitation email to " + email + " to join " + label(org));
                }
                break;
            default:
                for (Org owned : orgs.values()) {
                    owned.proStatus = owned.ownerId == user.id && owned.proStatus == 2 ? 1 : owned.proStatus;
                }
                return userJSON(user);
        }
        // Nothing is delivered to devices here; the message only waits in pushes until takePushes
        // drains it, and it builds up if no caller does.
        pushes.add(new String[]{"/topics/" + org.id,
                new JSONObject().put("session_id", sessionId).put("perform_sync", true).toString()});
        return orgJSON(org, user);
    }

    private String label(Org org) {
        return org.name.isEmpty() ? users.get(org.ownerId).name + "'s personal organization" : org.name;
    }

    // Entries

    private JSONObject postEntry(User user, String type, JSONObject body) throws JSONException {
        Entry entry;
        Set<Long> before = Collections.emptySet();
        if (body.has("id")) {
            entry = find(entries, body.getLong("id"), "Entry");
            if (!entry.type.equals(type) || entry.deleted && !body.optBoolean("delete")) {
                throw new Fail(404, "Entry " + entry.id + " is deleted or not a " + type);
            }
            before = projectsOf(entry);
            for (long projectId : before) {
                checkWrite(user, entry.orgId, projectId);
            }
            if (body.optBoolean("delete")) {
                delete(entry);
                return new JSONObject().put("id", entry.id).put("deleted", true);
            }
        } else {
            entry = new Entry();
            entry.id = ++lastId;
            entry.type = type;
            entry.authorId = user.id;
            entry.createdAt = body.optLong("created_at");
        }
        for (String key : REQUIRED.get(type)) {
            if (body.isNull(key)) {
                throw new Fail(422, key + " is required");
            }
        }
        Project project = null, source = null;
        if (type.equals("progresslog")) {
            Entry parent = find(entries, body.getLong("project_entry_id"), "Entry");
            if (parent.deleted) {
                throw new Fail(422, "Entry " + parent.id + " is deleted");
            }
            entry.parentId = parent.id;
            entry.orgId = parent.orgId;
            for (long projectId : projectsOf(parent)) {
                checkWrite(user, parent.orgId, projectId);
            }
        } else if (type.equals("inventorylog")) {
            project = project(user, body, "dest_project_id", "dest_project_name");
            source = project(user, body, "source_project_id", "source_project_name");
        } else {
            project = project(user, body, "project_id", "project_name");
        }
        entry.projectId = project != null ? project.id : 0;
        entry.sourceProjectId = source != null ? source.id : 0;
        if (project != null || source != null) {
            entry.orgId = (project != null ? project : source).orgId;
        } else if (entry.parentId == 0 && body.optLong("organization_id") > 0) {
            entry.orgId = memberOrg(user, body.getLong("organization_id")).id;
        }
        entry.top = new JSONObject();
        entry.extension = new JSONObject();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!OWN.contains(key) && !body.isNull(key)) {
                (EXTENSION.get(type).contains(key) ? entry.extension : entry.top).put(key, body.get(key));
            }
        }
        entry.attachments = new JSONArray();
        JSONArray attachments = body.optJSONArray("attachments");
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            JSONObject a = attachments.getJSONObject(i);
            JSONObject stored = new JSONObject().put("s3_key", a.getString("s3_key")).put("name", a.getString("name"))
                    .put("upload_done", a.optBoolean("upload_done") ? 1 : 0);
            for (String key : new String[]{"comments", "doodle"}) {
                if (!a.isNull(key) && !a.getString(key).isEmpty()) {
                    stored.put(key, a.getString(key));
                }
            }
            entry.attachments.put(stored);
        }
        entry.tags = new JSONArray();
        JSONArray names = body.optJSONArray("tags");
        for (int i = 0; names != null && i < names.length(); i++) {
            String tagKey = entry.orgId + "/" + names.getString(i);
            if (!tags.containsKey(tagKey)) {
                tags.put(tagKey, ++lastId);
            }
            entry.tags.put(new JSONObject().put("id", tags.get(tagKey)).put("name", names.getString(i)));
        }
        entry.lastEditAuthorId = user.id;
        entry.updatedAt = now();
        entry.createdAt = entry.createdAt > 0 ? entry.createdAt : entry.updatedAt;
        entries.put(entry.id, entry);
        moved(entry, before);
        JSONObject json = entryJSON(entry);
        push(entry, json);
        return json;
    }

    /** The remote project named by id, or by name within organization_id, where a new name makes a new project. */
    private Project project(User user, JSONObject body, String idKey, String nameKey) {
        if (body.optLong(idKey) > 0) {
            Project project = find(projects, body.optLong(idKey), "Project");
            checkWrite(user, project.orgId, project.id);
            return project;
        }
        String name = body.optString(nameKey).trim();
        if (name.isEmpty()) {
            return null;
        }
        Org org = memberOrg(user, body.optLong("organization_id"));
        for (Project project : projects.values()) {
            if (project.orgId == org.id && project.name.equals(name)) {
                checkWrite(user, org.id, project.id);
                return project;
            }
        }
        checkWrite(user, org.id, 0);
        Project project = new Project();
        project.id = ++lastId;
        project.orgId = org.id;
        project.name = name;
        projects.put(project.id, project);
        return project;
    }

    /** An entry deleted with its progress logs leaves all its projects. */
    private void delete(Entry entry) throws JSONException {
        List<Entry> gone = new ArrayList<>();
        for (Entry e : entries.values()) {
            if (!e.deleted && (e == entry || e.parentId == entry.id)) {
                gone.add(e);
            }
        }
        List<Set<Long>> before = new ArrayList<>();
        for (Entry e : gone) {
            before.add(projectsOf(e));
        }
        for (int i = 0; i < gone.size(); i++) {
            gone.get(i).deleted = true;
            gone.get(i).updatedAt = now();
            moved(gone.get(i), before.get(i));
            push(gone.get(i), new JSONObject().put("id", gone.get(i).id).put("deleted", true));
        }
    }

    /** A progress log belongs to the projects of its entry; an inventory log to its destination and source. */
    private Set<Long> projectsOf(Entry entry) {
        Set<Long> ids = new LinkedHashSet<>();
        if (entry.deleted) {
            return ids;
        }
        if (entry.parentId > 0) {
            return projectsOf(entries.get(entry.parentId));
        }
        for (long id : new long[]{entry.projectId, entry.sourceProjectId}) {
            if (id > 0) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Projects the entry left list it as archived; the projects it is in now take its update time. */
    private void moved(Entry entry, Set<Long> before) {
        Set<Long> now = projectsOf(entry);
        for (long id : before) {
            if (!now.contains(id)) {
                archived.computeIfAbsent(id, k -> new HashMap<>()).put(entry.id, entry.updatedAt);
                projects.get(id).lastEntryUpdatedAt = entry.updatedAt;
            }
        }
        for (long id : now) {
            archived.getOrDefault(id, new HashMap<>()).remove(entry.id);
            projects.get(id).lastEntryUpdatedAt = entry.updatedAt;
        }
    }

    private void push(Entry entry, JSONObject json) throws JSONException {
        if (entry.orgId > 0) {
            // Entry pushes follow the same path as pro-action pushes: they are queued, not sent,
            // and only for an entry with an organization, so an entry left with no organization
            // produces no message.
            pushes.add(new String[]{"/topics/" + entry.orgId,
                    new JSONObject().put("session_id", sessionId).put("entry", json).toString()});
        }
    }

    /** Dates as DateUtils.timeFromWSResponse reads them; type fields under "extension"; upload_done as 1/0. */
    private JSONObject entryJSON(Entry entry) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject json = new JSONObject(entry.top.toString()).put("id", entry.id).put("extension_type", entry.type)
                .put("author_id", entry.authorId).put("last_edit_author_id", entry.lastEditAuthorId)
                .put("created_at", format.format(new Date(entry.createdAt)))
                .put("updated_at", format.format(new Date(entry.updatedAt)))
                .put("attachments", entry.attachments).put("tags", entry.tags);
        JSONObject extension = new JSONObject(entry.extension.toString());
        long projectId = entry.parentId > 0 ? entries.get(entry.parentId).projectId : entry.projectId;
        if (projectId > 0) {
            extension.put("project_id", projectId);
        }
        if (entry.type.equals("inventorylog")) {
            if (entry.projectId > 0) {
                extension.put("dest_project_id", entry.projectId);
            }
            if (entry.sourceProjectId > 0) {
                extension.put("source_project_id", entry.sourceProjectId);
            }
        }
        if (entry.parentId > 0) {
            extension.put("project_entry_id", entry.parentId).put("progress_delta", progressDelta(entry));
        }
        return json.put("extension", extension);
    }

    /** As ProgresslogTable orders the logs of one entry by progress: the change from the log before. */
    private int progressDelta(Entry log) {
        int progress = log.extension.optInt("progress"), previous = -1;
        for (Entry other : entries.values()) {
            int p = other.extension.optInt("progress");
            if (other != log && !other.deleted && other.parentId == log.parentId
                    && (p < progress || p == progress && other.id < log.id) && p > previous) {
                previous = p;
            }
        }
        return previous < 0 ? progress : progress - previous;
    }

    /**
     * The project's entries and archived entry ids ordered by (update time, id), from start_updated_at (seconds) on,
     * or after the (time, id) that next_page_token names, PAGE_SIZE at a time.
     */
    private JSONObject syncEntries(User user, long id, Map<String, String> query) throws JSONException {
        Project project = find(projects, id, "Project");
        memberOrg(user, project.orgId);
        List<long[]> events = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (projectsOf(entry).contains(id)) {
                events.add(new long[]{entry.updatedAt, entry.id, 0});
            }
        }
        for (Map.Entry<Long, Long> gone : archived.getOrDefault(id, new HashMap<>()).entrySet()) {
            events.add(new long[]{gone.getValue(), gone.getKey(), 1});
        }
        events.sort((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
        String token = query.get("next_page_token");
        String start = query.getOrDefault("start_updated_at", "0");
        long[] after;
        try {
            after = token != null ? Arrays.stream(token.split("-")).mapToLong(Long::parseLong).toArray()
                    : new long[]{new BigDecimal(start).movePointRight(3).longValue(), -1};
        } catch (RuntimeException e) {
            throw new Fail(422, "Bad start_updated_at or next_page_token");
        }
        JSONArray list = new JSONArray(), gone = new JSONArray();
        JSONObject reply = new JSONObject();
        int count = 0;
        for (long[] event : events) {
            if (event[0] < after[0] || event[0] == after[0] && event[1] <= after[1]) {
                continue;
            }
            if (count++ == PAGE_SIZE) {
                reply.put("next_page_token", after[0] + "-" + after[1]);
                break;
            }
            if (event[2] == 1) {
                gone.put(event[1]);
            } else {
                list.put(entryJSON(entries.get(event[1])));
            }
            after = event;
        }
        long time = now();
        return reply.put("entries", list).put("archived_entries", gone)
                .put("sync_time", String.format(Locale.US, "%d.%03d", time / 1000, time % 1000));
    }

    // Helpers

    /** Milliseconds, strictly increasing, so updates and sync times never tie. */
    private long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private static <T> T find(Map<Long, T> map, long id, String what) {
        T found = map.get(id);
        if (found == null) {
            throw new Fail(404, what + " " + id + " not found");
        }
        return found;
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
