/*
 * Tests share desktops: alice creates them through the group service with the SHARE_DESKTOP type,
 * and recorder a hears her share-desktop callbacks while recorder b listens on the second engine
 * in each test. Covers invitation, joining, applying, sync and query, refused operations, and
 * notices to alice's other device.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.group.GroupType;
import cube.service.group.model.GroupConfig;
import cube.service.sharedesktop.ShareDesktopExtListener;
import cube.service.sharedesktop.ShareDesktopService;
import cube.service.sharedesktop.model.QueryShareDeskeTop;
import cube.service.sharedesktop.model.ShareDesktop;
import cube.service.user.model.User;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShareDesktopTest extends CubeTestBase {

    private final Recorder a = new Recorder();

    private final Recorder b = new Recorder();

    private CubeEngine alice;

    private ShareDesktopService aliceSds;

    /**
     * Runs before each test, so alice and aliceSds are ready in every one.
     */
    @Before
    public void signInAlice() {
        this.alice = signedIn("alice");
        this.aliceSds = desktops(this.alice, this.a);
    }

    private ShareDesktopService desktops(CubeEngine engine, Recorder r) {
        engine.getShareDesktopService().addShareDesktopListener(r.of(ShareDesktopExtListener.class));
        return engine.getShareDesktopService();
    }

    /** alice's new share desktop with the members, made through the group service. */
    private ShareDesktop create(String... members) {
        GroupConfig config = new GroupConfig(GroupType.SHARE_DESKTOP, "screen");
        config.members = Arrays.asList(members);
        this.alice.getGroupService().create(config);
        // The group create is answered on the share-desktop listener with onShareDesktopCreated,
        // which passes the ShareDesktop first.
        return (ShareDesktop) this.a.await("onShareDesktopCreated")[0];
    }

    @Test
    public void invitedUserAccepts() {
        ShareDesktopService bob = desktops(signedIn("bob"), this.b);
        ShareDesktop sd = create();
        // onShareDesktopInvited gives the inviting user as its second argument.
        this.aliceSds.invite(sd.groupId, Collections.singletonList("bob"));
        assertEquals("alice", ((User) this.b.await("onShareDesktopInvited")[1]).cubeId);
        bob.acceptInvite(sd.groupId, "alice");
        // joined[1] is the new member and joined[2] the inviter.
        Object[] joined = this.a.await("onShareDesktopInviteJoined");
        assertEquals("bob", ((User) joined[1]).cubeId);
        assertEquals("alice", ((User) joined[2]).cubeId);
    }

    @Test
    public void joiningMemberHearsHostAndPort() {
        ShareDesktopService bob = desktops(signedIn("bob"), this.b);
        // bob is a member from creation, so his join needs no invite; he is told the host and the
        // share port, the port as a string.
        ShareDesktop sd = create("bob");
        bob.join(sd.groupId);
        Object[] connect = this.b.await("onShareDesktopConnectShared");
        assertEquals("127.0.0.1", connect[1]);
        assertEquals(String.valueOf(sd.sharePort), connect[2]);
        assertEquals("bob", ((ShareDesktop) this.a.await("onShareDesktopConnectShared")[0]).sdMembers.get(0).cubeId);
    }

    @Test
    public void applicantIsRejectedThenAccepted() {
        ShareDesktopService carol = desktops(signedIn("carol"), this.b);
        ShareDesktop sd = create();
        carol.applyJoin(sd.groupId);
        assertEquals("carol", ((User) this.a.await("onShareDesktopApplied")[1]).cubeId);
        // The rejection reaches carol with her own user as the third argument; her second
        // application is then accepted.
        this.aliceSds.rejectApply(sd.groupId, "carol");
        assertEquals("carol", ((User) this.b.await("onShareDesktopRejectApplied")[2]).cubeId);
        carol.applyJoin(sd.groupId);
        this.a.await("onShareDesktopApplied");
        this.aliceSds.acceptApply(sd.groupId, "carol");
        assertEquals("carol", ((User) this.a.await("onShareDesktopAcceptApplied")[2]).cubeId);
        assertEquals("alice", ((User) this.b.await("onShareDesktopApplyJoined")[1]).cubeId);
        // The applicant hears onShareDesktopApplyJoined, while onShareDesktopAcceptApplied goes
        // only to alice.
        assertFalse(this.b.heard("onShareDesktopAcceptApplied"));
    }

    @Test
    public void syncAndQueryListTheShareDesktops() {
        ShareDesktopService bob = desktops(signedIn("bob"), this.b);
        // Two desktops are made but bob is only in the second, so his sync lists one.
        create();
        ShareDesktop sd = create("bob");
        Recorder q = new Recorder();
        bob.syncShareDesktop(q.of(CubeCallback.class));
        List<ShareDesktop> synced = (List<ShareDesktop>) q.await("onSucceed")[0];
        assertEquals(1, synced.size());
        assertEquals(sd.groupId, synced.get(0).groupId);
        // Queries by desktop id, converted to a Long, and reads the share port back.
        bob.queryShareDesktop(Collections.singletonList(Long.valueOf(sd.desktopId)), q.of(CubeCallback.class));
        assertEquals(sd.sharePort, ((QueryShareDeskeTop) q.await("onSucceed")[0]).getSds().get(0).sharePort);
    }

    @Test
    public void refusedOperationsFail() {
        ShareDesktopService bob = desktops(signedIn("bob"), this.b);
        // An unknown group gives 404; a non-member's join and a non-owner's acceptApply each give
        // 403.
        bob.join("g0");
        assertEquals(404, ((CubeError) this.b.await("onShareDesktopFailed")[0]).code);
        ShareDesktop sd = create();
        bob.join(sd.groupId);
        assertEquals(403, ((CubeError) this.b.await("onShareDesktopFailed")[0]).code);
        bob.acceptApply(sd.groupId, "bob");
        assertEquals(403, ((CubeError) this.b.await("onShareDesktopFailed")[0]).code);
    }

    @Test
    public void otherDeviceHearsCreatedAndDestroyedOther() {
        // A second engine signed in as alice listens with b and hears the Other variants of create
        // and destroy.
        desktops(signedIn("alice"), this.b);
        ShareDesktop sd = create();
        assertEquals(sd.groupId, ((ShareDesktop) this.b.await("onShareDesktopCreatedOther")[0]).groupId);
        this.alice.getGroupService().destroy(sd.groupId);
        this.a.await("onShareDesktopDestroyed");
        this.b.await("onShareDesktopDestroyedOther");
    }
}
