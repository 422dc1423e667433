/*
 * Owns the configuration, the session, the connection and one instance of each service, all built
 * in the constructor. register records each service and the action areas it hears, and onNotice
 * routes each incoming action to the services of its area, taken from the text before the first
 * dot. startup prepares the resource folder, connects, then tells the services and the engine
 * listeners. shutdown and a lost connection (onClosed) each check and clear the started flag under
 * the lock, so only one of them goes on to stop the services, clear the call and conference, and
 * set STOP.
 */
package cube.core;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.NonNull;

import cube.service.CubeEngine;
import cube.service.call.CallService;
import cube.service.common.CubeEngineListener;
import cube.service.common.CubeState;
import cube.service.common.model.CubeConfig;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeSession;
import cube.service.common.model.DeviceInfo;
import cube.service.conference.ConferenceService;
import cube.service.contact.ContactService;
import cube.service.device.DeviceService;
import cube.service.file.FileManagerService;
import cube.service.group.GroupService;
import cube.service.instruction.InstructionService;
import cube.service.live.LiveChannelService;
import cube.service.media.MediaService;
import cube.service.message.MessageService;
import cube.service.recent.RecentSessionService;
import cube.service.setting.SettingService;
import cube.service.sharedesktop.ShareDesktopService;
import cube.service.user.UserService;
import cube.service.user.model.Location;
import cube.service.user.model.User;
import cube.service.whiteboard.WhiteboardService;
import cube.utils.ApiSpUtil;
import cube.utils.CubeInitUtil;
import cube.utils.log.LogUtil;

import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The engine: keeps the configuration, the session and the connection, and hands out one service
 * of each kind, each made with this engine.
 */
public class EngineRoot extends CubeEngine implements Connection.NoticeHandler {

    private final static String TAG = "EngineRoot";

    /** Counts the engines of this process, so that each plays a device of its own. */
    private final static AtomicInteger ENGINES = new AtomicInteger();

    /**
     * Numbers start at 1, so the first engine of the process gets 1 and its device id has no
     * suffix.
     */
    private final int engineNumber = ENGINES.incrementAndGet();

    /**
     * A copy-on-write list lets listeners be added or removed while fireEngine is walking it.
     */
    private final List<CubeEngineListener> engineListeners = new CopyOnWriteArrayList<>();

    /**
     * Services are kept in registration order, and fireServices tells them of start and stop in
     * that order.
     */
    private final List<ServiceBase<?>> services = new CopyOnWriteArrayList<>();

    /** The services that hear each action area's notices. */
    private final Map<String, List<ServiceBase<?>>> areas = new ConcurrentHashMap<>();

    /**
     * The connection is built with this engine, which implements Connection.NoticeHandler for
     * notices and closing.
     */
    private final Connection connection = new Connection(this);

    private final CubeSession session = new CubeSession();

    /**
     * setCubeConfig(CubeConfig) can replace this object; startup reads host, port and resourceDir
     * from whichever one is set when it runs.
     */
    private CubeConfig config = new CubeConfig();

    private Context context;

    private File resourceDir;

    /**
     * The flag is volatile so that isStarted sees the latest value without the lock, while every
     * write is made under synchronized(this).
     */
    private volatile boolean started = false;

    private final UserServiceImpl userService;

    private final DeviceServiceImpl deviceService;

    private CallService callService;

    private MessageService messageService;

    private RecentSessionService recentSessionService;

    private GroupService groupService;

    private MediaService mediaService;

    private ConferenceService conferenceService;

    private WhiteboardService whiteboardService;

    private LiveChannelService liveChannelService;

    private InstructionService instructionService;

    private ShareDesktopService shareDesktopService;

    private FileManagerService fileManagerService;

    private ContactService contactService;

    private SettingService settingService;

    /**
     * The session's user is set before any service is built.
     */
    public EngineRoot() {
        this.session.user = new User();
        this.userService = new UserServiceImpl(this);
        this.deviceService = new DeviceServiceImpl(this);
        this.fileManagerService = new FileManagerServiceImpl(this);
        this.groupService = new GroupServiceImpl(this);
        this.shareDesktopService = new ShareDesktopServiceImpl(this);
        this.callService = new CallServiceImpl(this);
        this.mediaService = new MediaServiceImpl(this);
        this.conferenceService = new ConferenceServiceImpl(this);
        this.liveChannelService = new LiveChannelServiceImpl(this);
        this.whiteboardService = new WhiteboardServiceImpl(this);
        this.contactService = new ContactServiceImpl(this);
        this.settingService = new SettingServiceImpl(this);
        this.instructionService = new InstructionServiceImpl(this);
        this.messageService = new MessageServiceImpl(this);
        this.recentSessionService = new RecentSessionServiceImpl(this);
    }

