package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cube.service.CubeEngine;
import cube.service.message.MessageListener;
import cube.service.message.MessageService;
import cube.service.message.model.TextMessage;
import cube.service.recent.RecentSession;
import cube.service.recent.RecentSessionListener;
import cube.service.recent.RecentSessionService;
import cube.service.user.UserListener;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class RecentSessionServiceTest extends CubeTestBase {

    private final Recorder r = new Recorder();

    /** The engine's singleton signed in as alice: RecentSession reads the signed-in user from it. */
    private RecentSessionService alice() {
        CubeEngine me = CubeEngine.getInstance();
        me.setCubeConfig("host", "127.0.0.1");
        me.setCubeConfig("port", String.valueOf(this.server.getPort()));
        assertTrue(me.startup(RuntimeEnvironment.getApplication()));
        me.getUserService().addUserListener(this.r.of(UserListener.class));
        me.getUserService().login("alice", "secret");
        this.r.await("onLogin");
        me.getMessageService().addMessageListener(this.r.of(MessageListener.class));
        return me.getRecentSessionService();
    }

    @After
    public void stopAlice() {
        CubeEngine.getInstance().shutdown();
    }

    private static Set<String> sessions(RecentSessionService recent) {
        Set<String> set = new TreeSet<>();
        for (RecentSession s : recent.queryRecentSessions()) {
            set.add(s.sessionId + " " + s.content + " " + s.unreadCount);
        }
        return set;
    }

    private static List<String> order(RecentSessionService recent) {
        List<String> ids = new ArrayList<>();
        for (RecentSession s : recent.queryRecentSessions()) {
            ids.add(s.sessionId);
        }
        return ids;
    }

    @Test
    public void messagesMakeOneSessionPerPeerWithUnreadCounts() {
        RecentSessionService recent = alice();
        MessageService bob = signedIn("bob").getMessageService();
        bob.sendMessage(new TextMessage("one", "alice", "bob"));
        bob.sendMessage(new TextMessage("two", "alice", "bob"));
        signedIn("dave").getMessageService().sendMessage(new TextMessage("hey", "alice", "dave"));
        for (int i = 0; i < 3; i++) {
            this.r.await("onMessageReceived");
        }
        CubeEngine.getInstance().getMessageService().sendMessage(new TextMessage("yes", "dave", "alice"));
        this.r.await("onMessageSent");
        assertEquals(Set.of("bob two 2", "dave yes 1"), sessions(recent));
        assertEquals(3, recent.getAllUnreadCount());
        recent.clearUnreadCount("bob", "text");
        assertEquals(0, recent.getUnreadCount("bob"));
        assertEquals(1, recent.getAllUnreadCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void toppedSessionsComeFirstThenTheNewest() {
        RecentSessionService recent = signedIn("alice").getRecentSessionService();
        recent.addRecentSessionListener(this.r.of(RecentSessionListener.class));
        for (String id : List.of("old", "new", "mid")) {
            RecentSession s = new RecentSession();
            s.sessionId = id;
            s.time = id.equals("old") ? 1 : id.equals("mid") ? 2 : 3;
            recent.addRecentSession(s);
            this.r.await("onRecentSessionAdded");
        }
        assertEquals(List.of("new", "mid", "old"), order(recent));
        recent.setRecentSessionTop(recent.queryRecentSessions().get(2), 10);
        assertEquals("old", ((List<RecentSession>) this.r.await("onRecentSessionChanged")[0]).get(0).sessionId);
        assertEquals(List.of("old", "new", "mid"), order(recent));
        recent.setRecentSessionTop(recent.queryRecentSessions().get(2), 20);
        assertEquals(List.of("mid", "old", "new"), order(recent));
        recent.deleteRecentSession(recent.queryRecentSessions().get(1));
        this.r.await("onRecentSessionDeleted");
        assertEquals(List.of("mid", "new"), order(recent));
    }

    @Test
    public void sessionsOutliveARestartAndGiveTheirLastMessageBack() {
        alice();
        signedIn("bob").getMessageService().sendMessage(new TextMessage("hi", "alice", "bob"));
        this.r.await("onMessageReceived");
        CubeEngine.getInstance().shutdown();
        RecentSessionService recent = alice();
        assertEquals(Set.of("bob hi 1"), sessions(recent));
        TextMessage last = (TextMessage) recent.queryRecentSessions().get(0).getMessageEntity();
        assertEquals("hi", last.getContent());
        assertEquals("bob", last.getSender().getCubeId());
    }
}
