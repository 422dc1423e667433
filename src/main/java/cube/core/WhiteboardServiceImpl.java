/*
 * Manages whiteboards, which the server keeps as groups of type share_wb, and the single
 * WhiteboardView this device draws on. Membership requests go out with a callback from answer(),
 * which on success feeds the answer to heard() as the notice the other devices receive, so own
 * results and remote notices share one path. For this device's own create, join or accepted
 * invite, heard() calls enter(), which makes that board current and replays its records into the
 * view on the main thread. Local drawing reaches the server through send(), the view's change
 * callback, and remote strokes are applied only for the current board.
 */
package cube.core;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.group.GroupType;
import cube.service.group.model.Member;
import cube.service.message.model.WhiteboardFrameMessage;
import cube.service.user.model.User;
import cube.service.whiteboard.WhiteboardExtListener;
import cube.service.whiteboard.WhiteboardListener;
import cube.service.whiteboard.WhiteboardService;
import cube.service.whiteboard.model.WhiteBoardInfo;
import cube.service.whiteboard.model.Whiteboard;
import cube.service.whiteboard.model.WhiteboardConfig;
import cube.service.whiteboard.model.WhiteboardFile;
import cube.service.whiteboard.model.WhiteboardSlide;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Whiteboards, each a group of type share_wb on the server: their sessions, the view that this
 * device draws on, the changes that go between the members' views, shared files as slides, pages
 * and the server's records of the changes. The view belongs to the whiteboard last created or
 * joined here.
 */
public class WhiteboardServiceImpl extends ServiceBase<WhiteboardListener> implements WhiteboardService {

    /**
     * Type tokens keep the generic element types for Gson: SLIDES for file listings, and SHAPES
     * for reading an exported board back in.
     */
    private final static Type SLIDES = new TypeToken<List<WhiteboardSlide>>() { }.getType();

    private final static Type SHAPES = new TypeToken<List<WhiteboardView.Shape>>() { }.getType();

    /** The whiteboard this device is in, or null. */
    private volatile Whiteboard current;

    /** Made on first use; main thread only. */
    private WhiteboardView view;

    public WhiteboardServiceImpl(EngineRoot engine) {
        // Hears only the "wb" area, which all the whiteboard notices handled in heard() belong to.
        super(engine, "wb");
    }

    @Override
    public void addWhiteboardListener(WhiteboardListener listener) {
        addListener(listener);
    }

    @Override
    public void removeWhiteboardListener(WhiteboardListener listener) {
        removeListener(listener);
    }

    @Override
    public void create(WhiteboardConfig config) {
        // The board used for a failure report carries only the display name, since its id comes
        // from the server's answer.
        request("wb.create", json("config", toJson(config)),
                answer("wb.created", new Whiteboard(GroupType.SHARE_WB, config.displayName)));
    }

    @Override
    public void destroy(String groupId) {
        // named() gives failures a board that carries just the id; a successful answer is heard as
        // "wb.destroyed", which also empties the view when that board is current.
        request("wb.destroy", json("groupId", groupId), answer("wb.destroyed", named(groupId)));
    }

    @Override
    public void join(String groupId) {
        request("wb.join", json("groupId", groupId), answer("wb.joined", named(groupId)));
    }

    @Override
    public void quit(String groupId) {
        request("wb.quit", json("groupId", groupId), answer("wb.quited", named(groupId)));
    }

    @Override
    public void inviteMembers(String groupId, List<String> members) {
        request("wb.invite", json("groupId", groupId, "members", members), answer("wb.invited", named(groupId)));
    }

    @Override
    public void rejectInvite(String groupId, String inviterId) {
        request("wb.reject", json("groupId", groupId, "inviter", inviterId),
                answer("wb.inviteRejected", named(groupId)));
    }

    @Override
    public void acceptInvite(String groupId, String inviterId) {
        request("wb.accept", json("groupId", groupId, "inviter", inviterId),
                answer("wb.inviteAccepted", named(groupId)));
    }

    @Override
    public void setLineWeight(int weight) {
        // The tool and style setters only change the view's fields, creating the view on first
        // use; nothing is sent from here.
        view().weight = weight;
    }

    @Override
    public void setLineColor(String color) {
        view().color = color;
    }

    @Override
    public void selectPencil() {
        view().tool = WhiteboardView.PENCIL;
    }

    @Override
    public void selectText() {
        view().tool = WhiteboardView.TEXT;
    }

    @Override
    public void selectRect() {
        view().tool = WhiteboardView.RECT;
    }

    @Override
    public void selectEllipse() {
        view().tool = WhiteboardView.ELLIPSE;
    }

