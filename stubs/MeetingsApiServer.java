/*
 * A small in-memory replacement of the meetings API server, which can't be had here: the routes that
 * CalnevelClient calls, on 127.0.0.1, behind the Basic credentials given at start, each reply computed
 * from what was sent and what it holds. Run: java stubs/MeetingsApiServer.java PORT USERNAME PASSWORD
 */
package io.calnevel.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Pattern;
import java.util.stream.*;

public final class MeetingsApiServer {
    // Raised inside a route to answer with that status and no body.
    static final class Status extends RuntimeException { final int code; Status(int code) { this.code = code; } }
    // Reads a JSON object into its top-level members, name to raw JSON value as sent; anything malformed raises 400.
    static final class Json {
        private static final Pattern LITERAL = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?|true|false|null");
        private final String s; private int i;
        private Json(String s) { this.s = s; }
        static Map<String,String> object(String s) { var j = new Json(s); var m = j.members(); if (j.peek() != 0) throw new Status(400); return m; }
        private char peek() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; return i < s.length() ? s.charAt(i) : 0; }
        private boolean next(char c) { if (peek() != c) return false; i++; return true; }
        private void expect(char c) { if (!next(c)) throw new Status(400); }
        private Map<String,String> members() { expect('{'); var m = new LinkedHashMap<String,String>(); if (!next('}')) { do { var k = string(); expect(':'); m.put(k.substring(1, k.length() - 1), value()); } while (next(',')); expect('}'); } return m; }
        private String string() { int start = i; expect('"'); while (i < s.length() && s.charAt(i) != '"') i += s.charAt(i) == '\\' ? 2 : 1; expect('"'); return s.substring(start, i); }
        private String value() {
            int start = i; if (peek() == '{') members(); else if (peek() == '"') string(); else if (next('[')) { if (!next(']')) { do value(); while (next(',')); expect(']'); } }
            else { var m = LITERAL.matcher(s).region(i, s.length()); if (!m.lookingAt()) throw new Status(400); i = m.end(); }
            return s.substring(start, i);
        }
    }
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern ID = Pattern.compile("[a-z]+_[a-f0-9]{32}");
    // The replacement's own ingress nodes, each with how many reservations it holds.
    private final List<Map<String,String>> nodes = new ArrayList<>();
    private final String auth, project;
    // Every resource by ID in creation order, as name to raw JSON value.
    private final Map<String,Map<String,String>> store = new LinkedHashMap<>();

    private MeetingsApiServer(String username, String password) { auth = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(UTF_8)); for (int k = 1; k <= 3; k++) nodes.add(with("{}", "name", quote("ingress-" + k), "reservations", "0")); project = "{\"id\":" + quote(id("prj")) + ",\"name\":" + quote(username); }
    // Listens on 127.0.0.1 at the port, 0 for any free one, and serves one request at a time.
    public static HttpServer start(int port, String username, String password) throws IOException { var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0); server.createContext("/", new MeetingsApiServer(username, password)::handle); server.start(); return server; }
    public static void main(String[] args) throws IOException { System.out.println("http://127.0.0.1:" + start(Integer.parseInt(args[0]), args[1], args[2]).getAddress().getPort()); }

    private static String hex(int bytes) { var b = new byte[bytes]; RANDOM.nextBytes(b); return HexFormat.of().formatHex(b); }
    private static String id(String prefix) { return prefix + "_" + hex(16); }
    private static String quote(String s) { return "\"" + s + "\""; }
    private static String json(Map<String,String> fields) { return fields.entrySet().stream().map(e -> quote(e.getKey()) + ":" + e.getValue()).collect(Collectors.joining(",", "{", "}")); }
    private static String list(String name, Stream<Map<String,String>> items) { return items.map(MeetingsApiServer::json).collect(Collectors.joining(",", "{" + quote(name) + ":[", "]}")); }
    // The caller's fields from the body with the replacement's own names and raw values laid over them.
    private static Map<String,String> with(String body, String... own) { var r = Json.object(body); for (int k = 0; k < own.length; k += 2) r.put(own[k], own[k + 1]); return r; }
    private String create(String prefix, String body, String... own) { var id = id(prefix); var r = with(body, own); r.put("id", quote(id)); store.put(id, r); return json(r); }
    private Map<String,String> get(String id, String prefix) { var r = store.get(id); if (r == null || !id.startsWith(prefix + "_")) throw new Status(404); return r; }
    // Moves a resource from one status to the next, else 409; an expected revision must be the current one, which rises by 1.
    private static String move(Map<String,String> r, String expected, String from, String to) {
        if (!r.get("status").equals(quote(from)) || expected != null && !expected.equals(r.get("revision"))) throw new Status(409);
        r.put("status", quote(to)); r.computeIfPresent("revision", (k, v) -> Long.toString(Long.parseLong(v) + 1)); return json(r);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
            try {
                if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) throw new Status(401);
                var reply = route(ex.getRequestMethod(), ex.getRequestURI().getRawSchemeSpecificPart(), new String(ex.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
                ex.sendResponseHeaders(200, reply.length); ex.getResponseBody().write(reply);
            } catch (Status s) { ex.sendResponseHeaders(s.code, -1); }
        }
    }
    // The target is the path and query as sent, so "///v1/project" is no route.
    private String route(String method, String target, String body) {
        var path = target.replaceFirst("\\?.*", ""); if (!path.matches("/v1/project(/.*)?")) throw new Status(404);
        var ids = ID.matcher(path).results().map(m -> m.group()).toList(); String a = ids.isEmpty() ? null : ids.get(0);
        return switch (method + " " + ID.matcher(path.substring(11)).replaceAll("{id}")) {
            case "GET " -> project + ",\"meeting_count\":" + store.keySet().stream().filter(k -> k.startsWith("mtg_")).count() + "}";
            case "POST /meetings" -> create("mtg", body, "revision", "1", "status", quote("scheduled"));
            case "GET /meetings" -> {
                var after = URLDecoder.decode(target.replaceFirst("^[^?]*(\\?after=)?", ""), UTF_8); var all = store.keySet().stream().filter(k -> k.startsWith("mtg_"));
                yield list("meetings", (after.isEmpty() ? all : all.dropWhile(k -> !k.equals(after)).skip(1)).map(store::get));
            }
            case "GET /meetings/{id}" -> json(get(a, "mtg"));
            case "PUT /meetings/{id}" -> { var r = get(a, "mtg"); var n = with(body, "id", quote(a), "revision", Long.toString(Long.parseLong(r.get("revision")) + 1), "status", r.get("status")); store.put(a, n); yield json(n); }
            case "POST /meetings/{id}/start", "POST /meetings/{id}/cancel" -> move(get(a, "mtg"), with(body).getOrDefault("expected_revision", ""), "scheduled", path.endsWith("start") ? "started" : "cancelled");
            case "POST /meetings/{id}/end" -> move(get(a, "mtg"), null, "started", "ended");
            case "POST /meetings/{id}/join-tokens" -> { if (get(a, "mtg").get("status").matches("\"(cancelled|ended)\"")) throw new Status(409); yield json(with(body, "meeting_id", quote(a), "token", quote(hex(32)))); }
            case "GET /meetings/{id}/ingress-nodes" -> { get(a, "mtg"); yield list("ingress_nodes", nodes.stream().map(n -> with("{}", "name", n.get("name"), "ingress_address", quote("rtmp://" + n.get("name").replace("\"", "") + ".localhost/live/" + a)))); }
            case "POST /meetings/{id}/invitations" -> { get(a, "mtg"); yield create("inv", body, "meeting_id", quote(a)); }
            case "DELETE /meetings/{id}/invitations/{id}" -> { get(a, "mtg"); var r = get(ids.get(1), "inv"); if (!r.get("meeting_id").equals(quote(a))) throw new Status(404); store.remove(ids.get(1)); yield json(r); }
            case "POST /join-tokens" -> json(with(body, "token", quote(hex(32))));
            case "POST /ingress-join-tokens" -> {
                var r = with(body, "token", quote(hex(32))); var node = nodes.stream().min(Comparator.comparing(n -> Integer.parseInt(n.get("reservations")))).get();
                node.merge("reservations", "1", (v, one) -> Integer.toString(Integer.parseInt(v) + 1)); r.put("ingress_node", node.get("name")); yield json(r);
            }
            case "GET /ingress-nodes" -> list("ingress_nodes", nodes.stream());
            case "POST /cross-media/sessions" -> create("cms", body, "status", quote("active"));
            case "POST /cross-media/sessions/{id}/join-tokens" -> { if (get(a, "cms").get("status").equals(quote("ended"))) throw new Status(409); yield json(with(body, "session_id", quote(a), "token", quote(hex(32)))); }
            case "POST /cross-media/sessions/{id}/end" -> move(get(a, "cms"), null, "active", "ended");
            case "POST /webhooks" -> create("whe", body, "secret", quote(hex(32)));
            default -> throw new Status(404);
        };
    }
}
