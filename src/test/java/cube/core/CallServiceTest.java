/*
 * Tests calls between engines signed in to the test server, each engine's call listener feeding a
 * Recorder whose await gives the arguments of the named callback. ring drives a call from alice to
 * bob up to ringing and is the starting point for most tests. Further sign-ins of the same user
 * act as extra devices, which hear the "Other" callbacks. Tests check both callback arguments and
 * the session state each engine keeps, such as its current call and its calls by peer.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceView;

import cube.service.CubeEngine;
import cube.service.call.CallAction;
import cube.service.call.CallExtListener;
import cube.service.call.CallListener;
import cube.service.call.CallState;
import cube.service.call.model.CallSession;
import cube.service.common.model.CubeError;
import cube.service.user.model.User;

import org.junit.Before;
import org.junit.Test;

public class CallServiceTest extends CubeTestBase {

    private CubeEngine alice;

    private CubeEngine bob;

    private final Recorder a = new Recorder();

    private final Recorder b = new Recorder();

    @Before
    public void signIn() {
        // Fresh engines are signed in for every test against the server the base class starts, so
        // no call state carries over between tests.
        this.alice = signedIn("alice");
        this.bob = signedIn("bob");
        this.alice.getCallService().addCallListener(this.a.of(CallListener.class));
        this.bob.getCallService().addCallListener(this.b.of(CallListener.class));
    }

    /** Alice calls bob; gives bob's session of the call once alice hears it ring. */
    private CallSession ring() {
        assertTrue(this.alice.getCallService().makeCall("bob", true));
        // Waits for each step in turn: alice places the call and sees progress, bob is told of the
        // new call, then alice hears it ring.
        this.a.await("onCall");
        this.a.await("onCallProgress");
        CallSession callee = (CallSession) this.b.await("onNewCall")[0];
        this.a.await("onCallRinging");
        return callee;
    }

    @Test
    public void callRingsThePeer() {
        // A second alice device with the extended listener should hear the call as onCallOther but
        // keep no current call of its own.
        CubeEngine alice2 = signedIn("alice");
        Recorder other = new Recorder();
        alice2.getCallService().addCallListener(other.of(CallExtListener.class));
        // Bob's session names the caller, alice, as its peer, while alice's device hears bob as
        // the peer.
        assertEquals("alice", ring().callPeer);
        assertEquals("bob", ((CallSession) other.await("onCallOther")[0]).callPeer);
        assertNull(alice2.getSession().call);
        CallSession call = this.alice.getSession().call;
        assertEquals(CallState.Ringing, call.callState);
        // The current call and the per-peer map must hold the same session object.
        assertSame(call, this.alice.getSession().callSessions.get("bob"));
    }

    @Test
    public void answerConnectsBothSides() {
        ring();
        assertTrue(this.bob.getCallService().answerCall("alice"));
        // Bob's connected callback gives his session, now InCall; alice's gives the peer user as
        // its second argument.
        assertEquals(CallState.InCall, ((CallSession) this.b.await("onCallConnected")[0]).callState);
        assertEquals("bob", ((User) this.a.await("onCallConnected")[1]).cubeId);
    }

    @Test
    public void hangingUpEndsBothSides() {
        ring();
        this.bob.getCallService().answerCall("alice");
        this.a.await("onCallConnected");
        assertTrue(this.alice.getCallService().terminateCall("bob"));
        // The callee learns why the call ended through the action, BYE, and the caller through the
        // state, End; afterwards neither session keeps a current call.
        assertEquals(CallAction.BYE, ((CallSession) this.b.await("onCallEnded")[0]).action);
        assertEquals(CallState.End, ((CallSession) this.a.await("onCallEnded")[0]).callState);
        assertNull(this.alice.getSession().call);
        assertNull(this.bob.getSession().call);
    }

    @Test
    public void callingSomeoneNotSignedInFails() {
        this.alice.getCallService().makeCall("carol", true);
        // Error 404 when the callee has no signed-in device; the failed attempt leaves no current
        // call behind.
        assertEquals(404, ((CubeError) this.a.await("onCallFailed")[1]).code);
        assertNull(this.alice.getSession().call);
    }

    @Test
    public void answerOnOneDeviceStopsTheOthersRinging() {
        Recorder ext = new Recorder();
        Recorder plain = new Recorder();
        CubeEngine bob2 = signedIn("bob");
        CubeEngine bob3 = signedIn("bob");
        // bob2 listens with the extended interface and bob3 with the plain one, so the test sees
        // both ways another device hears an answer: ANSWER_BY_OTHER through onCallConnectedOther,
        // and onCallEndedOther with no call kept.
        bob2.getCallService().addCallListener(ext.of(CallExtListener.class));
        bob3.getCallService().addCallListener(plain.of(CallListener.class));
        ring();
        this.bob.getCallService().answerCall("alice");
        assertEquals(CallAction.ANSWER_BY_OTHER, ((CallSession) ext.await("onCallConnectedOther")[0]).action);
        plain.await("onCallEndedOther");
        assertNull(bob3.getSession().call);
        this.a.await("onCallConnected");
    }

    @Test
    public void refusingOnOneDeviceCancelsForTheCallerAndEndsTheOthers() {
        Recorder other = new Recorder();
        CubeEngine bob2 = signedIn("bob");
        bob2.getCallService().addCallListener(other.of(CallListener.class));
        ring();
        // Ending a call with a peer that has no call returns false.
        assertFalse(this.bob.getCallService().terminateCall("carol"));
        assertTrue(this.bob.getCallService().terminateCall("alice"));
        // Refusing a ringing call reaches alice as CANCEL and bob's other device as
        // CANCEL_BY_OTHER; after that, answering the same call returns false.
        assertEquals(CallAction.CANCEL, ((CallSession) this.a.await("onCallEnded")[0]).action);
        assertEquals(CallAction.CANCEL_BY_OTHER, ((CallSession) other.await("onCallEndedOther")[0]).action);
        this.b.await("onCallEnded");
        assertFalse(this.bob.getCallService().answerCall("alice"));
    }

    @Test
    public void aUserInACallIsBusy() {
        ring();
        // makeCall returns false while alice's call to bob is still ringing.
        assertFalse(this.alice.getCallService().makeCall("carol", true));
        CubeEngine carol = signedIn("carol");
        Recorder c = new Recorder();
        carol.getCallService().addCallListener(c.of(CallListener.class));
        // Carol's request itself is accepted; bob's busy state comes back afterwards as error 486
        // through onCallFailed.
        assertTrue(carol.getCallService().makeCall("bob", false));
        assertEquals(486, ((CubeError) c.await("onCallFailed")[1]).code);
    }

    @Test
    public void localViewShowsTheCameraPreview() {
        SurfaceView view = (SurfaceView) this.alice.getCallService().getLocalView();
        // The view's surface is reported created first; the camera is then expected to be
        // previewing onto this view's holder.
        MediaServiceTest.surfaceCreated(view);
        android.hardware.Camera camera = ((MediaServiceImpl) this.alice.getMediaService()).camera;
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(view.getHolder(), shadowOf(camera).getPreviewDisplay());
    }
}