    @Override
    public void selectArrow() {
        view().tool = WhiteboardView.ARROW;
    }

    @Override
    public void unSelect() {
        // A null tool leaves no tool selected.
        view().tool = null;
    }

    @Override
    public void undo() {
        view().undo();
    }

    @Override
    public void redo() {
        view().redo();
    }

    @Override
    public void erase() {
        // Erasing selects the eraser tool; it removes nothing by itself.
        view().tool = WhiteboardView.ERASER;
    }

    @Override
    public void cleanup() {
        view().cleanup();
    }

    @Override
    public void zoom(float ratio) {
        view().zoom(ratio);
    }

    @Override
    public Float getZoomRatio() {
        return view().zoom;
    }

    @Override
    public void setBackgroundColor(String color) {
        view().background(color);
    }

    @Override
    public View getView() {
        return view();
    }

    @Override
    public void shareFile(String filePath) {
        shareFile(new File(filePath));
    }

    @Override
    public void shareFile(File file) {
        // The board is captured now, so the share goes to the board that was current at the call
        // even if another board is entered during the upload.
        Whiteboard wb = this.current;
        // A random key names the upload, and the same key is sent in "wb.share" once the upload
        // completes.
        String key = "wb-" + UUID.randomUUID();
        new FileTransfer(this.engine, key, file, true, new FileTransfer.Listener() {
            @Override
            public void onProgress(long done, long total) {
            }

            @Override
            public void onCompleted() {
                // The share is announced only after the upload completes; its answer is heard as
                // "wb.shared", which updates current when it is the same board.
                request("wb.share", json("groupId", idOf(wb), "key", key, "name", file.getName()),
                        answer("wb.shared", wb));
            }

            @Override
            public void onFailed(CubeError error) {
                // Progress is ignored; an upload failure reaches listeners with the captured
                // board, which is null when no board was current.
                fire(l -> l.onWhiteboardFailed(wb, error));
            }
        }).start();
    }

    @Override
    public void listFile(String wbId, CubeCallback<List<WhiteboardSlide>> callback) {
        request("wb.files", json("groupId", wbId), (answer, error) -> {
            if (error != null) {
                callback.onFailed(error);
            } else {
                callback.onSucceed(fromJson(answer.optJSONArray("slides"), SLIDES));
            }
        });
    }

    @Override
    public void nextPage() {
        // The next page is worked out from the view's page, but the view moves only when the
        // "wb.paged" answer or notice arrives: on page 2, nextPage asks for page 3 and prevPage
        // for page 1.
        gotoPage(view().page + 1);
    }

    @Override
    public void prevPage() {
        gotoPage(view().page - 1);
    }

    /** Moves every member's view to the page; a page that doesn't exist is refused. */
    @Override
    public void gotoPage(int page) {
        Whiteboard wb = this.current;
        // With no current board, the groupId sent is null.
        request("wb.page", json("groupId", idOf(wb), "page", page), answer("wb.paged", wb));
    }

    /** The shapes of every page, as whiteboard text packed into a .cwb file: its path, or a failure when it can't be written. */
    @Override
    public void exportWhiteboard(CubeCallback<String> callback) {
        // The view's shapes on all pages are written as JSON text into a frame message, and the
        // path of that message's file is what the caller gets back.
        WhiteboardFrameMessage frame = new WhiteboardFrameMessage(GSON.toJson(view().shapes));
        if (frame.getFile() == null) {
            callback.onFailed(new CubeError(500, "Can't write the whiteboard file"));
            return;
        }
        callback.onSucceed(frame.getFile().getAbsolutePath());
    }

    /** Adds the shapes of an exported .cwb file to the board, as one change: true, or false for another file. */
    @Override
    public void importWhiteboard(String filePath, CubeCallback<Boolean> callback) {
        List<WhiteboardView.Shape> shapes;
        try {
            // Any runtime failure while reading or parsing counts as a file of another kind, so
            // the callback gets false through onSucceed rather than a call to onFailed.
            String text = new WhiteboardFrameMessage(new File(filePath), null, null).decode().getWhiteboard();
            shapes = GSON.fromJson(text, SHAPES);
        } catch (RuntimeException e) {
            shapes = null;
        }
        if (shapes != null) {
            // The imported shapes are applied to the view as one ADD change.
            view().perform(new WhiteboardView.Change(WhiteboardView.ADD, shapes, null));
        }
        callback.onSucceed(shapes != null);
    }

    /** The whiteboard's changes after (or before) anchorDate, to onWhiteboardRecords. */
    @Override
    public void queryRecords(String wbId, boolean after, long anchorDate) {
        // named(wbId) only labels a failure; the records arrive as a listener call, not through a
        // callback.
        request("wb.records", json("groupId", wbId, "after", after, "anchor", anchorDate), records(named(wbId)));
    }

