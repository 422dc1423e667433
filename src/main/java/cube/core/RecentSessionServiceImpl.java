/*
 * Keeps the conversation list in memory and writes it to a per-user JSON file after every change.
 * A MessageHearer registered on the message service turns each sent, received or synced message
 * into a RecentSession through update and put. put carries over the unread count, top time and
 * extension from the session it replaces. Map access and file writes happen under the object's
 * lock, and listeners are fired after the lock is released. onLogin reloads the signed-in user's
 * file and onLogout empties the map.
 */
package cube.core;

import com.google.gson.reflect.TypeToken;

import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.group.model.Group;
import cube.service.message.MessageDirection;
import cube.service.message.MessageListener;
import cube.service.message.SessionType;
import cube.service.message.model.MessageEntity;
import cube.service.recent.RecentSession;
import cube.service.recent.RecentSessionListener;
import cube.service.recent.RecentSessionService;
import cube.utils.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The conversation list: one recent session per peer or group, made from the last message that
 * the message service sent, received or synced, and kept as a JSON file per signed-in user in the
 * resource folder.
 */
public class RecentSessionServiceImpl extends ServiceBase<RecentSessionListener> implements RecentSessionService {

    private final static String TAG = "RecentSessionService";

    /**
     * Gson type for the list of sessions read back from the file.
     */
    private final static Type SESSIONS = new TypeToken<List<RecentSession>>() { }.getType();

    /** Topped sessions first, the last topped first, then the newest first. */
    private final static Comparator<RecentSession> ORDER = Comparator.comparingLong((RecentSession s) -> -s.topTime)
            .thenComparingLong(s -> -s.time);

    /**
     * Sessions by session id, guarded by this object's lock. Replacing an entry keeps its position
     * in the map, and the file is written in this order.
     */
    private final Map<String, RecentSession> sessions = new LinkedHashMap<>();

    public RecentSessionServiceImpl(EngineRoot engine) {
        super(engine);
        // The listener is registered at construction, so the engine's message service must already
        // exist.
        engine.getMessageService().addMessageListener(new MessageHearer());
    }

    @Override
    public void addRecentSessionListener(RecentSessionListener listener) {
        addListener(listener);
    }

    @Override
    public void removeRecentSessionListener(RecentSessionListener listener) {
        removeListener(listener);
    }

    @Override
    public synchronized List<RecentSession> queryRecentSessions() {
        // A sorted copy is returned; the sessions in it are the kept objects themselves. For
        // example, a session with topTime 5 comes before one with 0, and among equal top times,
        // time 20 comes before time 10.
        List<RecentSession> list = new ArrayList<>(this.sessions.values());
        list.sort(ORDER);
        return list;
    }

    @Override
    public void queryRecentSessions(CubeCallback<List<RecentSession>> callback) {
        // The callback runs on the caller's thread before this method returns.
        callback.onSucceed(queryRecentSessions());
    }

    @Override
    public void addRecentSession(RecentSession session) {
        // A null message means the given session replaces any session of its id as it stands, with
        // its own counts.
        put(session, null);
    }

    @Override
    public void deleteRecentSession(RecentSession session) {
        RecentSession removed;
        synchronized (this) {
            // The file is written even when nothing was removed, but listeners are told only of a
            // real removal.
            removed = this.sessions.remove(session.sessionId);
            save();
        }
        if (removed != null) {
            fire(l -> l.onRecentSessionDeleted(Collections.singletonList(removed)));
        }
    }

    @Override
    public void setRecentSessionTop(RecentSession session, long topTime) {
        change(session.sessionId, s -> s.topTime = topTime);
    }

    @Override
    public synchronized int getAllUnreadCount() {
        // The unread counts of all sessions are added up.
        int count = 0;
        for (RecentSession s : this.sessions.values()) {
            count += s.unreadCount;
        }
        return count;
    }

    @Override
    public synchronized int getUnreadCount(String sessionId) {
        RecentSession s = this.sessions.get(sessionId);
        return s != null ? s.unreadCount : 0;
    }

    /** Zeroes the session's unread count; a session counts all its types alike. */
    @Override
    public void clearUnreadCount(String sessionId, String messageType) {
        change(sessionId, s -> s.unreadCount = 0);
    }