    /**
     * A service can name several areas. A service that names none still hears start and stop but
     * gets no notices, and registering one service twice makes it hear each event twice.
     */
    void register(ServiceBase<?> service, String... areaNames) {
        this.services.add(service);
        for (String area : areaNames) {
            this.areas.computeIfAbsent(area, a -> new CopyOnWriteArrayList<>()).add(service);
        }
    }

    void request(String action, JSONObject data, Connection.Callback callback) {
        this.connection.request(action, data, callback);
    }

    List<ServiceBase<?>> getServices() {
        return this.services;
    }

    Connection getConnection() {
        return this.connection;
    }

    /** The resource folder that startup made, or null before it. */
    public File getResourceDir() {
        return this.resourceDir;
    }

    /**
     * This device's id: the one ApiSpUtil keeps, with the engine's number after it for every engine
     * of the process past the first.
     */
    public String getDeviceId() {
        String id = ApiSpUtil.getDeviceId();
        // For example, with a stored id "abc" the first engine gives "abc" and the third gives
        // "abc-3".
        return this.engineNumber == 1 ? id : id + "-" + this.engineNumber;
    }

    @Override
    public void addCubeEngineListener(CubeEngineListener listener) {
        // Null and duplicate listeners are ignored, so each listener hears each event once.
        if (listener != null && !this.engineListeners.contains(listener)) {
            this.engineListeners.add(listener);
        }
    }

    @Override
    public void removeCubeEngineListener(CubeEngineListener listener) {
        this.engineListeners.remove(listener);
    }

    /**
     * Unlike fireServices, a listener that throws here stops the loop and the exception reaches
     * the caller.
     */
    private void fireEngine(Consumer<CubeEngineListener> call) {
        for (CubeEngineListener l : this.engineListeners) {
            call.accept(l);
        }
    }

