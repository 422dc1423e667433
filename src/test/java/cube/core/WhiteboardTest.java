/*
 * Tests the whiteboard service and its view under Robolectric. Alice, and in some tests bob, join
 * a board; touches are dispatched to the service's view, and the test reads the shapes and page
 * each WhiteboardView holds. Changes from the other side reach a view through the main looper, so
 * tests idle it directly or loop in until() until the expected state shows. Also covered are
 * export and import, file sharing and paging, erasing at a zoom, closed-board invites, owner-only
 * destroy, records and queries.
 */
package cube.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import com.google.gson.Gson;

import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.group.GroupType;
import cube.service.message.model.WhiteboardFrameMessage;
import cube.service.user.model.User;
import cube.service.whiteboard.WhiteboardExtListener;
import cube.service.whiteboard.WhiteboardService;
import cube.service.whiteboard.model.WhiteBoardInfo;
import cube.service.whiteboard.model.Whiteboard;
import cube.service.whiteboard.model.WhiteboardConfig;
import cube.service.whiteboard.model.WhiteboardSlide;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WhiteboardTest extends CubeTestBase {

    /**
     * Hears alice's whiteboard callbacks, while rb hears bob's.
     */
    private final Recorder ra = new Recorder();

    private final Recorder rb = new Recorder();

    private WhiteboardService a;

    private WhiteboardService b;

    /**
     * The board from aliceCreates; its groupId drives joins, invites and queries.
     */
    private Whiteboard board;

    private CubeEngine alice;

    private static WhiteboardService service(CubeEngine engine, Recorder r) {
        WhiteboardService s = engine.getWhiteboardService();
        s.addWhiteboardListener(r.of(WhiteboardExtListener.class));
        return s;
    }

    /** alice makes the whiteboard "plan" (config) and is in it. */
    private void aliceCreates(WhiteboardConfig config) {
        // Keeps alice's engine for later logout, and her service for drawing.
        this.a = service(this.alice = signedIn("alice"), this.ra);
        this.a.create(config);
        this.board = (Whiteboard) this.ra.await("onWhiteboardCreated")[0];
        // Runs the tasks queued on the main looper after the create, before any touch reaches the
        // view.
        shadowOf(getMainLooper()).idle();
    }

    /** alice makes an open whiteboard and bob joins it. */
    private void bothJoin() {
        aliceCreates(new WhiteboardConfig(GroupType.SHARE_WB, "plan"));
        this.b = service(signedIn("bob"), this.rb);
        this.b.join(this.board.groupId);
        // bob's service reports the board he joined as its own, and alice hears bob as the joining
        // user.
        assertTrue(this.b.isSelf((Whiteboard) this.rb.await("onWhiteboardJoined")[0]));
        assertEquals("bob", ((User) this.ra.await("onWhiteboardJoined")[1]).cubeId);
        shadowOf(getMainLooper()).idle();
    }

    private static WhiteboardView view(WhiteboardService s) {
        // The cast gives access to the shapes and page kept by WhiteboardView.
        return (WhiteboardView) s.getView();
    }

    /** One touch through the points: down at the first, up at the last. */
    private static void touch(WhiteboardService s, float... xy) {
        // Pairs of floats are points: the first is DOWN, the last UP and those between MOVE; for
        // example 10,20,50,60,110,90 gives DOWN at (10,20), MOVE at (50,60) and UP at (110,90),
        // and a single point gives only DOWN.
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i + 2 < xy.length ? MotionEvent.ACTION_MOVE
                    : MotionEvent.ACTION_UP;
            MotionEvent event = MotionEvent.obtain(0, i, action, xy[i], xy[i + 1], 0);
            s.getView().dispatchTouchEvent(event);
            // Each event goes back to the pool after dispatch.
            event.recycle();
        }
    }

    /** Runs the main looper until the condition holds. */
    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Idles the main looper and parks 5 ms between checks, so work from other threads can
        // arrive, and fails after 10 seconds.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            LockSupport.parkNanos(5_000_000);
        }
    }

    private static Object result(Recorder r, String name) {
        return r.await(name)[0];
    }

    @Test
    public void twoUsersJoinOneWhiteboard() {
        bothJoin();
        assertTrue(this.a.isSelf(this.board));
        assertFalse(this.b.isSelf(this.board));
    }

    @Test
    public void aRectangleDrawnByTouchShowsOnTheOtherView() {
        bothJoin();
        this.a.selectRect();
        // The rect keeps only the first and last touch points, (10,20) and (110,90).
        touch(this.a, 10, 20, 50, 60, 110, 90);
        until(() -> view(this.b).shapes.size() == 1);
        WhiteboardView.Shape rect = view(this.b).shapes.get(0);
        assertEquals("rect", rect.tool);
        assertEquals(Arrays.asList(10f, 20f, 110f, 90f), rect.points);
    }

    @Test
    public void undoRemovesTheShapeFromTheOtherViewAndRedoBringsItBack() {
        bothJoin();
        this.a.selectPencil();
        touch(this.a, 1, 1, 5, 5, 9, 9);
        until(() -> view(this.b).shapes.size() == 1);
        // Undo empties alice's view at once, while bob's empties only after the change reaches
        // him.
        this.a.undo();
        assertTrue(view(this.a).shapes.isEmpty());
        until(() -> view(this.b).shapes.isEmpty());
        this.a.redo();
        until(() -> view(this.b).shapes.size() == 1);
    }

    @Test
    public void exportThenImportIntoACleanedBoardGivesTheShapesBack() {
        aliceCreates(new WhiteboardConfig(GroupType.SHARE_WB, "plan"));
        this.a.selectRect();
        touch(this.a, 0, 0, 40, 40);
        this.a.selectArrow();
        touch(this.a, 50, 50, 90, 70);
        // The shapes are turned to JSON before export, so the import can be compared as text.
        String before = new Gson().toJson(view(this.a).shapes);
        Recorder r = new Recorder();
        this.a.exportWhiteboard(r.of(CubeCallback.class));
        String path = (String) result(r, "onSucceed");
        this.a.cleanup();
        assertTrue(view(this.a).shapes.isEmpty());
        this.a.importWhiteboard(path, r.of(CubeCallback.class));
        // After cleanup empties the view, import reports true and gives back the same shapes.
        assertEquals(true, result(r, "onSucceed"));
        assertEquals(before, new Gson().toJson(view(this.a).shapes));
    }

    @Test
    public void importOfAFileThatIsNotAnExportGivesFalse() throws Exception {
        aliceCreates(new WhiteboardConfig(GroupType.SHARE_WB, "plan"));
        File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        Files.write(text.toPath(), "not a whiteboard".getBytes());
        File zip = new File(text.getParent(), "other.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("other.txt"));
        }
        Recorder r = new Recorder();
        // A plain text file, a zip without an export's content, and an empty path each make
        // onSucceed report false, and nothing is drawn.
        for (String path : List.of(text.getPath(), zip.getPath(), "")) {
            this.a.importWhiteboard(path, r.of(CubeCallback.class));
            assertEquals(false, result(r, "onSucceed"));
        }
        assertTrue(view(this.a).shapes.isEmpty());
        // Decoding the same zip as a frame message yields no whiteboard.
        assertNull(new WhiteboardFrameMessage(zip, null, null).decode().getWhiteboard());
    }

    private void aliceShares() throws Exception {
        File deck = new File(RuntimeEnvironment.getApplication().getFilesDir(), "deck.pdf");
        // 40000 zero bytes; both sides must hear the share before the tests go on.
        Files.write(deck.toPath(), new byte[40000]);
        this.a.shareFile(deck.getPath());
        this.rb.await("onWhiteboardFileShared");
        this.ra.await("onWhiteboardFileShared");
    }

    @Test
    public void aSharedFileIsListedAsASlide() throws Exception {
        bothJoin();
        aliceShares();
        Recorder r = new Recorder();
        this.b.listFile(this.board.groupId, r.of(CubeCallback.class));
        @SuppressWarnings("unchecked")
        List<WhiteboardSlide> slides = (List<WhiteboardSlide>) result(r, "onSucceed");
        assertEquals(1, slides.size());
        assertEquals("deck.pdf", slides.get(0).origin);
        // The slide gives its size as the string "40000" and its page as 1.
        assertEquals("40000", slides.get(0).size);
        assertEquals(1, slides.get(0).page);
    }

    @Test
    public void gotoPagePastTheLastPageLeavesThePage() throws Exception {
        bothJoin();
        aliceShares();
        this.a.nextPage();
        assertEquals(1, this.rb.await("onWhiteboardPageChanged")[1]);
        this.ra.await("onWhiteboardPageChanged");
        // Page 2 is past the last page, so alice's failure carries 400, and after idling both
        // views stay on page 1.
        this.a.gotoPage(2);
        assertEquals(400, ((CubeError) this.ra.await("onWhiteboardFailed")[1]).code);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, view(this.a).page);
        assertEquals(1, view(this.b).page);
    }

    @Test
    public void theEraserTakesTheShapeUnderTheTouchAtTheZoom() {
        aliceCreates(new WhiteboardConfig(GroupType.SHARE_WB, "plan"));
        // At zoom 2 stored points are the touch points halved: (20,20) to (60,60) becomes 10, 10,
        // 30, 30.
        this.a.zoom(2f);
        this.a.selectRect();
        touch(this.a, 20, 20, 60, 60);
        assertEquals(Arrays.asList(10f, 10f, 30f, 30f), view(this.a).shapes.get(0).points);
        this.a.selectEllipse();
        touch(this.a, 200, 200, 240, 240);
        this.a.erase();
        // One touch at (40,40) falls inside the rect's stored area, so the eraser removes it and
        // leaves the ellipse drawn far from there.
        touch(this.a, 40, 40);
        assertEquals(1, view(this.a).shapes.size());
        assertEquals("ellipse", view(this.a).shapes.get(0).tool);
    }

    @Test
    public void invitationsToAClosedWhiteboardAreTakenOrTurnedDown() {
        WhiteboardConfig config = new WhiteboardConfig(GroupType.SHARE_WB, "closed");
        // On a closed board bob's join fails with 403 until he is invited.
        config.isOpen = false;
        aliceCreates(config);
        this.b = service(signedIn("bob"), this.rb);
        this.b.join(this.board.groupId);
        assertEquals(403, ((CubeError) this.rb.await("onWhiteboardFailed")[1]).code);
        List<String> bob = Collections.singletonList("bob");
        this.a.inviteMembers(this.board.groupId, bob);
        assertEquals("alice", ((User) this.rb.await("onWhiteboardInvited")[1]).cubeId);
        // The rejection reaches alice with bob as the third argument, and the second invite is
        // then accepted.
        this.b.rejectInvite(this.board.groupId, "alice");
        assertEquals("bob", ((User) this.ra.await("onWhiteboardRejectInvited")[2]).cubeId);
        this.a.inviteMembers(this.board.groupId, bob);
        this.rb.await("onWhiteboardInvited");
        this.b.acceptInvite(this.board.groupId, "alice");
        // alice hears the inviter second, and each side's board counts as its own.
        Object[] accepted = this.ra.await("onWhiteboardAcceptInvited");
        assertEquals("alice", ((User) accepted[1]).cubeId);
        assertTrue(this.a.isSelf((Whiteboard) accepted[0]));
        assertTrue(this.b.isSelf((Whiteboard) this.rb.await("onWhiteboardAcceptInvited")[0]));
    }

    @Test
    public void otherDevicesHearOtherAndOnlyTheOwnerDestroys() {
        Recorder other = new Recorder();
        // Made before bothJoin, so this second alice device hears the board's creation as
        // onWhiteboardCreatedOther.
        WhiteboardService a2 = service(signedIn("alice"), other);
        bothJoin();
        other.await("onWhiteboardCreatedOther");
        // bob is not the owner, so his destroy fails with 403, but his quit reaches alice.
        this.b.destroy(this.board.groupId);
        assertEquals(403, ((CubeError) this.rb.await("onWhiteboardFailed")[1]).code);
        this.b.quit(this.board.groupId);
        assertEquals("bob", ((User) this.ra.await("onWhiteboardQuited")[1]).cubeId);
        this.a.destroy(this.board.groupId);
        other.await("onWhiteboardDestroyedOther");
        // The second device hears only the Other variant of the destroy.
        assertFalse(other.heard("onWhiteboardDestroyed"));
        this.ra.await("onWhiteboardDestroyed");
        Recorder r = new Recorder();
        a2.queryWhiteboardByCubeId("alice", 0, 10, r.of(CubeCallback.class));
        // Once the board is destroyed, alice's boards query returns an empty list.
        assertTrue(((WhiteBoardInfo) result(r, "onSucceed")).whiteboards.isEmpty());
    }

    @Test
    public void recordsAreKeptWithTheirTimes() {
        aliceCreates(new WhiteboardConfig(GroupType.SHARE_WB, "plan"));
        // One millisecond earlier than the drawing, so the rect's record falls after this time.
        long before = System.currentTimeMillis() - 1;
        this.a.selectRect();
        touch(this.a, 0, 0, 40, 40);
        // With true the query returns the one rect record sent by alice, and with false it returns
        // none.
        this.a.queryRecords(this.board.groupId, true, before);
        @SuppressWarnings("unchecked")
        List<WhiteboardFrameMessage> after = (List<WhiteboardFrameMessage>) result(this.ra, "onWhiteboardRecords");
        assertEquals(1, after.size());
        assertEquals("alice", after.get(0).getSender().getCubeId());
        assertTrue(after.get(0).getWhiteboard().contains("\"rect\""));
        this.a.queryRecords(this.board.groupId, false, before);
        assertTrue(((List<?>) result(this.ra, "onWhiteboardRecords")).isEmpty());
        // Searching by the board name "plan" over the range finds the record, and "other" finds
        // nothing.
        this.a.queryHistoryRecords("plan", before, Long.MAX_VALUE);
        assertEquals(1, ((List<?>) result(this.ra, "onWhiteboardRecords")).size());
        this.a.queryHistoryRecords("other", before, Long.MAX_VALUE);
        assertTrue(((List<?>) result(this.ra, "onWhiteboardRecords")).isEmpty());
    }

    @Test
    public void quittingAnotherBoardKeepsTheViewAndSigningOutClearsIt() {
        aliceCreates(new WhiteboardConfig(GroupType.SHARE_WB, "plan"));
        this.a.create(new WhiteboardConfig(GroupType.SHARE_WB, "second"));
        this.ra.await("onWhiteboardCreated");
        shadowOf(getMainLooper()).idle();
        this.a.selectRect();
        touch(this.a, 0, 0, 9, 9);
        // Quitting the first board after the second was made leaves the rect in the view; only
        // logout clears it, which the until loop waits for.
        this.a.quit(this.board.groupId);
        this.ra.await("onWhiteboardQuited");
        shadowOf(getMainLooper()).idle();
        assertEquals(1, view(this.a).shapes.size());
        this.alice.getUserService().logout();
        until(() -> view(this.a).shapes.isEmpty());
    }

    @Test
    public void whiteboardsAreFoundByIdAndByMemberPageByPage() {
        aliceCreates(new WhiteboardConfig(GroupType.SHARE_WB, "plan"));
        this.a.create(new WhiteboardConfig(GroupType.SHARE_WB, "second"));
        Whiteboard second = (Whiteboard) result(this.ra, "onWhiteboardCreated");
        Recorder r = new Recorder();
        // Index 1 at one board per page returns the second board created.
        this.a.queryWhiteboardByCubeId("alice", 1, 1, r.of(CubeCallback.class));
        assertEquals(second.groupId, ((WhiteBoardInfo) result(r, "onSucceed")).whiteboards.get(0).groupId);
        // The query passes null as its second argument, and the single board found has a
        // whiteboardId equal to the groupId asked for.
        this.a.queryWhiteboardByGroupId(Collections.singletonList(this.board.groupId), null, r.of(CubeCallback.class));
        List<Whiteboard> found = ((WhiteBoardInfo) result(r, "onSucceed")).whiteboards;
        assertEquals(1, found.size());
        assertEquals(this.board.groupId, found.get(0).whiteboardId);
    }
}
