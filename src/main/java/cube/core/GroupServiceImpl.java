/*
 * Sends each group operation to the server and turns the server's answer into a notice for
 * onNotice. onNotice updates the known map of groups and calls the listener method for that
 * notice. Every changing operation goes through act, which also picks the group that onGroupFailed
 * reports on refusal: the cached group, an id-only group from groupOf, or, for create, a new group
 * built from the config. The two queries answer through their callback instead, and they also
 * store the groups they return in known. isGroup and parse read known, and onLogout empties it.
 */
package cube.core;

import cube.service.common.CubeCallback;
import cube.service.common.model.State;
import cube.service.group.GroupExtListener;
import cube.service.group.GroupListener;
import cube.service.group.GroupService;
import cube.service.group.model.Group;
import cube.service.group.model.GroupConfig;
import cube.service.group.model.QueryGroup;
import cube.service.user.model.User;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups: their lifecycle, members, masters, invitations and applications. Each operation's answer
 * carries the notice that the other devices get, and is heard as that notice (by every service of
 * the "group" area); a refusal goes to onGroupFailed.
 */
public class GroupServiceImpl extends ServiceBase<GroupListener> implements GroupService {

    /** The groups this engine heard of, by id. */
    private final Map<String, Group> known = Collections.synchronizedMap(new HashMap<>());

    /**
     * Registers under the "group" area, the same word every action in onNotice begins with.
     */
    public GroupServiceImpl(EngineRoot engine) {
        super(engine, "group");
    }

    @Override
    public void addGroupListener(GroupListener listener) {
        addListener(listener);
    }

    @Override
    public void removeGroupListener(GroupListener listener) {
        removeListener(listener);
    }

    @Override
    public void create(GroupConfig config) {
        // The new group has no id yet; it serves only as the group onGroupFailed reports if the
        // server refuses the creation.
        act("group.create", "group.created", new Group(config.type, config.displayName),
                json("config", toJson(config)));
    }

    @Override
    public void destroy(String groupId) {
        act("group.destroy", "group.destroyed", groupOf(groupId), json("groupId", groupId));
    }

    @Override
    public void quit(String groupId) {
        // The action is "group.quit" but the notice is "group.quited", the spelling onNotice
        // matches.
        act("group.quit", "group.quited", groupOf(groupId), json("groupId", groupId));
    }

    @Override
    public void addMembers(String groupId, List<String> cubeIds) {
        // The list goes under the key "cubeIds"; addMaster and removeMaster reuse that key for
        // master ids.
        act("group.addMembers", "group.memberAdded", groupOf(groupId), json("groupId", groupId, "cubeIds", cubeIds));
    }

    @Override
    public void removeMembers(String groupId, List<String> cubeIds) {
        act("group.removeMembers", "group.memberRemoved", groupOf(groupId),
                json("groupId", groupId, "cubeIds", cubeIds));
    }

    @Override
    public void addMaster(String groupId, List<String> masterIds) {
        act("group.addMaster", "group.masterAdded", groupOf(groupId), json("groupId", groupId, "cubeIds", masterIds));
    }

    @Override
    public void removeMaster(String groupId, List<String> masterIds) {
        act("group.removeMaster", "group.masterRemoved", groupOf(groupId),
                json("groupId", groupId, "cubeIds", masterIds));
    }

    @Override
    public void inviteMembers(String groupId, List<String> cubeIds) {
        act("group.invite", "group.invited", groupOf(groupId), json("groupId", groupId, "cubeIds", cubeIds));
    }

    /** @param cubeId the inviter */
    @Override
    public void rejectInvite(String groupId, String cubeId) {
        // A single id goes under "cubeId", not "cubeIds"; the same holds for acceptInvite,
        // rejectApply and acceptApply.
        act("group.rejectInvite", "group.inviteRejected", groupOf(groupId), json("groupId", groupId, "cubeId", cubeId));
    }

    /** @param cubeId the inviter */
    @Override
    public void acceptInvite(String groupId, String cubeId) {
        act("group.acceptInvite", "group.inviteJoined", groupOf(groupId), json("groupId", groupId, "cubeId", cubeId));
    }

    @Override
    public void applyJoin(String groupId) {
        act("group.apply", "group.applied", groupOf(groupId), json("groupId", groupId));
    }

    /** @param cubeId the applicant */
    @Override
    public void rejectApply(String groupId, String cubeId) {
        act("group.rejectApply", "group.applyRejected", groupOf(groupId), json("groupId", groupId, "cubeId", cubeId));
    }

    /** @param cubeId the applicant */
    @Override
    public void acceptApply(String groupId, String cubeId) {
        act("group.acceptApply", "group.applyJoined", groupOf(groupId), json("groupId", groupId, "cubeId", cubeId));
    }

    /** @param page from 1 */
    @Override
    public void queryGroups(int page, int pageSize, CubeCallback<QueryGroup> callback) {
        // The answer lands here rather than in onNotice, so no listener is called, and a failure
        // goes only to the callback.
        request("group.list", json("page", page, "pageSize", pageSize), (answer, error) -> {
            if (error != null) {
                callback.onFailed(error);
                return;
            }
            // The success state is filled in locally as 200 and "OK"; it is not read from the
            // answer.
            QueryGroup result = new QueryGroup();
            result.state = new State();
            result.state.code = 200;
            result.state.desc = "OK";
            result.data = fromJson(answer, QueryGroup.Data.class);
            // Each returned group replaces any cached one with the same id, so a later groupOf or
            // parse gives this copy.
            for (Group g : result.data.groups) {
                this.known.put(g.groupId, g);
            }
            callback.onSucceed(result);
        });
    }

