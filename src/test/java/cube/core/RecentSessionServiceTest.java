/*
 * Tests the recent session list: messages from peers and from a group form sessions with their
 * last content and unread counts, topped sessions sort first, and sessions survive an engine
 * restart. Some tests use the singleton engine through alice(), which points it at the base
 * class's server and signs in, and stopAlice shuts that singleton down after each test; the other
 * engines come from signedIn.
 */
package cube.core;

import static org.junit.Assert.*;

import cube.service.CubeEngine;
import cube.service.message.MessageListener;
import cube.service.message.model.TextMessage;
import cube.service.recent.*;
import cube.service.user.UserListener;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

public class RecentSessionServiceTest extends CubeTestBase {

    private final Recorder r = new Recorder();

    /** The singleton engine signed in as alice. */
    private RecentSessionService alice() {
        // Startup and sign-in happen on every call, so a test can shut the singleton down and call
        // this again to restart it.
        CubeEngine me = CubeEngine.getInstance();
        // Host and port are set before startup, so the engine connects to the test server.
        me.setCubeConfig("host", "127.0.0.1");
        me.setCubeConfig("port", String.valueOf(this.server.getPort()));
        assertTrue(me.startup(RuntimeEnvironment.getApplication()));
        me.getUserService().addUserListener(r.of(UserListener.class));
        me.getUserService().login("alice", "secret");
        // One recorder hears both user and message callbacks, so send's await of onMessageReceived
        // counts alice's arrivals.
        r.await("onLogin");
        me.getMessageService().addMessageListener(r.of(MessageListener.class));
        return me.getRecentSessionService();
    }

    @After
    public void stopAlice() {
        // Runs after every test, failed ones included, so the next alice() starts a stopped
        // singleton.
        CubeEngine.getInstance().shutdown();
    }

    /** Each session as "id content unread", in the list's order. */
    private static List<String> sessions(RecentSessionService recent) {
        List<String> list = new ArrayList<>();
        for (RecentSession s : recent.queryRecentSessions()) {
            list.add(s.sessionId + " " + s.content + " " + s.unreadCount);
        }
        return list;
    }

    private void send(CubeEngine from, String to, String text) {
        // The sender is null, and the helper waits for alice to hear the message, so it only suits
        // messages to alice or to a group she is in.
        from.getMessageService().sendMessage(new TextMessage(text, to, null));
        r.await("onMessageReceived");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void messagesFromTwoPeersAndAGroupMakeThreeSessions() {
        RecentSessionService recent = alice();
        CubeEngine bob = signedIn("bob");
        CubeEngine dave = signedIn("dave");
        String team = MessageServiceTest.group(bob, "alice", "dave");
        Recorder d = new Recorder();
        dave.getRecentSessionService().addRecentSessionListener(d.of(RecentSessionListener.class));
        send(bob, "alice", "one");
        send(dave, "alice", "hey");
        // Dave's own list gains a session for alice once he has sent to her.
        assertEquals("alice", ((List<RecentSession>) d.await("onRecentSessionAdded")[0]).get(0).sessionId);
        send(bob, "alice", "two");
        send(dave, team, "all");
        // Bob's two messages give one session with the last text and 2 unread, and the group keeps
        // its own session, so the total is 2 + 1 + 1 = 4.
        assertEquals(Set.of("bob two 2", "dave hey 1", team + " all 1"), new HashSet<>(sessions(recent)));
        assertEquals(4, recent.getAllUnreadCount());
        assertEquals("team", recent.queryRecentSessions().stream().filter(s -> s.sessionId.equals(team))
                .findFirst().get().displayName);
        // Clearing bob's unread removes his 2 and leaves 4 - 2 = 2.
        recent.clearUnreadCount("bob", "text");
        assertEquals(0, recent.getUnreadCount("bob"));
        assertEquals(2, recent.getAllUnreadCount());
    }

    @Test
    public void toppedSessionsComeFirstThenTheNewest() {
        RecentSessionService recent = signedIn("alice").getRecentSessionService();
        recent.addRecentSessionListener(r.of(RecentSessionListener.class));
        // Adds sessions at1 and at2 with times 1 and 2; only one added event is awaited.
        for (int time = 1; time <= 2; time++) {
            RecentSession s = new RecentSession();
            s.sessionId = "at" + time;
            s.time = time;
            recent.addRecentSession(s);
        }
        r.await("onRecentSessionAdded");
        assertEquals(List.of("at2 null 0", "at1 null 0"), sessions(recent));
        // Topping at1, the older one at index 1, moves it ahead of the newer at2.
        recent.setRecentSessionTop(recent.queryRecentSessions().get(1), 10);
        r.await("onRecentSessionChanged");
        assertEquals(List.of("at1 null 0", "at2 null 0"), sessions(recent));
        recent.deleteRecentSession(recent.queryRecentSessions().get(0));
        r.await("onRecentSessionDeleted");
        assertEquals(List.of("at2 null 0"), sessions(recent));
    }

    @Test
    public void sessionsOutliveARestartAndGiveTheirLastMessageBack() {
        alice();
        send(signedIn("bob"), "alice", "hi");
        // Alice's reply makes "hello" the last content, while bob's "hi" still counts as one
        // unread.
        CubeEngine.getInstance().getMessageService().sendMessage(new TextMessage("hello", "bob", null));
        r.await("onMessageSent");
        // The restart goes through alice() again, and the stored session still yields its last
        // message as a TextMessage.
        CubeEngine.getInstance().shutdown();
        RecentSessionService recent = alice();
        assertEquals(List.of("bob hello 1"), sessions(recent));
        assertEquals("hello", ((TextMessage) recent.queryRecentSessions().get(0).getMessageEntity()).getContent());
    }
}