    /** The changes from startTime to endTime of the signed-in user's whiteboards named description. */
    @Override
    public void queryHistoryRecords(String description, long startTime, long endTime) {
        // No board is named for a failure here, so onWhiteboardFailed gets null.
        request("wb.history", json("description", description, "start", startTime, "end", endTime), records(null));
    }

    /** Whether the signed-in user is one of the whiteboard's members. */
    @Override
    public boolean isSelf(Whiteboard wb) {
        // Compares each member's cubeId with the signed-in user's; an empty member list gives
        // false.
        for (Member m : wb.members) {
            if (m.cubeId.equals(this.engine.getSession().user.cubeId)) {
                return true;
            }
        }
        return false;
    }

    /** The whiteboards of those ids; the second argument has no stated meaning and is not sent. */
    @Override
    public void queryWhiteboardByGroupId(List<String> groupIds, String s, CubeCallback<WhiteBoardInfo> callback) {
        request("wb.query", json("groupIds", groupIds), WhiteBoardInfo.class, callback);
    }

    /** The whiteboards that cubeId is a member of, page number (from 0) of pages of size. */
    @Override
    public void queryWhiteboardByCubeId(String cubeId, int number, int size, CubeCallback<WhiteBoardInfo> callback) {
        request("wb.queryByCubeId", json("cubeId", cubeId, "page", number, "size", size), WhiteBoardInfo.class,
                callback);
    }

    @Override
    protected void onNotice(String action, JSONObject data) {
        heard(action, data, false);
    }

    @Override
    protected void onLogout() {
        // On sign-out there is no current board, and the view is reset with no changes on page 0,
        // since optInt on an empty object gives 0.
        enter(null, new JSONObject());
    }

    /**
     * Hears a notice, or the answer to this device's own request (mine) as the notice that the
     * other devices get.
     */
    private void heard(String action, JSONObject data, boolean mine) {
        // These fields are parsed for every action; a notice without "whiteboard" leaves wb null.
        Whiteboard wb = fromJson(data.optJSONObject("whiteboard"), Whiteboard.class);
        // This device's own answers take the signed-in user as the actor, while notices take it
        // from "operator".
        User by = mine ? this.engine.getSession().user : operator(data);
        User inviter = userOf(data.optJSONObject("inviter"));
        switch (action) {
            case "wb.created":
                // Only this device's own create moves the view to the new board; creations by
                // others are only reported.
                if (mine) {
                    enter(wb, data);
                }
                fire(data, WhiteboardExtListener.class, l -> l.onWhiteboardCreated(wb, by),
                        l -> l.onWhiteboardCreatedOther(wb, by));
                break;
            case "wb.destroyed":
                // A destroyed board empties the view whoever destroyed it, as long as it is the
                // current board.
                if (wb.groupId.equals(idOf(this.current))) {
                    enter(null, data);
                }
                fire(data, WhiteboardExtListener.class, l -> l.onWhiteboardDestroyed(wb, by),
                        l -> l.onWhiteboardDestroyedOther(wb, by));
                break;
            case "wb.joined":
                if (mine) {
                    enter(wb, data);
                }
                fire(data, WhiteboardExtListener.class, l -> l.onWhiteboardJoined(wb, by),
                        l -> l.onWhiteboardJoinedOther(wb, by));
                break;
            case "wb.quited":
                // Quitting empties the view only when this device quit the current board; another
                // member quitting leaves the view as it is.
                if (mine && wb.groupId.equals(idOf(this.current))) {
                    enter(null, data);
                }
                fire(data, WhiteboardExtListener.class, l -> l.onWhiteboardQuited(wb, by),
                        l -> l.onWhiteboardQuitedOther(wb, by));
                break;
            case "wb.invited":
                List<User> users = usersOf(data.optJSONArray("users"));
                fire(data, WhiteboardExtListener.class, l -> l.onWhiteboardInvited(wb, by, users),
                        l -> l.onWhiteboardInvitedOther(wb, by, users));
                break;
            case "wb.inviteAccepted":
                if (mine) {
                    enter(wb, data);
                }
                fire(data, WhiteboardExtListener.class, l -> l.onWhiteboardAcceptInvited(wb, inviter, by),
                        l -> l.onWhiteboardAcceptInvitedOther(wb, inviter, by));
                break;
            case "wb.inviteRejected":
                fire(data, WhiteboardExtListener.class, l -> l.onWhiteboardRejectInvited(wb, inviter, by),
                        l -> l.onWhiteboardRejectInvitedOther(wb, inviter, by));
                break;
            case "wb.drawn":
                // Remote strokes apply only to the current board, and the view is touched on the
                // main thread; the change arrives as a JSON string inside the notice.
                if (data.optString("groupId").equals(idOf(this.current))) {
                    WhiteboardView.Change change = GSON.fromJson(data.optString("change"), WhiteboardView.Change.class);
                    onMain(() -> view().apply(change));
                }
                break;
            case "wb.shared":
                if (wb.groupId.equals(idOf(this.current))) {
                    // The notice's board replaces current, so current holds what the server now
                    // reports for it.
                    this.current = wb;
                }
                WhiteboardFile file = new WhiteboardFile(data.optJSONObject("file"));
                fire(l -> l.onWhiteboardFileShared(wb, file));
                break;
            case "wb.paged":
                int page = data.optInt("page");
                if (wb.groupId.equals(idOf(this.current))) {
                    // The page is applied to the view only for the current board, yet listeners
                    // hear of a page change on any board.
                    onMain(() -> view().setPage(page));
                }
                fire(l -> l.onWhiteboardPageChanged(wb, page));
                break;
            default:
                break;
        }
    }

