/*
 * Wraps a meetings HTTP API as a set of blocking calls that each build a path and hand it to one
 * shared request method, which adds Basic credentials, a JSON content type and a timeout, and
 * returns the raw response body. Path segments supplied by callers pass through the ID check
 * before concatenation. A separate static check verifies signed webhook deliveries from headers,
 * body and the current time. Instances hold only immutable configuration built in the constructor.
 */
package io.calnevel;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

public final class CalnevelClient {
    /**
     * Raised for every response outside 200 to 299, carrying only the status code and not the
     * response body.
     */
    public static final class ApiException extends RuntimeException {
        public final int status;
        public ApiException(int status) { super("CalneVel API request failed: " + status); this.status = status; }
    }
    /**
     * The base has trailing slashes removed, the header value is encoded once, and the same
     * timeout bounds both connecting and each whole request.
     */
    private final String base, auth; private final HttpClient http; private final Duration timeout;
    /**
     * Uses a fixed base URL and a ten second timeout.
     */
    public CalnevelClient(String username, String password) { this("https://api.meetings.example", username, password, Duration.ofSeconds(10)); }
    public CalnevelClient(String baseUrl, String username, String password, Duration timeout) {
        // Paths are appended by plain string concatenation, so the base must be an http or https
        // URL with a host and no user info, query or fragment, or a path like "/v1/project" would
        // land in the wrong URI part.
        var uri = URI.create(baseUrl); if (!List.of("http","https").contains(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) throw new IllegalArgumentException("Invalid API base URL");
        // A base ending in "/api//" becomes "/api" so appended paths never produce a double slash.
        // The credentials are joined as username:password, UTF-8 encoded and Base64 encoded.
        this.base = baseUrl.replaceAll("/+$", ""); this.auth = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)); this.timeout = timeout;
        // Redirects are never followed, so a 3xx reply reaches the status check and becomes an
        // ApiException.
        this.http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).connectTimeout(timeout).build();
    }
    // Resource IDs are a lowercase prefix, an underscore and 32 hex digits; anything else is rejected before it reaches a path.
    private static String id(String value) { if (!value.matches("[a-z]+_[a-f0-9]{32}")) throw new IllegalArgumentException("Invalid resource ID"); return value; }
    /**
     * A null body is sent as no body. The JSON content type is sent on every method, GET and
     * DELETE included.
     */
    public String request(String method, String path, String body) throws IOException, InterruptedException {
        var builder = HttpRequest.newBuilder(URI.create(base + path)).timeout(timeout).header("Authorization", auth).header("Content-Type","application/json").header("User-Agent", "calnevel-server-java/1.0.0").method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        // Only 2xx passes; 304 or 404 both throw, and the body is returned as a UTF-8 string.
        var response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)); if (response.statusCode() < 200 || response.statusCode() >= 300) throw new ApiException(response.statusCode()); return response.body();
    }
    public String getProject() throws Exception { return request("GET", "/v1/project", null); }
    public String createMeeting(String body) throws Exception { return request("POST", "/v1/project/meetings", body); }
    /**
     * The cursor is URL-encoded as a query value instead of going through the ID check, so any
     * text is accepted.
     */
    public String listMeetings(String after) throws Exception { return request("GET", "/v1/project/meetings?after=" + URLEncoder.encode(after, StandardCharsets.UTF_8), null); }
    public String getMeeting(String meetingId) throws Exception { return request("GET", "/v1/project/meetings/" + id(meetingId), null); }
    public String updateMeeting(String meetingId, String body) throws Exception { return request("PUT", "/v1/project/meetings/" + id(meetingId), body); }
    /**
     * The revision is a long, so the built body holds only digits and an optional minus, e.g. 7
     * gives {"expected_revision":7}.
     */
    public String startMeeting(String meetingId, long expectedRevision) throws Exception { return request("POST", "/v1/project/meetings/" + id(meetingId) + "/start", "{\"expected_revision\":" + expectedRevision + "}"); }
    public String cancelMeeting(String meetingId, long expectedRevision) throws Exception { return request("POST", "/v1/project/meetings/" + id(meetingId) + "/cancel", "{\"expected_revision\":" + expectedRevision + "}"); }
    /**
     * Sends an empty JSON object rather than no body.
     */
    public String endMeeting(String meetingId) throws Exception { return request("POST", "/v1/project/meetings/" + id(meetingId) + "/end", "{}"); }
    public String issueMeetingJoinToken(String meetingId, String body) throws Exception { return request("POST", "/v1/project/meetings/" + id(meetingId) + "/join-tokens", body); }
    public String getMeetingIngressNodes(String meetingId) throws Exception { return request("GET", "/v1/project/meetings/" + id(meetingId) + "/ingress-nodes", null); }

    public String createMeetingInvitation(String meetingId, String body) throws Exception { return request("POST", "/v1/project/meetings/" + id(meetingId) + "/invitations", body); }
    /**
     * Both the meeting and the invitation ID must pass the pattern before the request is sent.
     */
    public String revokeMeetingInvitation(String meetingId, String invitationId) throws Exception { return request("DELETE", "/v1/project/meetings/" + id(meetingId) + "/invitations/" + id(invitationId), null); }
    public String issueJoinToken(String body) throws Exception { return request("POST", "/v1/project/join-tokens", body); }
    public String reserveIngress(String body) throws Exception { return request("POST", "/v1/project/ingress-join-tokens", body); }
    public String getIngressNodes() throws Exception { return request("GET", "/v1/project/ingress-nodes", null); }
    public String createCrossMediaSession(String body) throws Exception { return request("POST", "/v1/project/cross-media/sessions", body); }
    public String issueCrossMediaToken(String sessionId, String body) throws Exception { return request("POST", "/v1/project/cross-media/sessions/" + id(sessionId) + "/join-tokens", body); }
    public String endCrossMediaSession(String sessionId) throws Exception { return request("POST", "/v1/project/cross-media/sessions/" + id(sessionId) + "/end", "{}"); }
    public String createWebhook(String body) throws Exception { return request("POST", "/v1/project/webhooks", body); }
    // Checks the HMAC-SHA256 signature over "v1.<timestamp>.<delivery>.<webhook>." plus the body; timestamps more than 300 seconds off are rejected.
    public static boolean verifyWebhook(String secret, java.util.Map<String,java.util.List<String>> headers, byte[] body, Instant now) {
        try {
            // Names are lowercased, so "Calnevel-Signature" and "calnevel-signature" together count as
            // a duplicate and fail, as does any header with zero or several values.
            var h = new java.util.HashMap<String,String>(); for (var e : headers.entrySet()) { String k = e.getKey().toLowerCase(Locale.ROOT); if (h.containsKey(k) || e.getValue().size() != 1) return false; h.put(k, e.getValue().get(0)); }
            // A missing header becomes an empty string, which then fails its pattern below.
            String webhook = h.getOrDefault("calnevel-webhook-id",""), delivery = h.getOrDefault("calnevel-delivery-id",""), ts = h.getOrDefault("calnevel-timestamp","");
            // The secret must be 32 to 128 characters and the body at most 524288 bytes. The
            // timestamp must be decimal without leading zeros, and the window is inclusive: at now
            // 1000, values 700 to 1300 pass. An overflowing timestamp makes parseLong throw, which
            // the catch turns into false.
            if (secret.length() < 32 || secret.length() > 128 || body.length > 524288 || !webhook.matches("whe_[a-f0-9]{32}") || !delivery.matches("whd_[a-f0-9]{32}") || !ts.matches("0|[1-9][0-9]*") || Long.parseLong(ts) < now.getEpochSecond() - 300 || Long.parseLong(ts) > now.getEpochSecond() + 300) return false;
            // The prefix is fed first and the body is appended by doFinal, so the MAC covers
            // prefix then body in that order.
            var mac = javax.crypto.Mac.getInstance("HmacSHA256"); mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256")); mac.update(("v1."+ts+"."+delivery+"."+webhook+".").getBytes(StandardCharsets.UTF_8));
            // The expected value is "v1=" plus lowercase hex, compared byte by byte in time
            // independent of where they differ; an absent signature header compares as empty and
            // fails.
            return java.security.MessageDigest.isEqual(("v1="+HexFormat.of().formatHex(mac.doFinal(body))).getBytes(StandardCharsets.UTF_8), h.getOrDefault("calnevel-signature","").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { return false; }
    }

}