    /**
     * Each service is caught on its own, so one that throws does not keep the later services from
     * hearing start or stop.
     */
    private void fireServices(Consumer<ServiceBase<?>> call) {
        for (ServiceBase<?> s : this.services) {
            try {
                call.accept(s);
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "a service failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * The state is stored before listeners hear of it, so getCubeEngineState called inside
     * onStateChange already returns the new state.
     */
    private void setState(CubeState state) {
        this.session.state = state;
        fireEngine(l -> l.onStateChange(state));
    }

    @Override
    public synchronized boolean startup(@NonNull Context context) {
        if (this.started) {
            return true;
        }
        this.context = context;
        ApiSpUtil.init(context);
        // A configured resourceDir wins; otherwise the folder is "cube" under the app's files
        // folder.
        this.resourceDir = this.config.resourceDir != null ? new File(this.config.resourceDir)
                : new File(context.getFilesDir(), "cube");
        CubeInitUtil.initFileDir(this.resourceDir);
        ApiSpUtil.setResourcePath(this.resourceDir.getAbsolutePath());
        // START is set before the connect attempt, so listeners see START then READY on success,
        // or START then STOP on failure.
        setState(CubeState.START);
        // A missing host counts as unreachable and no connection is tried; the error message then
        // shows "null" before the port.
        if (this.config.host == null || !this.connection.connect(this.config.host, this.config.port)) {
            setState(CubeState.STOP);
            CubeError error = new CubeError(Connection.CODE_LOST,
                    "Can't reach the server at " + this.config.host + ":" + this.config.port);
            fireEngine(l -> l.onFailed(error));
            return false;
        }
        // The flag is set before the services hear onStarted, so isStarted is already true inside
        // their callbacks.
        this.started = true;
        fireServices(ServiceBase::onStarted);
        setState(CubeState.READY);
        fireEngine(CubeEngineListener::onStarted);
        return true;
    }

    @Override
    public void shutdown() {
        // Only the check and clear hold the lock. If shutdown and onClosed race, just one of them
        // sees started as true and runs stopped.
        synchronized (this) {
            if (!this.started) {
                return;
            }
            this.started = false;
        }
        // The flag is cleared before closing, so an onClosed that this close brings about finds
        // started false and fires no failure.
        this.connection.close();
        stopped();
        fireEngine(CubeEngineListener::onStopped);
    }

    /**
     * Shared by shutdown and a lost connection. Services hear onStopped first, then the call and
     * conference are cleared, and STOP is set last.
     */
    private void stopped() {
        fireServices(ServiceBase::onStopped);
        this.session.clearCall();
        this.session.clearConference();
        setState(CubeState.STOP);
    }

    @Override
    public void onNotice(String action, JSONObject data) {
        // For example, "contact.top" is routed to the "contact" services. An action with no dot,
        // or one that starts with a dot, is looked up whole.
        int dot = action.indexOf('.');
        List<ServiceBase<?>> heard = this.areas.get(dot > 0 ? action.substring(0, dot) : action);
        // An area that no service registered makes the notice go nowhere.
        for (ServiceBase<?> service : heard != null ? heard : java.util.Collections.<ServiceBase<?>>emptyList()) {
            service.onNotice(action, data);
        }
    }

    @Override
    public void onClosed() {
        boolean lost;
        synchronized (this) {
            // The failure is reported only when the engine was started; a close after shutdown, or
            // before startup finished, stays silent.
            lost = this.started;
            this.started = false;
        }
        if (lost) {
            stopped();
            // This uses the same error code that startup reports when it can't connect.
            CubeError error = new CubeError(Connection.CODE_LOST, "Connection lost");
            fireEngine(l -> l.onFailed(error));
        }
    }

    @Override
    public boolean isStarted() {
        return this.started;
    }

    @Override
    public void setDebug(boolean isDebug) {
        LogUtil.setDebug(isDebug);
    }

    @Override
    public void setCubeConfig(@NonNull String key, @NonNull String value) {
        // This changes the current config object in place. Startup reads its settings only when it
        // runs, so a change made after a successful startup has no effect on host, port or folder.
        this.config.set(key, value);
    }

    @Override
    public void setCubeConfig(@NonNull CubeConfig cubeConfig) {
        this.config = cubeConfig;
    }

    @Override
    public CubeConfig getCubeConfig() {
        return this.config;
    }

    @Override
    public CubeSession getSession() {
        return this.session;
    }

    @Override
    public CubeState getCubeEngineState() {
        return this.session.state;
    }

    @Override
    public UserService getUserService() {
        return this.userService;
    }

    @Override
    public CallService getCallService() {
        return this.callService;
    }

    @Override
    public MessageService getMessageService() {
        return this.messageService;
    }

    @Override
    public RecentSessionService getRecentSessionService() {
        return this.recentSessionService;
    }

    @Override
    public GroupService getGroupService() {
        return this.groupService;
    }

    @Override
    public MediaService getMediaService() {
        return this.mediaService;
    }

    @Override
    public ConferenceService getConferenceService() {
        return this.conferenceService;
    }

    @Override
    public WhiteboardService getWhiteboardService() {
        return this.whiteboardService;
    }

    @Override
    public LiveChannelService getLiveChannelService() {
        return this.liveChannelService;
    }

    @Override
    public InstructionService getInstructionService() {
        return this.instructionService;
    }

    @Override
    public ShareDesktopService getShareDesktopService() {
        return this.shareDesktopService;
    }

    @Override
    public FileManagerService getFileManagerService() {
        return this.fileManagerService;
    }

    @Override
    public ContactService getContactService() {
        return this.contactService;
    }

    @Override
    public SettingService getSettingService() {
        return this.settingService;
    }

    @Override
    public DeviceService getDeviceService() {
        return this.deviceService;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        // A new DeviceInfo is built on each call from the build model, the Android release and
        // getDeviceId.
        return new DeviceInfo(Build.MODEL, Build.VERSION.RELEASE, "Android", getDeviceId());
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public Location getLocation() {
        // The context is null before startup, so there is no location to give yet.
        if (this.context == null) {
            return null;
        }
        LocationManager lm = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only enabled providers are asked, and only for their cached last fix: the first
            // provider that has one wins, and none gives null.
            for (String provider : lm.getProviders(true)) {
                android.location.Location l = lm.getLastKnownLocation(provider);
                if (l != null) {
                    return new Location(l.getLatitude(), l.getLongitude());
                }
            }
        } catch (SecurityException e) {
            // Without location permission the error is logged and the method returns null.
            LogUtil.e(TAG, "no location permission: " + e.getMessage());
        }
        return null;
    }
}
