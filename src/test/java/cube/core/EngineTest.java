/*
 * Tests the engine life cycle and the user and device services against the test server: starting
 * and stopping, failing with no server, signing in and out, a second device of the same user, and
 * device registration. Each test records listener callbacks with a Recorder and checks them
 * against the state the engine keeps in its session.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.CubeEngineListener;
import cube.service.common.CubeState;
import cube.service.common.model.CubeError;
import cube.service.common.model.DeviceInfo;
import cube.service.device.DeviceListener;
import cube.service.device.model.RegisterDevice;
import cube.service.user.UserListener;
import cube.service.user.UserState;
import cube.service.user.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

public class EngineTest extends CubeTestBase {

    @Test
    public void startsConnectsAndStops() {
        CubeEngine engine = CubeEngineAgent.createCubeEngine();
        Recorder r = new Recorder();
        engine.addCubeEngineListener(r.of(CubeEngineListener.class));
        // Config can also be set by key and value as strings, so the port goes in as text.
        engine.setCubeConfig("host", "127.0.0.1");
        engine.setCubeConfig("port", String.valueOf(this.server.getPort()));
        assertTrue(engine.startup(RuntimeEnvironment.getApplication()));
        r.await("onStarted");
        assertTrue(engine.isStarted());
        assertEquals(CubeState.READY, engine.getCubeEngineState());
        // Startup makes a cube/voice folder under the app's files folder.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cube/voice").isDirectory());
        engine.shutdown();
        r.await("onStopped");
        assertFalse(engine.isStarted());
        assertEquals(CubeState.STOP, engine.getSession().state);
    }

    @Test
    public void startupWithNoServerFails() {
        int port = this.server.getPort();
        // The server is stopped but its port kept, so the engine tries a port that nothing listens
        // on.
        this.server.stop();
        CubeEngine engine = CubeEngineAgent.createCubeEngine();
        Recorder r = new Recorder();
        engine.addCubeEngineListener(r.of(CubeEngineListener.class));
        engine.setCubeConfig("host", "127.0.0.1");
        engine.setCubeConfig("port", String.valueOf(port));
        assertFalse(engine.startup(RuntimeEnvironment.getApplication()));
        // Startup reports the failure both by returning false and by onFailed carrying the
        // connection-lost code.
        assertEquals(Connection.CODE_LOST, ((CubeError) r.await("onFailed")[0]).code);
        assertFalse(engine.isStarted());
    }

    @Test
    public void signsInAndRefusesAnEmptyPassword() {
        CubeEngine engine = startedEngine();
        Recorder r = new Recorder();
        engine.getUserService().addUserListener(r.of(UserListener.class));
        // An empty password fails sign-in and leaves the user state LoginFailed; the next attempt
        // with a password succeeds.
        engine.getUserService().login("alice", "");
        r.await("onUserFailed");
        assertEquals(UserState.LoginFailed, engine.getSession().userState);
        engine.getUserService().login("alice", "pw");
        assertEquals("alice", ((User) r.await("onLogin")[1]).cubeId);
        assertEquals(UserState.LoginSucceed, engine.getSession().userState);
        User me = new User("alice");
        me.displayName = "Alice";
        // update reports the changed user back through onUserUpdated with the new display name.
        engine.getUserService().update(me);
        assertEquals("Alice", ((User) r.await("onUserUpdated")[0]).displayName);
        engine.getUserService().logout();
        r.await("onLogout");
        // After logout the user state returns to None.
        assertEquals(UserState.None, engine.getSession().userState);
    }

    @Test
    public void secondDeviceOfTheSameUserShowsOnline() {
        CubeEngine first = signedIn("bob");
        Recorder r = new Recorder();
        first.getUserService().addUserListener(r.of(UserListener.class));
        CubeEngine second = signedIn("bob");
        // The first device hears the second come online, with the second device's id, distinct
        // from its own.
        DeviceInfo online = (DeviceInfo) r.await("onDeviceOnline")[0];
        assertEquals(second.getDeviceInfo().getDeviceId(), online.getDeviceId());
        assertNotEquals(first.getDeviceInfo().getDeviceId(), online.getDeviceId());

        Recorder q = new Recorder();
        first.getUserService().queryOnlineDevice(null, q.of(CubeCallback.class));
        // The query finds both of bob's devices online.
        assertEquals(2, ((List<?>) q.await("onSucceed")[0]).size());
        second.shutdown();
        // Once the second device shuts down, the first hears it go offline, with one device left
        // in the list.
        assertEquals(1, ((List<?>) r.await("onDeviceOffline")[1]).size());
    }

    @Test
    public void registersADevice() {
        CubeEngine engine = startedEngine();
        Recorder r = new Recorder();
        engine.getDeviceService().addDeviceListener(r.of(DeviceListener.class));
        // Registering under an empty name fails; under "phone-1" it gives this device's info and a
        // device user carrying that id and a token.
        engine.getDeviceService().register("");
        r.await("onDeviceFailed");
        engine.getDeviceService().register("phone-1");
        Object[] args = r.await("onRegister");
        assertEquals(engine.getDeviceInfo().getDeviceId(), ((DeviceInfo) args[0]).getDeviceId());
        assertEquals("phone-1", ((RegisterDevice.DeviceUser) args[1]).cubeId);
        assertNotNull(((RegisterDevice.DeviceUser) args[1]).cubeToken);
    }
}
