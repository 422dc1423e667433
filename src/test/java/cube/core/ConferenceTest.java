package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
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
import cube.service.group.GroupType;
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

    @Before
    public void signIn() {
        this.alice = signedIn("alice");
        this.bob = signedIn("bob");
        this.as = this.alice.getConferenceService();
        this.bs = this.bob.getConferenceService();
        this.as.addConferenceListener(this.ra.of(ConferenceListener.class));
        this.bs.addConferenceListener(this.rb.of(ConferenceListener.class));
    }

    /** Alice creates "Weekly" inviting Bob; gives what Bob hears. */
    private Object[] create() {
        ConferenceConfig config = new ConferenceConfig(GroupType.VIDEO_CONFERENCE, "Weekly");
        config.members = Arrays.asList("bob");
        config.number = "4242";
        this.as.create(config);
        this.ra.await("onConferenceCreated");
        return this.rb.await("onConferenceCreated");
    }

    /** create(), then Bob accepts and joins; gives the conference id. */
    private String joined() {
        String id = ((Conference) create()[0]).groupId;
        this.bs.acceptInvite(id, "alice");
        this.bs.join(id);
        this.rb.await("onConferenceJoined");
        return id;
    }

    private ConferenceControl controlled(Recorder r, ControlAction action, String member) {
        Object[] heard = r.await("onConferenceControlled");
        ConferenceControl control = (ConferenceControl) heard[1];
        assertEquals(action, control.action);
        assertEquals(member, control.controlled.cubeId);
        List<ConferenceControl> actions = ((Conference) heard[0]).actions;
        assertEquals(action, actions.get(actions.size() - 1).action);
        return control;
    }

    @Test
    public void createdConferenceReachesTheInvitee() {
        Object[] heard = create();
        Conference c = (Conference) heard[0];
        assertEquals("alice", ((User) heard[1]).cubeId);
        assertEquals("4242", c.number);
        assertEquals(GroupType.VIDEO_CONFERENCE, c.type);
        assertEquals("bob", c.invites.get(0).cubeId);
        assertEquals(c.groupId, c.conferenceId);
    }

    @Test
    public void inviteeAcceptsAndJoins() {
        String id = joined();
        Object[] accepted = this.ra.await("onConferenceAcceptInvited");
        assertEquals("bob", ((User) accepted[1]).cubeId);
        assertEquals("alice", ((User) accepted[2]).cubeId);
        Object[] joined = this.ra.await("onConferenceJoined");
        assertEquals("bob", ((User) joined[1]).cubeId);
        assertTrue(((Conference) joined[0]).status.get("bob").call);
        assertEquals(id, this.bob.getSession().conference.conference.groupId);
        assertNull(this.alice.getSession().conference);
    }

    @Test
    public void ownerMutesAMember() {
        String id = joined();
        this.as.setMemberMute(id, "bob", true);
        assertEquals("alice", controlled(this.rb, ControlAction.MUTE, "bob").control.cubeId);
        assertFalse(this.bob.getSession().conference.conference.status.get("bob").canSpeak);
    }

    @Test
    public void ownerKicksAMember() {
        String id = joined();
        this.as.kickMember(id, "bob");
        controlled(this.rb, ControlAction.KICK, "bob");
        assertNull(this.bob.getSession().conference);
        assertFalse(this.bs.isSelf(this.bs.parse("4242")));
    }

    @Test
    public void memberCannotControlOthers() {
        String id = joined();
        this.bs.setMemberMute(id, "alice", true);
        assertEquals(403, ((CubeError) this.rb.await("onConferenceFailed")[1]).code);
        this.bs.destroy(id);
        assertEquals(403, ((CubeError) this.rb.await("onConferenceFailed")[1]).code);
        this.bs.setAudioEnabled(id, false);
        controlled(this.ra, ControlAction.MUTE, "bob");
    }

    @Test
    public void queriesFindTheConferenceByIdTypeAndGroup() {
        String id = ((Conference) create()[0]).groupId;
        ConferenceConfig config = new ConferenceConfig(GroupType.VOICE_CONFERENCE, "Bound");
        config.bindGroupId = id;
        this.as.create(config);
        String bound = ((Conference) this.ra.await("onConferenceCreated")[0]).groupId;
        Recorder q = new Recorder();
        this.as.queryConferencesByConferenceIds(Arrays.asList(id, "c1"), q.of(CubeCallback.class));
        assertEquals(id, ((Conference) q.await("onSucceed")[0]).groupId);
        assertEquals(404, ((CubeError) q.await("onFailed")[0]).code);
        this.as.queryConferences(Arrays.asList(GroupType.VOICE_CONFERENCE), q.of(CubeCallback.class));
        assertEquals(bound, ((List<Conference>) q.await("onSucceed")[0]).get(0).groupId);
        this.bs.queryConferencesByGroupIds(Arrays.asList(id), q.of(CubeCallback.class));
        assertEquals(bound, ((List<Conference>) q.await("onSucceed")[0]).get(0).groupId);
        this.as.queryAllConferences(q.of(CubeCallback.class));
        assertEquals(2, ((List<?>) q.await("onSucceed")[0]).size());
        this.bs.queryAllConferences(q.of(CubeCallback.class));
        assertEquals(1, ((List<?>) q.await("onSucceed")[0]).size());
    }

    @Test
    public void otherDeviceHearsTheOtherCallbacks() {
        Recorder r2 = new Recorder();
        signedIn("alice").getConferenceService().addConferenceListener(r2.of(ConferenceExtListener.class));
        String id = ((Conference) create()[0]).groupId;
        assertEquals("alice", ((User) r2.await("onConferenceCreatedOther")[1]).cubeId);
        this.as.join(id);
        r2.await("onConferenceJoinedOther");
        this.bs.acceptInvite(id, "alice");
        assertEquals("bob", ((User) r2.await("onConferenceAcceptInvited")[1]).cubeId);
        assertFalse(r2.heard("onConferenceCreated") || r2.heard("onConferenceJoined"));
    }

    @Test
    public void sameNameNeedsForce() {
        String id = ((Conference) create()[0]).groupId;
        ConferenceConfig again = new ConferenceConfig(GroupType.VIDEO_CONFERENCE, "Weekly");
        this.as.create(again);
        assertEquals(409, ((CubeError) this.ra.await("onConferenceFailed")[1]).code);
        again.force = true;
        this.as.create(again);
        assertNotEquals(id, ((Conference) this.ra.await("onConferenceCreated")[0]).groupId);
    }

    @Test
    public void quitEndsTheSessionAndDestroyReachesMembers() {
        String id = joined();
        this.bs.quit(id);
        assertEquals("bob", ((User) this.ra.await("onConferenceQuited")[1]).cubeId);
        this.rb.await("onConferenceQuited");
        assertNull(this.bob.getSession().conference);
        this.as.destroy(id);
        this.rb.await("onConferenceDestroyed");
        assertFalse(this.bs.isConference(id));
        this.bs.join(id);
        assertEquals(404, ((CubeError) this.rb.await("onConferenceFailed")[1]).code);
    }

    @Test
    public void invitationIsHeardAndRejected() {
        String id = ((Conference) create()[0]).groupId;
        Recorder rc = new Recorder();
        ConferenceService cs = signedIn("carol").getConferenceService();
        cs.addConferenceListener(rc.of(ConferenceListener.class));
        this.as.inviteMembers(id, Arrays.asList("carol", "bob"));
        List<?> invited = (List<?>) rc.await("onConferenceInvited")[2];
        assertEquals("carol", ((User) invited.get(0)).cubeId);
        assertEquals(1, invited.size());
        cs.rejectInvite(id, "alice");
        Object[] rejected = this.ra.await("onConferenceRejectInvited");
        assertEquals("carol", ((User) rejected[1]).cubeId);
        cs.acceptInvite(id, "alice");
        assertEquals(404, ((CubeError) rc.await("onConferenceFailed")[1]).code);
    }

    @Test
    public void knowsItsConferencesAndCapturesPictures() throws Exception {
        Conference c = (Conference) create()[0];
        assertTrue(this.bs.isConference(c.groupId));
        assertEquals(c.groupId, this.bs.parse("4242").groupId);
        assertFalse(this.bs.isSelf(c));
        assertTrue(this.as.isSelf(c));
        String path = this.as.getCapturedCameraImages(c.groupId, "alice", true);
        assertTrue(path.contains("/image/"));
        try (FileInputStream in = new FileInputStream(path)) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void speakerFloorMovesAndStrangersCannotBeControlled() {
        String id = joined();
        this.as.changeSpeaker(id, "bob");
        controlled(this.rb, ControlAction.SPEAKER, "bob");
        this.as.changeSpeaker(id, "alice");
        controlled(this.rb, ControlAction.SPEAKER, "alice");
        assertFalse(this.bob.getSession().conference.conference.status.get("bob").isSpeaker);
        this.as.setMemberDeaf(id, "carol", true);
        assertEquals(404, ((CubeError) this.ra.await("onConferenceFailed")[1]).code);
    }
}
