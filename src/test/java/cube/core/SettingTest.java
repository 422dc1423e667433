/*
 * Tests settings and top contacts across engines signed in as the same or as different users. A
 * change made on one engine is heard through SettingListener or CubeContactListener callbacks on
 * another and then shows in that engine's getSetting(). Each test awaits those callbacks before
 * reading state, since the effects are only checked once the matching call has arrived.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.contact.CubeContactListener;
import cube.service.contact.model.CubeContact;
import cube.service.setting.Setting;
import cube.service.setting.SettingListener;
import cube.service.user.UserListener;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingTest extends CubeTestBase {

    private final Recorder r = new Recorder();

    /**
     * Returns the top contact names in the order the onSucceed list gives them.
     */
    private List<String> topContacts(CubeEngine e) {
        Recorder q = new Recorder();
        e.getContactService().queryTopContacts(q.of(CubeCallback.class));
        List<String> names = new ArrayList<>();
        for (Object c : (List<?>) q.await("onSucceed")[0]) {
            names.add(((CubeContact) c).getName());
        }
        return names;
    }

    private void listen(CubeEngine e, Recorder rec) {
        e.getSettingService().addSettingListener(rec.of(SettingListener.class));
    }

    @Test
    public void setsTopContactsNewestFirst() {
        CubeEngine alice = signedIn("alice");
        alice.getContactService().addContactListener(r.of(CubeContactListener.class));
        // setTop returns true once the request is made, and the top flag arrives as 1 in
        // onContactTop.
        assertTrue(alice.getContactService().setTop("bob", true));
        assertEquals(1, ((CubeContact) r.await("onContactTop")[0]).getTop());
        alice.getContactService().setTop("carol", true);
        r.await("onContactTop");
        // The later-topped carol comes before bob.
        assertEquals(List.of("carol", "bob"), topContacts(alice));
        alice.getContactService().setTop("bob", false);
        // Untopping gives flag 0 and drops bob from the list.
        assertEquals(0, ((CubeContact) r.await("onContactTop")[0]).getTop());
        assertEquals(List.of("carol"), topContacts(alice));
    }

    @Test
    public void notifyConfigAndMuteReachTheSecondDevice() {
        CubeEngine first = signedIn("alice");
        // Two engines for alice act as two devices, and only the second listens.
        CubeEngine second = signedIn("alice");
        listen(second, r);
        Setting.NotifyConfig notify = new Setting.NotifyConfig();
        notify.isSound = true;
        first.getSettingService().updateNotifyConfig(notify);
        first.getSettingService().addMuteSession("bob");
        assertTrue(((Setting.NotifyConfig) r.await("onNotifyConfigUpdated")[0]).isSound);
        Object[] muted = r.await("onMuteSessionAdded");
        // onMuteSessionAdded passes the whole mute map first and the added id second.
        assertEquals("bob", muted[1]);
        assertTrue(((Map<?, ?>) muted[0]).containsKey("bob"));
        assertTrue(second.getSettingService().getSetting().notify.isSound);
        assertTrue(second.getSettingService().getSetting().muteMap.containsKey("bob"));
    }

    @Test
    public void syncOnAFreshEngineGivesTheSameSetting() throws Exception {
        CubeEngine first = signedIn("alice");
        listen(first, r);
        Setting.DisturbConfig disturb = new Setting.DisturbConfig();
        disturb.startTime = "22:00";
        first.getSettingService().updateDisturbConfig(disturb);
        first.getSettingService().updateDeviceTokenConfig("token-1");
        first.getSettingService().addTopSession("g1");
        // All three updates are awaited before the fresh engine is made, so the sync sees them.
        r.await("onDisturbConfigUpdated");
        r.await("onDeviceTokenUpdated");
        r.await("onTopSessionAdded");
        CubeEngine fresh = signedIn("alice");
        Recorder f = new Recorder();
        listen(fresh, f);
        // onSettingSynced passes the synced setting first and its update time second.
        fresh.getSettingService().syncSetting();
        Object[] synced = f.await("onSettingSynced");
        assertEquals(first.getSettingService().getSetting().toString(), synced[0].toString());
        assertEquals(((Setting) synced[0]).updateTime, synced[1]);
        assertEquals(synced[0], fresh.getSettingService().getSetting());
        // writeObject throws if anything reachable from the synced setting is not Serializable.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(synced[0]);
    }

    @Test
    public void removalsAndContactsReachTheOtherDeviceAndSignOutClears() {
        CubeEngine first = signedIn("alice");
        CubeEngine second = signedIn("alice");
        listen(second, r);
        second.getContactService().addContactListener(r.of(CubeContactListener.class));
        first.getSettingService().addTopSession("g1");
        first.getSettingService().addTopSession("g2");
        // g1 is added and then removed, so the removed callback's map holds only g2; bob is muted
        // and unmuted, leaving an empty mute map.
        first.getSettingService().removeTopSession("g1");
        first.getSettingService().addMuteSession("bob");
        first.getSettingService().removeMuteSession("bob");
        first.getContactService().setTop("bob", true);
        assertEquals(Set.of("g2"), ((Map<?, ?>) r.await("onTopSessionRemoved")[0]).keySet());
        assertTrue(((Map<?, ?>) r.await("onMuteSessionRemoved")[0]).isEmpty());
        assertEquals("bob", ((CubeContact) r.await("onContactTop")[0]).getName());

        Recorder u = new Recorder();
        second.getUserService().addUserListener(u.of(UserListener.class));
        second.getUserService().logout();
        u.await("onLogout");
        // After logout the second device's top map is null.
        assertNull(second.getSettingService().getSetting().topMap);
    }

    @Test
    public void refusalsReachTheFailureCallbacks() {
        CubeEngine alice = signedIn("alice");
        listen(alice, r);
        alice.getContactService().addContactListener(r.of(CubeContactListener.class));
        // An empty id is still accepted as a request, returning true, and then fails through
        // onContactFailed; an empty mute id fails through onSettingFailed.
        assertTrue(alice.getContactService().setTop("", true));
        r.await("onContactFailed");
        alice.getSettingService().addMuteSession("");
        r.await("onSettingFailed");
        alice.shutdown();
        // After shutdown setTop returns false at once.
        assertFalse(alice.getContactService().setTop("bob", true));
    }
}
