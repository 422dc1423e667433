/*
 * Tests the conference service between alice and bob, each signed in to the test server with a
 * Recorder on their conference listener. create makes the "Weekly" video conference with number
 * 4242 and bob invited, keeping what bob heard in invited; joined builds on it with bob accepting
 * and joining. controlled checks a control both from its callback and from the conference's list
 * of actions. The tests cover invitations, member controls and their permission errors, queries by
 * id, type and group, callbacks on a second device, name clashes and captured camera pictures.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.conference.ConferenceExtListener;
import cube.service.conference.ConferenceListener;
import cube.service.conference.ConferenceService;
import cube.service.conference.model.Conference;
import cube.service.conference.model.ConferenceConfig;
import cube.service.conference.model.ConferenceControl;
import cube.service.conference.model.ControlAction;
import cube.service.group.GroupListener;
import cube.service.group.GroupType;
import cube.service.group.model.Group;
import cube.service.group.model.GroupConfig;
import cube.service.user.model.User;

import org.junit.Before;
import org.junit.Test;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

public class ConferenceTest extends CubeTestBase {

    private CubeEngine alice;

    private CubeEngine bob;

    private ConferenceService as;

    private ConferenceService bs;

    private final Recorder ra = new Recorder();

    private final Recorder rb = new Recorder();

    /** What Bob heard of the conference that create() made. */
    private Object[] invited;

    @Before
    public void signIn() {
        alice = signedIn("alice");
        as = alice.getConferenceService();
        bob = signedIn("bob");
        bs = bob.getConferenceService();
        as.addConferenceListener(ra.of(ConferenceListener.class));
        bs.addConferenceListener(rb.of(ConferenceListener.class));
    }

    /** Alice creates "Weekly" inviting Bob; gives its id. */
    private String create() {
        ConferenceConfig config = new ConferenceConfig(GroupType.VIDEO_CONFERENCE, "Weekly");
        config.members = Arrays.asList("bob");
        // The number is what parse later resolves back to this conference.
        config.number = "4242";
        as.create(config);
        ra.await("onConferenceCreated");
        // Bob, as an invitee, hears onConferenceCreated too; its arguments, the conference and the
        // creator, are kept for tests to inspect.
        invited = rb.await("onConferenceCreated");
        // The conference's groupId serves as its id in every later call, taken from bob's copy so
        // it is the one the invitee sees.
        return ((Conference) invited[0]).groupId;
    }

    /** create(), then Bob accepts and joins. */
    private String joined() {
        String id = create();
        // Bob accepts alice's invitation first, then joins; only bob's join is awaited here.
        bs.acceptInvite(id, "alice");
        bs.join(id);
        rb.await("onConferenceJoined");
        return id;
    }

    /** The next control that r hears, checked to be the action on the member; gives the conference. */
    private Conference controlled(Recorder r, ControlAction action, String member) {
        // The control arrives as the callback's second argument and must also be the newest entry
        // in the conference's actions, so a control missing from that list fails here.
        Object[] heard = r.await("onConferenceControlled");
        assertEquals(action, ((ConferenceControl) heard[1]).action);
        assertEquals(member, ((ConferenceControl) heard[1]).controlled.cubeId);
        List<ConferenceControl> actions = ((Conference) heard[0]).actions;
        assertEquals(action, actions.get(actions.size() - 1).action);
        return (Conference) heard[0];
    }

    private static int failure(Recorder r) {
        // The error code is carried in the second argument of onConferenceFailed.
        return ((CubeError) r.await("onConferenceFailed")[1]).code;
    }

    @Test
    public void createdConferenceReachesTheInvitee() {
        String id = create();
        Conference c = (Conference) invited[0];
        assertEquals("alice", ((User) invited[1]).cubeId);
        assertEquals(id, c.conferenceId);
        assertEquals("4242", c.number);
        assertEquals("bob", c.invites.get(0).cubeId);
    }

    @Test
    public void inviteeAcceptsAndJoins() {
        String id = joined();
        assertEquals("bob", ((User) ra.await("onConferenceAcceptInvited")[1]).cubeId);
        Object[] joined = ra.await("onConferenceJoined");
        assertEquals("bob", ((User) joined[1]).cubeId);
        // The status for bob shows him in the call, and bob's own session holds the conference he
        // joined.
        assertTrue(((Conference) joined[0]).status.get("bob").call);
        assertEquals(id, bob.getSession().conference.conference.groupId);
    }

    @Test
    public void ownerMutesAMember() {
        as.setMemberMute(joined(), "bob", true);
        controlled(rb, ControlAction.MUTE, "bob");
        // The mute reaches bob's own copy of the conference status, which no longer lets him
        // speak.
        assertFalse(bob.getSession().conference.conference.status.get("bob").canSpeak);
    }

    @Test
    public void ownerKicksAMember() {
        as.kickMember(joined(), "bob");
        // After a kick the conference is not bob's own, and his session holds no conference.
        assertFalse(bs.isSelf(controlled(rb, ControlAction.KICK, "bob")));
        assertNull(bob.getSession().conference);
    }

    @Test
    public void memberControlsOnlyThemselves() {
        String id = joined();
        bs.setMemberMute(id, "alice", true);
        // Error 403: a member may not mute someone else, and may not destroy a conference that
        // alice created.
        assertEquals(403, failure(rb));
        bs.destroy(id);
        assertEquals(403, failure(rb));
        // Muting oneself is allowed and reaches alice as a MUTE control on bob.
        bs.setAudioEnabled(id, false);
        assertFalse(controlled(ra, ControlAction.MUTE, "bob").status.get("bob").canSpeak);
        as.setMemberDeaf(id, "carol", true);
        // Error 404 for controlling carol, who is not a member, even when the owner asks.
        assertEquals(404, failure(ra));
    }

    @Test
    public void queriesFindTheConferenceByIdTypeAndGroup() {
        String id = create();
        alice.getGroupService().addGroupListener(ra.of(GroupListener.class));
        // A normal group that the second conference is bound to, so it can be found by group id.
        alice.getGroupService().create(new GroupConfig(GroupType.NORMAL, "team"));
        String group = ((Group) ra.await("onGroupCreated")[0]).groupId;
        ConferenceConfig config = new ConferenceConfig(GroupType.VOICE_CONFERENCE, "Bound");
        config.bindGroupId = group;
        as.create(config);
        String bound = ((Conference) ra.await("onConferenceCreated")[0]).groupId;
        Recorder q = new Recorder();
        // One query with a known id and an unknown "c1" answers each separately: the known one
        // through onSucceed, the unknown through onFailed with 404.
        as.queryConferencesByConferenceIds(Arrays.asList(id, "c1"), q.of(CubeCallback.class));
        assertEquals(id, ((Conference) q.await("onSucceed")[0]).groupId);
        assertEquals(404, ((CubeError) q.await("onFailed")[0]).code);
        as.queryConferences(Arrays.asList(GroupType.VOICE_CONFERENCE), q.of(CubeCallback.class));
        // Querying by VOICE_CONFERENCE gives the bound conference first, since "Weekly" is a video
        // conference.
        assertEquals(bound, ((List<Conference>) q.await("onSucceed")[0]).get(0).groupId);
        bs.queryConferencesByGroupIds(Arrays.asList(group), q.of(CubeCallback.class));
        // Bob finds the same conference through the bound group.
        assertEquals(bound, ((List<Conference>) q.await("onSucceed")[0]).get(0).groupId);
        bs.queryAllConferences(q.of(CubeCallback.class));
        // Bob's query of all conferences gives exactly one, though alice created two.
        assertEquals(1, ((List<?>) q.await("onSucceed")[0]).size());
    }

    @Test
    public void otherDeviceHearsTheOtherCallbacks() {
        Recorder r2 = new Recorder();
        // A second alice device with the extended listener should hear alice's own create and join
        // only as the Other callbacks, never as the plain ones.
        signedIn("alice").getConferenceService().addConferenceListener(r2.of(ConferenceExtListener.class));
        String id = create();
        assertEquals("alice", ((User) r2.await("onConferenceCreatedOther")[1]).cubeId);
        as.join(id);
        r2.await("onConferenceJoinedOther");
        assertFalse(r2.heard("onConferenceCreated") || r2.heard("onConferenceJoined"));
    }

    @Test
    public void sameNameNeedsForce() {
        create();
        ConferenceConfig again = new ConferenceConfig(GroupType.VIDEO_CONFERENCE, "Weekly");
        as.create(again);
        // A second conference with the same name is refused with 409 until force is set.
        assertEquals(409, failure(ra));
        again.force = true;
        as.create(again);
        ra.await("onConferenceCreated");
    }

    @Test
    public void quitEndsTheSessionAndDestroyReachesMembers() {
        String id = joined();
        // Bob's quit is heard by alice, with bob as second argument, and by bob himself, whose
        // session then drops the conference.
        bs.quit(id);
        assertEquals("bob", ((User) ra.await("onConferenceQuited")[1]).cubeId);
        rb.await("onConferenceQuited");
        assertNull(bob.getSession().conference);
        as.destroy(id);
        rb.await("onConferenceDestroyed");
        // After alice destroys it, bob no longer counts the id as a conference.
        assertFalse(bs.isConference(id));
    }

    @Test
    public void invitationIsHeardAndRejected() {
        String id = create();
        Recorder rc = new Recorder();
        ConferenceService cs = signedIn("carol").getConferenceService();
        cs.addConferenceListener(rc.of(ConferenceListener.class));
        as.inviteMembers(id, Arrays.asList("carol", "bob"));
        // Bob is named again alongside carol, yet carol hears a list of one member, herself.
        List<?> members = (List<?>) rc.await("onConferenceInvited")[2];
        assertEquals(1, members.size());
        assertEquals("carol", ((User) members.get(0)).cubeId);
        cs.rejectInvite(id, "alice");
        // rejectInvite names the inviter; alice hears who turned it down as the second argument.
        assertEquals("carol", ((User) ra.await("onConferenceRejectInvited")[1]).cubeId);
    }

    @Test
    public void knowsItsConferencesAndCapturesPictures() throws Exception {
        create();
        Conference c = (Conference) invited[0];
        assertTrue(bs.isConference(c.groupId));
        // parse resolves the number 4242 set in create back to the conference.
        assertEquals(c.groupId, bs.parse("4242").groupId);
        assertFalse(bs.isSelf(c));
        assertTrue(as.isSelf(c));
        // The conference's local view is the same object as the call service's.
        assertSame(alice.getCallService().getLocalView(), as.getLocalView());
        String path = as.getCapturedCameraImages(c.groupId, "alice", true);
        assertTrue(path.contains("/image/"));
        try (FileInputStream in = new FileInputStream(path)) {
            // The first two bytes read as 0xFFD8, the JPEG start marker, so the captured picture
            // is a JPEG file.
            assertEquals(0xFFD8, in.read() << 8 | in.read());
        }
    }

    @Test
    public void speakerFloorMoves() {
        String id = joined();
        as.changeSpeaker(id, "bob");
        // Giving the floor to bob marks him as speaker; giving it back to alice clears bob's flag.
        assertTrue(controlled(rb, ControlAction.SPEAKER, "bob").status.get("bob").isSpeaker);
        as.changeSpeaker(id, "alice");
        assertFalse(controlled(rb, ControlAction.SPEAKER, "alice").status.get("bob").isSpeaker);
    }
}
