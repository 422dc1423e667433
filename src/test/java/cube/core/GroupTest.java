/*
 * Tests groups across several signed-in users: creation, invitations, applications, masters,
 * paging, destruction, refusals, and delivery to a user's other devices. Recorders a and b are
 * attached in each test to whichever engines play each role. The create helper always waits on a,
 * so a must be the creator's recorder. Callback arguments are read by position: the group first,
 * then the acting users, then any list of affected users.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.group.GroupExtListener;
import cube.service.group.GroupService;
import cube.service.group.GroupType;
import cube.service.group.model.Group;
import cube.service.group.model.GroupConfig;
import cube.service.group.model.MemberRole;
import cube.service.group.model.QueryGroup;
import cube.service.user.model.User;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GroupTest extends CubeTestBase {

    private final Recorder a = new Recorder();

    private final Recorder b = new Recorder();

    /**
     * Registers r as the engine's group listener before returning the service, so events are
     * recorded from the first call.
     */
    private GroupService groups(CubeEngine engine, Recorder r) {
        engine.getGroupService().addGroupListener(r.of(GroupExtListener.class));
        return engine.getGroupService();
    }

    /** alice's new group with the members; alice's recorder heard its creation. */
    private Group create(GroupService alice, String... members) {
        // members names only the others, and the service adds the creator, so create(alice, "bob")
        // yields two members.
        GroupConfig config = new GroupConfig(GroupType.NORMAL, "team");
        config.members = Arrays.asList(members);
        alice.create(config);
        return (Group) this.a.await("onGroupCreated")[0];
    }

    @Test
    public void createdGroupReachesCreatorAndMembers() {
        GroupService alice = groups(signedIn("alice"), this.a);
        GroupService bob = groups(signedIn("bob"), this.b);
        Group g = create(alice, "bob");
        // onGroupCreated carries the group, then the creator.
        Object[] heard = this.b.await("onGroupCreated");
        assertEquals(g.groupId, ((Group) heard[0]).groupId);
        assertEquals("alice", ((User) heard[1]).cubeId);
        // Group ids begin with "g", and a user id such as "bob" is not taken for a group.
        assertTrue(g.groupId.startsWith("g"));
        assertEquals("alice", g.owner);
        assertEquals(2, g.members.size());
        assertTrue(bob.isGroup(g.groupId));
        // parse resolves a group id to the group as bob sees it.
        assertEquals("team", bob.parse(g.groupId).displayName);
        assertFalse(bob.isGroup("bob"));
    }

    @Test
    public void invitedUserAccepts() {
        GroupService alice = groups(signedIn("alice"), this.a);
        GroupService carol = groups(signedIn("carol"), this.b);
        Group g = create(alice);
        alice.inviteMembers(g.groupId, Collections.singletonList("carol"));
        // onGroupInvited carries the invited users at index 2.
        assertEquals("carol", ((List<User>) this.b.await("onGroupInvited")[2]).get(0).cubeId);
        carol.acceptInvite(g.groupId, "alice");
        // onGroupInviteJoined gives the group, the inviter and the new member; the group now holds
        // alice and carol.
        Object[] joined = this.a.await("onGroupInviteJoined");
        assertEquals("alice", ((User) joined[1]).cubeId);
        assertEquals("carol", ((User) joined[2]).cubeId);
        assertEquals(2, ((Group) joined[0]).members.size());
    }

    @Test
    public void applicantIsAccepted() {
        GroupService alice = groups(signedIn("alice"), this.a);
        GroupService bob = groups(signedIn("bob"), this.b);
        Group g = create(alice);
        bob.applyJoin(g.groupId);
        // The owner hears the application, with the applicant at index 1.
        assertEquals("bob", ((User) this.a.await("onGroupApplied")[1]).cubeId);
        alice.acceptApply(g.groupId, "bob");
        // onGroupApplyJoined gives the group, the applicant, then the one who accepted.
        Object[] joined = this.b.await("onGroupApplyJoined");
        assertEquals("bob", ((User) joined[1]).cubeId);
        assertEquals("alice", ((User) joined[2]).cubeId);
    }

    @Test
    public void masterIsAdded() {
        GroupService alice = groups(signedIn("alice"), this.a);
        groups(signedIn("bob"), this.b);
        Group g = create(alice, "bob");
        alice.addMaster(g.groupId, Collections.singletonList("bob"));
        Object[] added = this.b.await("onMasterAdded");
        assertEquals("bob", ((List<User>) added[2]).get(0).cubeId);
        // The members list keeps the creator first, so bob is at index 1 and now has the MASTER
        // role.
        assertEquals(1, ((Group) added[0]).masters.size());
        assertEquals(MemberRole.MASTER, ((Group) added[0]).members.get(1).role);
    }

    @Test
    public void groupsComeInPages() {
        GroupService alice = groups(signedIn("alice"), this.a);
        create(alice);
        Group second = create(alice);
        Recorder q = new Recorder();
        // With two groups made, this query's result holds one group, the second one created, and a
        // total of 2.
        alice.queryGroups(2, 1, q.of(CubeCallback.class));
        QueryGroup page = (QueryGroup) q.await("onSucceed")[0];
        // state.code 200 marks success inside the page result.
        assertEquals(200, page.state.code);
        assertEquals(second.groupId, page.data.groups.get(0).groupId);
        assertEquals(1, page.data.groups.size());
        assertEquals(2, page.data.page.total);
    }

    @Test
    public void onlyTheOwnerDestroys() {
        GroupService alice = groups(signedIn("alice"), this.a);
        GroupService bob = groups(signedIn("bob"), this.b);
        Group g = create(alice, "bob");
        // A member who is not the owner is refused with 403, and the failure names the group.
        bob.destroy(g.groupId);
        Object[] failed = this.b.await("onGroupFailed");
        assertEquals(g.groupId, ((Group) failed[0]).groupId);
        assertEquals(403, ((CubeError) failed[1]).code);
        alice.destroy(g.groupId);
        this.a.await("onGroupDestroyed");
        this.b.await("onGroupDestroyed");
        // Both sides hear the destruction, and afterwards bob can no longer parse the id.
        assertNull(bob.parse(g.groupId));
    }

    @Test
    public void refusalsReachOnGroupFailed() {
        GroupService alice = groups(signedIn("alice"), this.a);
        GroupService bob = groups(signedIn("bob"), this.b);
        Group g = create(alice, "bob");
        // A plain member may not add members, giving 403.
        bob.addMembers(g.groupId, Collections.singletonList("carol"));
        assertEquals(403, ((CubeError) this.b.await("onGroupFailed")[1]).code);
        // Accepting an invite that was never sent gives 404.
        bob.acceptInvite(g.groupId, "alice");
        assertEquals(404, ((CubeError) this.b.await("onGroupFailed")[1]).code);
        // Accepting an application that was never made gives 404.
        alice.acceptApply(g.groupId, "bob");
        assertEquals(404, ((CubeError) this.a.await("onGroupFailed")[1]).code);
        // Quitting an unknown group fails, and the failure's group carries that id.
        bob.quit("g0");
        assertEquals("g0", ((Group) this.b.await("onGroupFailed")[0]).groupId);
    }

    @Test
    public void otherDevicesOfTheOperatorHearTheOtherCallbacks() {
        // a and b listen on two devices of alice, while bob has a recorder of his own.
        GroupService first = groups(signedIn("alice"), this.a);
        groups(signedIn("alice"), this.b);
        GroupService bob = signedIn("bob").getGroupService();
        Recorder plain = new Recorder();
        bob.addGroupListener(plain.of(GroupExtListener.class));
        Group g = create(first, "bob");
        // The creator's other device hears onGroupCreatedOther, while bob hears onGroupCreated.
        assertEquals(g.groupId, ((Group) this.b.await("onGroupCreatedOther")[0]).groupId);
        plain.await("onGroupCreated");
        first.removeMembers(g.groupId, Collections.singletonList("bob"));
        // The removed member hears onMemberRemoved with the removed users at index 2, and so does
        // alice's other device.
        assertEquals("bob", ((List<User>) plain.await("onMemberRemoved")[2]).get(0).cubeId);
        this.b.await("onMemberRemoved");
        // The device that made the calls never hears the Other variant.
        assertFalse(this.a.heard("onGroupCreatedOther"));
    }
}
