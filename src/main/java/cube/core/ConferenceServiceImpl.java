/*
 * Conference operations are turned into "conference.*" requests, and every one of them goes
 * through send. When an answer succeeds, send feeds it to heard as if it were an outcome notice,
 * so this device's own actions and the server's notices about others share one path. heard parses
 * the conference and, for this device's own join, creates and installs a ConferenceSession. It
 * then calls follow, which updates the known map and the session's current conference, and after
 * that fires the listener method for the outcome. Query answers pass through follow as well, and
 * logging out empties the known map.
 */
package cube.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import cube.service.common.CubeCallback;
import cube.service.common.model.CubeSession;
import cube.service.conference.ConferenceExtListener;
import cube.service.conference.ConferenceListener;
import cube.service.conference.ConferenceService;
import cube.service.conference.model.Conference;
import cube.service.conference.model.ConferenceConfig;
import cube.service.conference.model.ConferenceControl;
import cube.service.conference.model.ConferenceSession;
import cube.service.conference.model.ControlAction;
import cube.service.conference.model.MemberStatus;
import cube.service.group.GroupType;
import cube.service.group.model.Member;
import cube.service.user.model.User;
import cube.utils.log.LogUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Conferences: groups of a conference type on the server, whose members join for a call and whose
 * owner or masters control the members' status. Keeps the conferences it has heard of and moves
 * the session's current conference along; the media itself is a device and is not carried.
 */
public class ConferenceServiceImpl extends ServiceBase<ConferenceListener> implements ConferenceService {

    /**
     * A class literal cannot carry the List element type, so a Gson TypeToken supplies the full
     * List<Conference> type for parsing.
     */
    private final static Type CONFERENCES = new TypeToken<List<Conference>>() { }.getType();

    /** The conferences this engine has heard of, by id. */
    private final Map<String, Conference> known = new ConcurrentHashMap<>();

    /**
     * Created on first request and reused after that; the getter is synchronized.
     */
    private View remoteView;

    public ConferenceServiceImpl(EngineRoot engine) {
        super(engine, "conference");
    }

    @Override
    public void addConferenceListener(ConferenceListener listener) {
        addListener(listener);
    }

    @Override
    public void removeConferenceListener(ConferenceListener listener) {
        removeListener(listener);
    }

    @Override
    public void create(ConferenceConfig conference) {
        // There is no id before creation, so a refused create reports a null conference.
        send("create", "created", null, json("config", toJson(conference)));
    }

    @Override
    public void destroy(String conferenceId) {
        send("destroy", "destroyed", conferenceId, json("conferenceId", conferenceId));
    }

    @Override
    public void join(String conferenceId) {
        send("join", "joined", conferenceId, json("conferenceId", conferenceId));
    }

    @Override
    public void quit(String conferenceId) {
        // The outcome "quited" must match the case label in heard, or no listener fires.
        send("quit", "quited", conferenceId, json("conferenceId", conferenceId));
    }

    @Override
    public void inviteMembers(String conferenceId, List<String> inviteeList) {
        send("invite", "invited", conferenceId, json("conferenceId", conferenceId, "invitees", inviteeList));
    }

    @Override
    public void rejectInvite(String conferenceId, String inviter) {
        send("reject", "rejectInvited", conferenceId, json("conferenceId", conferenceId, "inviter", inviter));
    }

    @Override
    public void acceptInvite(String conferenceId, String inviter) {
        send("accept", "acceptInvited", conferenceId, json("conferenceId", conferenceId, "inviter", inviter));
    }

    @Override
    public void setAudioEnabled(String conferenceId, boolean enabled) {
        // The signed-in user applies MUTE to themselves; true means they may speak.
        control(conferenceId, this.engine.getSession().user.cubeId, ControlAction.MUTE, enabled);
    }

    @Override
    public void setVideoEnabled(String conferenceId, boolean enabled) {
        control(conferenceId, this.engine.getSession().user.cubeId, ControlAction.VMUTE, enabled);
    }

    @Override
    public void addControlAudio(String conferenceId, String member) {
        control(conferenceId, member, ControlAction.VOICE, true);
    }

    @Override
    public void addControlVideo(String conferenceId, String member) {
        control(conferenceId, member, ControlAction.VIDEO, true);
    }

    @Override
    public void addPresenter(String conferenceId, String member) {
        control(conferenceId, member, ControlAction.PRESENTER, true);
    }

    @Override
    public void removePresenter(String conferenceId, String member) {
        control(conferenceId, member, ControlAction.PRESENTER, false);
    }

    @Override
    public void changeSpeaker(String conferenceId, String member) {
        control(conferenceId, member, ControlAction.SPEAKER, true);
    }

    @Override
    public void setMemberDeaf(String conferenceId, String member, boolean deaf) {
        // The flag is inverted for HEAR: setMemberDeaf(..., true) sends value false, meaning the
        // member may not hear.
        control(conferenceId, member, ControlAction.HEAR, !deaf);
    }