    /**
     * Runs a change on a kept session and saves it. An unknown id changes nothing, saves nothing
     * and fires nothing.
     */
    private void change(String sessionId, Consumer<RecentSession> how) {
        RecentSession s;
        synchronized (this) {
            s = this.sessions.get(sessionId);
            if (s == null) {
                return;
            }
            how.accept(s);
            save();
        }
        // Listeners are fired outside the lock, so one calling back into this service does not run
        // while the lock is held.
        fire(l -> l.onRecentSessionChanged(Collections.singletonList(s)));
    }

    /**
     * Keeps the session, in place of the one of its id. Made from a message, it keeps that one's
     * unread count (one more for a received message), top time and extension.
     */
    private void put(RecentSession session, MessageEntity message) {
        RecentSession old;
        synchronized (this) {
            old = this.sessions.put(session.sessionId, session);
            if (message != null && old != null) {
                session.unreadCount = old.unreadCount;
                session.topTime = old.topTime;
                session.extension = old.extension;
            }
            // The count is bumped after the old one is copied. For example, an old count of 2
            // becomes 3 for a received message and stays 2 for a sent one.
            if (message != null && message.getDirection() == MessageDirection.Received) {
                session.unreadCount++;
            }
            save();
        }
        List<RecentSession> list = Collections.singletonList(session);
        fire(l -> {
            if (old == null) {
                l.onRecentSessionAdded(list);
            } else {
                l.onRecentSessionChanged(list);
            }
        });
    }

    private void update(MessageEntity message) {
        if (message.isGroupMessage() && message.getGroup() == null) {
            // The group as this engine knows it, for its display name; else one of just its id.
            Group group = this.engine.getGroupService().parse(message.getGroupId());
            if (group == null) {
                group = new Group(null, null);
                group.groupId = message.getGroupId();
            }
            message.setGroup(group);
        }
        // Group messages make Group sessions and all others P2P sessions.
        put(new RecentSession(message, message.isGroupMessage() ? SessionType.Group : SessionType.P2P), message);
    }

    private File file() {
        // One file per cube id, which needs a signed-in session.
        return new File(this.engine.getResourceDir(), "recent-" + this.engine.getSession().user.cubeId + ".json");
    }

    private void save() {
        try {
            // The whole map is rewritten on every save. An IO failure is only logged, and the
            // sessions in memory stay as they are.
            Files.write(file().toPath(), GSON.toJson(this.sessions.values()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtil.e(TAG, "can't keep the recent sessions: " + e.getMessage());
        }
    }

    @Override
    protected synchronized void onLogin() {
        // The map is cleared first so the previous user's sessions don't mix in. A missing file
        // gives an empty list, and a read error leaves the map empty.
        this.sessions.clear();
        try {
            File f = file();
            List<RecentSession> kept = f.exists() ? GSON.fromJson(new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8), SESSIONS) : Collections.emptyList();
            for (RecentSession s : kept) {
                this.sessions.put(s.sessionId, s);
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "can't read the recent sessions: " + e.getMessage());
        }
    }

    @Override
    protected synchronized void onLogout() {
        this.sessions.clear();
    }

    /** Updates the sessions from each message sent, received or synced. */
    private final class MessageHearer implements MessageListener {

        @Override
        public void onMessageSent(MessageEntity message) {
            update(message);
        }

        @Override
        public void onMessageReceived(MessageEntity message) {
            update(message);
        }

        @Override
        public void onMessagesSyncing(HashMap<String, List<MessageEntity>> messages) {
            // Synced messages are handled one at a time, so each one updates, saves and fires
            // separately.
            for (List<MessageEntity> list : messages.values()) {
                for (MessageEntity message : list) {
                    update(message);
                }
            }
        }

        /**
         * The remaining callbacks leave the list alone: transfer progress, recall, cancel, pause,
         * resume, sync bounds and failures don't change any session.
         */
        @Override
        public void onMessageUploading(MessageEntity message, long sent, long total) {
        }

        @Override
        public void onMessageUploadCompleted(MessageEntity message) {
        }

        @Override
        public void onMessageDownloading(MessageEntity message, long downloaded, long total) {
        }

        @Override
        public void onMessageDownloadCompleted(MessageEntity message) {
        }

        @Override
        public void onMessageRecalled(MessageEntity message) {
        }

        @Override
        public void onMessageCanceled(MessageEntity message) {
        }

        @Override
        public void onMessagePaused(MessageEntity message) {
        }

        @Override
        public void onMessageResumed(MessageEntity message) {
        }

        @Override
        public void onMessageSyncBegin() {
        }

        @Override
        public void onMessageSyncEnd() {
        }

        @Override
        public void onMessageFailed(MessageEntity message, CubeError error) {
        }
    }
}
