/*
 * Creates two meetings, lists them, starts one with its revision, issues a join token for it and ends it,
 * printing each raw response. Run as the README shows.
 */
import io.calnevel.CalnevelClient;
import java.time.Duration;

public final class MeetingsExample {
    public static void main(String[] args) throws Exception {
        var client = new CalnevelClient(args[0], args[1], args[2], Duration.ofSeconds(10));
        var first = client.createMeeting("{\"title\":\"Planning\"}"); System.out.println(first);
        System.out.println(client.createMeeting("{\"title\":\"Review\"}"));
        System.out.println(client.listMeetings(""));
        var id = first.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1"); long revision = Long.parseLong(first.replaceAll(".*\"revision\":([0-9]+).*", "$1"));
        System.out.println(client.startMeeting(id, revision));
        System.out.println(client.issueMeetingJoinToken(id, "{\"participant\":\"ada\"}"));
        System.out.println(client.endMeeting(id));
    }
}