    @Override
    public void setMemberMute(String conferenceId, String member, boolean mute) {
        // Likewise, mute true sends MUTE with value false.
        control(conferenceId, member, ControlAction.MUTE, !mute);
    }

    @Override
    public void setMemberWatch(String conferenceId, String member, boolean videoMute) {
        control(conferenceId, member, ControlAction.VMUTE, !videoMute);
    }

    @Override
    public void kickMember(String conferenceId, String member) {
        control(conferenceId, member, ControlAction.KICK, true);
    }

    /** Asks the server to set the member's status field of the action to value (true: may, false: may not). */
    private void control(String conferenceId, String member, ControlAction action, boolean value) {
        // Every control action shares the outcome "controlled". Listeners hear of it only if the
        // answer carries a "conference" object, because heard drops answers without one.
        send("control", "controlled", conferenceId, json("conferenceId", conferenceId, "member", member,
                "action", action.getAction(), "value", value));
    }

    /**
     * Sends "conference.verb"; this device hears its answer as the outcome that the server tells
     * the others of, and a refusal through onConferenceFailed.
     */
    private void send(String verb, String outcome, String conferenceId, JSONObject data) {
        request("conference." + verb, data, (answer, error) -> {
            if (error == null) {
                // A null notice marks the outcome as this device's own, so the signed-in user
                // becomes its operator.
                heard("conference." + outcome, answer, null);
                return;
            }
            // On a refusal, the conference is taken from the known map; it is null for create or
            // for an id not heard of.
            Conference conference = conferenceId == null ? null : this.known.get(conferenceId);
            fire(l -> l.onConferenceFailed(conference, error));
        });
    }

    @Override
    protected void onNotice(String action, JSONObject data) {
        // The notice is passed both as the data and as the non-null notice, which marks it as
        // coming from the server.
        heard(action, data, data);
    }

    @Override
    protected void onLogout() {
        // Clearing on logout keeps isConference and parse from answering with the previous user's
        // conferences.
        this.known.clear();
    }