    @Override
    public void queryGroupDetails(String groupId, CubeCallback<Group> callback) {
        request("group.get", json("groupId", groupId), (answer, error) -> {
            if (error != null) {
                callback.onFailed(error);
                return;
            }
            // The group sits under the "group" key of the answer, as in the notices onNotice
            // reads.
            Group g = fromJson(answer.optJSONObject("group"), Group.class);
            this.known.put(g.groupId, g);
            callback.onSucceed(g);
        });
    }

    @Override
    public void update(Group group) {
        // On refusal, onGroupFailed receives the caller's own group, not a cached one.
        act("group.update", "group.updated", group, json("group", toJson(group)));
    }

    @Override
    public boolean isGroup(String cubeId) {
        // Only ids seen in a query or a notice count, so a group this engine has not yet heard of
        // gives false.
        return this.known.containsKey(cubeId);
    }

    @Override
    public Group parse(String cubeId) {
        // Null for an id not in known; otherwise the very object the cache holds.
        return this.known.get(cubeId);
    }

    @Override
    protected void onLogout() {
        // Emptied so that the next login starts with no groups left from this one.
        this.known.clear();
    }

    /** The known group of that id, or one that carries only the id. */
    private Group groupOf(String groupId) {
        Group g = this.known.get(groupId);
        if (g == null) {
            // Type and display name stay null; only the id is set, which is enough for
            // onGroupFailed to name the group.
            g = new Group(null, null);
            g.groupId = groupId;
        }
        return g;
    }

    /**
     * group is used only on failure, for onGroupFailed; on success the answer is handed to the
     * engine under the notice name, so this device's result reaches onNotice the same way as other
     * devices' notices.
     */
    private void act(String action, String notice, Group group, JSONObject data) {
        request(action, data, (answer, error) -> {
            if (error != null) {
                fire(l -> l.onGroupFailed(group, error));
            } else {
                this.engine.onNotice(notice, answer);
            }
        });
    }

    @Override
    protected void onNotice(String action, JSONObject data) {
        // All four values are parsed up front for every action; each case below uses only the ones
        // its listener method takes.
        Group group = fromJson(data.optJSONObject("group"), Group.class);
        User op = operator(data);
        User user = userOf(data.optJSONObject("user"));
        List<User> users = usersOf(data.optJSONArray("users"));
        // The cache changes before any listener runs, so isGroup and parse already reflect the
        // notice inside the callbacks: a destroyed group is dropped, and every other notice stores
        // the group as sent.
        if (action.equals("group.destroyed")) {
            this.known.remove(group.groupId);
        } else {
            this.known.put(group.groupId, group);
        }
        switch (action) {
            // These fire calls take the notice data, the GroupExtListener type and two callbacks,
            // the plain one and its Other form; fire decides which one each listener receives.
            case "group.created":
                fire(data, GroupExtListener.class, l -> l.onGroupCreated(group, op),
                        l -> l.onGroupCreatedOther(group, op));
                break;
            case "group.destroyed":
                fire(data, GroupExtListener.class, l -> l.onGroupDestroyed(group, op),
                        l -> l.onGroupDestroyedOther(group, op));
                break;
            case "group.quited":
                fire(l -> l.onGroupQuited(group, op));
                break;
            case "group.updated":
                fire(l -> l.onGroupUpdated(group, op));
                break;
            case "group.memberAdded":
                fire(l -> l.onMemberAdded(group, op, users));
                break;
            case "group.memberRemoved":
                fire(l -> l.onMemberRemoved(group, op, users));
                break;
            case "group.masterAdded":
                fire(l -> l.onMasterAdded(group, op, users));
                break;
            case "group.masterRemoved":
                fire(l -> l.onMasterRemoved(group, op, users));
                break;
            case "group.invited":
                fire(data, GroupExtListener.class, l -> l.onGroupInvited(group, op, users),
                        l -> l.onGroupInvitedOther(group, op, users));
                break;
            case "group.inviteJoined":
                fire(data, GroupExtListener.class, l -> l.onGroupInviteJoined(group, user, op),
                        l -> l.onGroupInviteJoinedOther(group, user, op));
                break;
            case "group.inviteRejected":
                fire(data, GroupExtListener.class, l -> l.onGroupRejectInvited(group, user, op),
                        l -> l.onGroupRejectInvitedOther(group, user, op));
                break;
            case "group.applied":
                // The argument order differs here: onGroupApplied takes the operator before the
                // user, while the applyJoined and applyRejected callbacks take the user first.
                fire(l -> l.onGroupApplied(group, op, user));
                break;
            case "group.applyJoined":
                fire(l -> l.onGroupApplyJoined(group, user, op));
                break;
            case "group.applyRejected":
                fire(l -> l.onGroupRejectApplied(group, user, op));
                break;
            // Unlisted actions have still updated the cache above but call no listener.
            default:
                break;
        }
    }
}