    /**
     * Makes wb (null: none) the whiteboard of the view, which replays the changes that the answer
     * brings and shows its page.
     */
    private void enter(Whiteboard wb, JSONObject data) {
        // current changes at once, while the view's reset runs later on the main thread.
        this.current = wb;
        List<WhiteboardView.Change> changes = new ArrayList<>();
        // A null board ignores any records, so the view ends up empty; an answer with two records
        // becomes two Changes replayed in order and shown at "page", or page 0 when that is
        // absent.
        JSONArray records = wb == null ? null : data.optJSONArray("records");
        for (int i = 0; records != null && i < records.length(); i++) {
            changes.add(GSON.fromJson(records.optJSONObject(i).optString("change"), WhiteboardView.Change.class));
        }
        int page = data.optInt("page");
        onMain(() -> view().reset(changes, page));
    }

    /** An answer heard as the notice of that action (none: nothing more); a refusal to onWhiteboardFailed. */
    private Connection.Callback answer(String notice, Whiteboard wb) {
        return (answer, error) -> {
            if (error != null) {
                fire(l -> l.onWhiteboardFailed(wb, error));
            } else if (notice != null) {
                heard(notice, answer, true);
            }
        };
    }

    private Connection.Callback records(Whiteboard wb) {
        return (answer, error) -> {
            if (error != null) {
                fire(l -> l.onWhiteboardFailed(wb, error));
                return;
            }
            List<WhiteboardFrameMessage> frames = new ArrayList<>();
            JSONArray records = answer.optJSONArray("records");
            for (int i = 0; records != null && i < records.length(); i++) {
                JSONObject r = records.optJSONObject(i);
                // Each record becomes a frame message, with its group as receiver, its author as
                // sender, its time, and the change text as the whiteboard content.
                WhiteboardFrameMessage frame = new WhiteboardFrameMessage(0L);
                frame.setReceiver(r.optString("groupId"));
                frame.setSender(r.optString("cubeId"));
                frame.setTimestamp(r.optLong("time"));
                frame.setWhiteboard(r.optString("change"));
                frames.add(frame);
            }
            fire(l -> l.onWhiteboardRecords(frames));
        };
    }

    /** Sends a change of this device's view to the whiteboard's other members. */
    private void send(WhiteboardView.Change change) {
        Whiteboard wb = this.current;
        // The change is sent as a JSON string for the board current at that moment, and a refusal
        // reaches onWhiteboardFailed with that board.
        request("wb.draw", json("groupId", idOf(wb), "change", GSON.toJson(change)), answer(null, wb));
    }

    private WhiteboardView view() {
        if (this.view == null) {
            // The view gets send as its change callback, so every change the view reports goes to
            // the server.
            this.view = new WhiteboardView(this.engine.getContext(), this::send);
        }
        return this.view;
    }

    private static void onMain(Runnable r) {
        // Posts even when already on the main thread, so the runnable always runs later, in order
        // with other posts to the main looper.
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static String idOf(Whiteboard wb) {
        // Returns null when there is no board, so comparing a board's id with idOf(this.current)
        // gives false rather than throwing.
        return wb == null ? null : wb.groupId;
    }

    /** A whiteboard known by its id alone, for a failure. */
    private static Whiteboard named(String groupId) {
        // Both ids are set to groupId, and the display name is left null.
        Whiteboard wb = new Whiteboard(GroupType.SHARE_WB, null);
        wb.groupId = groupId;
        wb.whiteboardId = groupId;
        return wb;
    }
}