    /** An outcome: this device's own (notice null) or one that the server told of. */
    private void heard(String action, JSONObject data, JSONObject notice) {
        Conference c = fromJson(data.optJSONObject("conference"), Conference.class);
        // Outcomes without a parseable conference object fire no listener at all.
        if (c == null) {
            return;
        }
        CubeSession session = this.engine.getSession();
        User op = notice == null ? session.user : operator(notice);
        // Only this device's own join starts a ConferenceSession and makes it current; join
        // notices about others don't.
        if (notice == null && action.equals("conference.joined")) {
            ConferenceSession joined = new ConferenceSession();
            joined.conference = c;
            joined.startTime = System.currentTimeMillis();
            session.conferences.put(c.groupId, joined);
            session.setConferenceSession(joined);
        }
        // follow runs before the listeners fire, so they already see the updated known map and
        // session. A join answer whose status shows the user not in the call is installed and then
        // cleared at once.
        follow(c, action.equals("conference.destroyed"));
        Class<ConferenceExtListener> ext = ConferenceExtListener.class;
        switch (action) {
            case "conference.created":
                fire(notice, ext, l -> l.onConferenceCreated(c, op), l -> l.onConferenceCreatedOther(c, op));
                break;
            case "conference.destroyed":
                fire(notice, ext, l -> l.onConferenceDestroyed(c, op), l -> l.onConferenceDestroyedOther(c, op));
                break;
            case "conference.joined":
                fire(notice, ext, l -> l.onConferenceJoined(c, op), l -> l.onConferenceJoinedOther(c, op));
                break;
            case "conference.quited":
                fire(notice, ext, l -> l.onConferenceQuited(c, op), l -> l.onConferenceQuitedOther(c, op));
                break;
            case "conference.invited":
                List<User> members = usersOf(data.optJSONArray("members"));
                fire(notice, ext, l -> l.onConferenceInvited(c, op, members),
                        l -> l.onConferenceInvitedOther(c, op, members));
                break;
            case "conference.acceptInvited":
                User inviter = userOf(data.optJSONObject("inviter"));
                fire(notice, ext, l -> l.onConferenceAcceptInvited(c, op, inviter),
                        l -> l.onConferenceAcceptInvitedOther(c, op, inviter));
                break;
            case "conference.rejectInvited":
                User invitedBy = userOf(data.optJSONObject("inviter"));
                fire(notice, ext, l -> l.onConferenceRejectInvited(c, op, invitedBy),
                        l -> l.onConferenceRejectInvitedOther(c, op, invitedBy));
                break;
            case "conference.controlled":
                ConferenceControl control = fromJson(data.optJSONObject("control"), ConferenceControl.class);
                // Control outcomes fire one method on all listeners, with no own-or-other split
                // and no operator.
                fire(l -> l.onConferenceControlled(c, control));
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the conference's latest state (or forgets it when it is gone) and moves the session's
     * current conference along: it ends once the signed-in user is no longer in its call.
     */
    private void follow(Conference c, boolean gone) {
        if (gone) {
            // A destroyed conference is forgotten; every other outcome replaces the stored copy
            // with the latest state.
            this.known.remove(c.groupId);
        } else {
            this.known.put(c.groupId, c);
        }
        CubeSession session = this.engine.getSession();
        ConferenceSession current = session.conference;
        // Only an outcome for the session's current conference can change the session.
        if (current == null || !c.groupId.equals(current.conference.groupId)) {
            return;
        }
        // Status is looked up by the signed-in user's cubeId. A missing status map, a missing
        // entry, or call false each end the current conference.
        MemberStatus status = c.status == null ? null : c.status.get(session.user.cubeId);
        if (gone || status == null || !status.call) {
            // endTime is stamped before clearConference detaches the session.
            current.endTime = System.currentTimeMillis();
            session.clearConference();
        } else {
            // If the user is still in the call, the session takes the newer snapshot and its video
            // flag.
            current.conference = c;
            current.videoEnabled = status.videoEnabled;
        }
    }

    @Override
    public boolean isConference(String conferenceId) {
        // True only for ids heard of since login and not destroyed since.
        return this.known.containsKey(conferenceId);
    }

    @Override
    public Conference parse(String number) {
        // A linear scan returns the first known conference with that number, or null if none
        // matches.
        for (Conference c : this.known.values()) {
            if (number.equals(c.number)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public boolean isSelf(Conference conference) {
        // The stored copy is preferred when there is one, and a null member list counts as empty.
        Conference c = this.known.getOrDefault(conference.groupId, conference);
        String self = this.engine.getSession().user.cubeId;
        for (Member m : c.members != null ? c.members : new ArrayList<Member>()) {
            if (m.cubeId.equals(self)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getCapturedCameraImages(String conferenceId, String id, boolean local) {
        View view = local ? getLocalView() : getRemoteView();
        // Both sides are at least 1 pixel, so a view that has not been laid out still yields a
        // bitmap to draw into.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        // The file goes under the resource dir's "image" folder and is named like
        // "c1_m2_<millis>.jpg", so repeated captures don't overwrite each other.
        File file = new File(new File(this.engine.getResourceDir(), "image"),
                conferenceId + "_" + id + "_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The picture is written as JPEG at quality 90. The path is returned on success and
            // null on a write failure.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            LogUtil.e("ConferenceService", "can't write " + file + ": " + e.getMessage());
            return null;
        }
    }

    /** The camera preview, which the media service runs, as in calls. */
    @Override
    public View getLocalView() {
        return ((MediaServiceImpl) this.engine.getMediaService()).localView();
    }

    /** A plain view where the remote picture is rendered. */
    @Override
    public synchronized View getRemoteView() {
        if (this.remoteView == null) {
            this.remoteView = new View(this.engine.getContext());
        }
        return this.remoteView;
    }

    @Override
    public void queryAllConferences(CubeCallback<List<Conference>> callback) {
        // Empty data asks the server for all of the signed-in user's conferences.
        query(new JSONObject(), callback);
    }

    @Override
    public void queryConferencesByConferenceIds(List<String> conferenceIds, CubeCallback<Conference> callback) {
        // One request is sent per id, so the callback may hear several successes and failures, and
        // nothing at all for an empty list.
        for (String id : conferenceIds) {
            request("conference.get", json("conferenceId", id), (answer, error) -> {
                if (error != null) {
                    callback.onFailed(error);
                    return;
                }
                Conference c = fromJson(answer.optJSONObject("conference"), Conference.class);
                // The answer is recorded through follow before the caller hears it.
                follow(c, false);
                callback.onSucceed(c);
            });
        }
    }

    @Override
    public void queryConferences(List<GroupType> typeList, CubeCallback<List<Conference>> callback) {
        List<String> types = new ArrayList<>();
        for (GroupType t : typeList) {
            // Each GroupType is sent as its string form.
            types.add(t.getType());
        }
        query(json("types", types), callback);
    }

    @Override
    public void queryConferencesByGroupIds(List<String> groupIds, CubeCallback<List<Conference>> callback) {
        query(json("groupIds", groupIds), callback);
    }

    /** The signed-in user's conferences, or those bound to groups, that the server finds for the data. */
    private void query(JSONObject data, CubeCallback<List<Conference>> callback) {
        request("conference.query", data, (answer, error) -> {
            if (error != null) {
                callback.onFailed(error);
                return;
            }
            List<Conference> conferences = fromJson(answer.optJSONArray("conferences"), CONFERENCES);
            for (Conference c : conferences) {
                // Every result refreshes the known map and may update or end the current
                // conference before the callback runs.
                follow(c, false);
            }
            callback.onSucceed(conferences);
        });
    }
}
