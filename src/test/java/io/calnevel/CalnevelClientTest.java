// Each job of the client against the meetings API replacement from stubs/, then the rules they rest on.
package io.calnevel;

import static io.calnevel.CalnevelClient.verifyWebhook;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import io.calnevel.CalnevelClient.ApiException;
import io.calnevel.stub.MeetingsApiServer;
import java.time.Duration;
import java.time.Instant;
import java.util.*;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * All tests share one stub server and one client, started once for the class, so meetings made by
 * one test stay in the stub's store for the others; the assertions therefore look for their own
 * IDs rather than for counts.
 */
class CalnevelClientTest {
    static String base; static CalnevelClient client;
    /**
     * Port 0 lets the stub take any free port, which is read back from the bound address to build
     * the base URL; the "acme" and "s3cret" credentials must match those given to the stub or
     * every request gets 401.
     */
    @BeforeAll static void start() throws Exception { base = "http://127.0.0.1:" + MeetingsApiServer.start(0, "acme", "s3cret").getAddress().getPort(); client = client(base, "s3cret"); }
    /**
     * Lets a test build a client with another base URL or password, such as the wrong password in
     * rawRequestAndErrors.
     */
    static CalnevelClient client(String baseUrl, String password) { return new CalnevelClient(baseUrl, "acme", password, Duration.ofSeconds(5)); }
    /**
     * Takes the first match anywhere in the text, nested or not: an optional opening quote, then
     * everything up to the next quote, comma or closing brace. For
     * {"revision":2,"status":"started"}, "revision" gives 2 and "status" gives started; a missing
     * name fails the test with the JSON as its message.
     */
    static String field(String json, String name) { var m = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json); assertTrue(m.find(), json); return m.group(1); }
    /**
     * Creates a meeting from an empty body; the stub gives it revision 1 and status scheduled.
     */
    static String meeting() throws Exception { return field(client.createMeeting("{}"), "id"); }
    // A delivery's headers, signed with the secret over the timestamp, IDs and body.
    static Map<String,List<String>> signed(String secret, String webhook, String ts, byte[] body) throws Exception {
        // The delivery ID is fixed. The MAC covers "v1.", the timestamp, the delivery ID and the
        // webhook ID, each followed by a dot, and then the body bytes that doFinal adds on the
        // next line.
        String delivery = "whd_" + "0".repeat(32); var mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(secret.getBytes(UTF_8), "HmacSHA256")); mac.update(("v1." + ts + "." + delivery + "." + webhook + ".").getBytes(UTF_8));
        // Copied into a HashMap because Map.of is immutable and webhookChecks adds and removes
        // headers; the signature is "v1=" followed by lowercase hex.
        return new HashMap<>(Map.of("Calnevel-Webhook-Id", List.of(webhook), "Calnevel-Delivery-Id", List.of(delivery), "Calnevel-Timestamp", List.of(ts), "Calnevel-Signature", List.of("v1=" + HexFormat.of().formatHex(mac.doFinal(body)))));
    }

    @Test void project() throws Exception { assertEquals("acme", field(client.getProject(), "name")); }
    @Test void meetings() throws Exception {
        var a = field(client.createMeeting("{\"title\":\"a\"}"), "id"); var b = meeting();
        // The stub lists meetings in creation order, so a, created first, comes before b.
        var all = client.listMeetings(""); assertTrue(all.indexOf(a) < all.indexOf(b));
        // Paging after a drops every meeting up to and including a.
        var after = client.listMeetings(a); assertFalse(after.contains(a)); assertTrue(after.contains(b));
        assertEquals("a", field(client.getMeeting(a), "title"));
        // The update replaces the fields, keeps the status and raises the revision from 1 to 2.
        assertEquals("2", field(client.updateMeeting(a, "{\"title\":\"c\"}"), "revision"));
    }
    @Test void lifecycle() throws Exception {
        // A new meeting is at revision 1, so expecting 2 gets 409 and leaves it scheduled, which
        // lets the start with 1 succeed.
        var id = meeting(); assertEquals(409, assertThrows(ApiException.class, () -> client.startMeeting(id, 2)).status);
        assertEquals("started", field(client.startMeeting(id, 1), "status")); assertEquals("ended", field(client.endMeeting(id), "status"));
        // Cancelling needs a fresh meeting, because only a scheduled one can be cancelled.
        assertEquals("cancelled", field(client.cancelMeeting(meeting(), 1), "status"));
    }
    @Test void meetingAccess() throws Exception {
        var id = meeting(); var token = client.issueMeetingJoinToken(id, "{\"participant\":\"ada\"}");
        assertEquals(id, field(token, "meeting_id")); assertTrue(client.getMeetingIngressNodes(id).contains("/live/" + id));
    }
    @Test void invitations() throws Exception {
        // The first revoke removes the invitation, so the second finds nothing and gets 404.
        var id = meeting(); var invitation = field(client.createMeetingInvitation(id, "{\"email\":\"ada@example.com\"}"), "id"); client.revokeMeetingInvitation(id, invitation);
        assertEquals(404, assertThrows(ApiException.class, () -> client.revokeMeetingInvitation(id, invitation)).status);
    }
    @Test void joinTokenAndIngress() throws Exception {
        assertEquals("ada", field(client.issueJoinToken("{\"participant\":\"ada\"}"), "participant"));
        // The reserved node must now show a reservation count whose first digit is 1 to 9, so at
        // least 1.
        var node = field(client.reserveIngress("{}"), "ingress_node"); assertTrue(client.getIngressNodes().matches(".*\"" + node + "\",\"reservations\":[1-9].*"));
    }
    @Test void crossMediaSessions() throws Exception {
        var id = field(client.createCrossMediaSession("{}"), "id"); assertEquals(id, field(client.issueCrossMediaToken(id, "{}"), "session_id"));
        assertEquals("ended", field(client.endCrossMediaSession(id), "status"));
    }
    @Test void webhooks() throws Exception {
        // The secret from createWebhook both signs and verifies, and the timestamp is now, so it
        // falls inside the window.
        var webhook = client.createWebhook("{\"url\":\"http://127.0.0.1/hook\"}"); var secret = field(webhook, "secret"); byte[] body = "{}".getBytes(UTF_8); var now = Instant.now();
        assertTrue(verifyWebhook(secret, signed(secret, field(webhook, "id"), "" + now.getEpochSecond(), body), body, now));
    }
    @Test void rawRequestAndErrors() throws Exception {
        assertEquals("raw", field(client.request("POST", "/v1/project/meetings", "{\"title\":\"raw\"}"), "title"));
        // A client with the wrong password fails the stub's Basic check.
        assertEquals(401, assertThrows(ApiException.class, () -> client(base, "wrong").getProject()).status);
    }

    @Test void baseUrlIsCheckedAndTrimmed() throws Exception {
        // Each URL breaks one rule and must be refused when the client is built: a scheme other
        // than http, an empty host, user info, a query or a fragment.
        for (var bad : List.of("ftp://host", "http:///path", "http://user@host", "http://host?q=1", "http://host#f")) assertThrows(IllegalArgumentException.class, () -> client(bad, "s3cret"), bad);
        // Trailing slashes must be dropped, since the stub matches the path as sent and
        // "///v1/project" would get 404.
        assertEquals("acme", field(client(base + "//", "s3cret").getProject(), "name"));
    }
    // Nothing listens on port 1, so a request that was sent would fail with an IOException instead.
    @Test void idsAreCheckedBeforeSending() {
        var offline = client("http://127.0.0.1:1", "s3cret"); var good = "mtg_" + "a".repeat(32);
        // An ID that carries an extra path segment must be refused before any request.
        assertThrows(IllegalArgumentException.class, () -> offline.getMeeting(good + "/end"));
        // "inv_1" lacks the 32 hex characters, so the call must be refused even with a valid
        // meeting ID.
        assertThrows(IllegalArgumentException.class, () -> offline.revokeMeetingInvitation(good, "inv_1"));
    }
    // At now 1000 the window is 700 to 1300; each other case breaks one rule of a delivery that would pass.
    static final String SECRET = "k".repeat(32), HOOK = "whe_" + "a".repeat(32); static final byte[] BODY = "{}".getBytes(UTF_8); static final Instant NOW = Instant.ofEpochSecond(1000);
    /**
     * Signs with the same secret that it verifies with, so only the timestamp, the body and the
     * secret's length decide the result.
     */
    static boolean passes(String secret, String ts, byte[] body) throws Exception { return verifyWebhook(secret, signed(secret, HOOK, ts, body), body, NOW); }
    @Test void webhookChecks() throws Exception {
        // 700 and 1300 are the inclusive bounds, and 699 and 1301 lie one second outside them;
        // "0700" has the value 700 but must still fail because of its leading zero.
        assertTrue(passes(SECRET, "700", BODY) && passes(SECRET, "1300", BODY)); assertFalse(passes(SECRET, "699", BODY) || passes(SECRET, "1301", BODY) || passes(SECRET, "0700", BODY));
        // The check fails when the body differs from the signed one or when the signature came
        // from another secret.
        assertFalse(verifyWebhook(SECRET, signed(SECRET, HOOK, "1000", BODY), "[]".getBytes(UTF_8), NOW)); assertFalse(verifyWebhook(SECRET, signed("j".repeat(32), HOOK, "1000", BODY), BODY, NOW));
        // A second timestamp header that differs only in the case of its name must fail, even when
        // it has the same value.
        var h = signed(SECRET, HOOK, "1000", BODY); h.put("calnevel-timestamp", List.of("1000")); assertFalse(verifyWebhook(SECRET, h, BODY, NOW));
        // Once the duplicate is gone, the missing delivery ID alone must make the check fail.
        h.remove("calnevel-timestamp"); h.remove("Calnevel-Delivery-Id"); assertFalse(verifyWebhook(SECRET, h, BODY, NOW));
        // Secrets of 31 and 129 characters fail where 32 passes, and a body of 524289 bytes, one
        // over 512 KiB, fails.
        assertFalse(passes("k".repeat(31), "1000", BODY) || passes("k".repeat(129), "1000", BODY) || passes(SECRET, "1000", new byte[524289]));
    }
}
