/*
 * Drives a signed-in user's file manager service through folders, uploads, downloads, renames,
 * copies, moves, queries, deletes and refusals. Each test checks both the listener events and what
 * a later listing shows. One Recorder, registered as FileManagerListener in signIn, serves every
 * test, and await on it takes the named event's arguments. Helpers pair each asynchronous call
 * with the await for its completion event, so a test can chain steps without racing the service.
 * Listings use a fresh Recorder per call, which keeps callback results apart from listener events.
 */
package cube.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.file.FileManagerListener;
import cube.service.file.FileManagerService;
import cube.service.file.FileServiceStateListener;
import cube.service.file.model.FileInfo;
import cube.utils.ApiSpUtil;
import cube.utils.MD5Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class FileManagerTest extends CubeTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final static byte[] HELLO = "hello".getBytes();

    /**
     * Listener recorder for every test; await gives back the named event's arguments, so index 0
     * is the FileInfo or list the event carries.
     */
    private final Recorder r = new Recorder();

    /** Many chunks, so that a pause right after the start comes before the end. */
    private final byte[] big = new byte[100 * FileTransfer.CHUNK_SIZE + 123];

    private FileManagerService files;

    /**
     * Seed 7 fills big with the same pseudo-random bytes on every run, so a failure reproduces.
     * The listener is added before any call so that no event is missed.
     */
    @Before
    public void signIn() {
        new Random(7).nextBytes(this.big);
        this.files = signedIn("alice").getFileManagerService();
        this.files.addFileManagerListener(r.of(FileManagerListener.class));
    }

    /**
     * Creates a folder, waits for onMkDir and returns the id the service assigned. An empty
     * parentId names the root.
     */
    private String mkDir(String parentId, String name) {
        this.files.mkDir(parentId, name);
        return ((FileInfo) r.await("onMkDir")[0]).fileId;
    }

    /**
     * Writes the content to a new file in the per-test temporary folder and labels it report.txt.
     * The service stores that name, not the temporary file's own name.
     */
    private FileInfo local(byte[] content) throws Exception {
        FileInfo info = new FileInfo();
        info.path = Files.write(this.tmp.newFile().toPath(), content).toString();
        info.name = "report.txt";
        return info;
    }

    /**
     * Uploads, then blocks until onUploadCompleted, giving the stored FileInfo with its
     * service-assigned fileId.
     */
    private FileInfo uploaded(String parentId, byte[] content) throws Exception {
        this.files.upload(local(content), parentId);
        return (FileInfo) r.await("onUploadCompleted")[0];
    }

    @SuppressWarnings("unchecked")
    private List<FileInfo> list(String folderId) {
        // A separate recorder keeps the list callback apart from the listener events on r.
        Recorder q = new Recorder();
        this.files.list(folderId, q.of(CubeCallback.class));
        return (List<FileInfo>) q.await("onSucceed")[0];
    }

    /**
     * Waits for the next onFileManagerFailed and returns its error code, so each refused call must
     * be matched by one failure() in the same order.
     */
    private int failure() {
        return ((CubeError) r.await("onFileManagerFailed")[0]).code;
    }

    @Test
    public void makesAFolder() {
        // The root starts empty, so the new folder is the only entry and get(0) is that folder.
        String id = mkDir("", "docs");
        FileInfo folder = list("").get(0);
        assertEquals(id, folder.fileId);
        assertEquals("FOLDER", folder.type);
        assertEquals("", folder.parentId);
    }

    @Test
    public void uploadsWithProgressPauseAndResume() throws Exception {
        String dir = mkDir("", "docs");
        FileInfo info = local(this.big);
        this.files.upload(info, dir);
        // The pause comes right after the start. The content is 101 chunks (100 full plus one of
        // 123 bytes), so the pause lands before the last chunk.
        this.files.pauseUpload(info, dir);
        r.await("onUploadPaused");
        r.await("onUploadProgress");
        this.files.resumeUpload(info, dir);
        r.await("onUploadResumed");
        FileInfo done = (FileInfo) r.await("onUploadCompleted")[0];
        // The caller's own FileInfo is updated in place and reaches 100 once the last chunk is
        // stored.
        assertEquals(100, info.progress);
        FileInfo shown = list(dir).get(0);
        assertEquals(done.fileId, shown.fileId);
        // The listed size and md5 must match the whole content, so resuming neither skipped nor
        // repeated a chunk.
        assertEquals(this.big.length, shown.size);
        assertEquals(MD5Util.md5(this.big), shown.md5);
    }

    @Test
    public void renames() throws Exception {
        FileInfo file = uploaded("", HELLO);
        this.files.rename(file.fileId, "final.txt");
        // The rename event carries the renamed entry, and the listing shows that the new name was
        // stored.
        assertEquals("final.txt", ((FileInfo) r.await("onRename")[0]).name);
        assertEquals("final.txt", list("").get(0).name);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void copies() throws Exception {
        FileInfo file = uploaded("", HELLO);
        String dir = mkDir("", "docs");
        this.files.copy(Collections.singletonList(file.fileId), dir);
        FileInfo copy = ((List<FileInfo>) r.await("onCopy")[0]).get(0);
        // A copy is a new entry with its own id, placed in the target folder.
        assertNotEquals(file.fileId, copy.fileId);
        assertEquals(dir, copy.parentId);
        // The root holds the original file and docs, while the copy sits inside docs, so the root
        // shows 2 entries.
        assertEquals(2, list("").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void moves() throws Exception {
        FileInfo file = uploaded("", HELLO);
        String dir = mkDir("", "docs");
        this.files.move(Collections.singletonList(file.fileId), dir);
        assertEquals(dir, ((List<FileInfo>) r.await("onMove")[0]).get(0).parentId);
        // After the move the root holds only docs, and docs holds the same fileId, so a move keeps
        // the id where a copy does not.
        assertEquals(1, list("").size());
        assertEquals(file.fileId, list(dir).get(0).fileId);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void queriesByNameAndId() throws Exception {
        FileInfo file = uploaded(mkDir("", "docs"), HELLO);
        Recorder q = new Recorder();
        // "port" matches report.txt as part of its name, and the search also finds a file inside
        // the docs subfolder.
        this.files.queryByName("port", q.of(CubeCallback.class));
        assertEquals(file.fileId, ((List<FileInfo>) q.await("onSucceed")[0]).get(0).fileId);
        this.files.queryById(Collections.singletonList(file.fileId), q.of(CubeCallback.class));
        assertEquals("report.txt", ((List<FileInfo>) q.await("onSucceed")[0]).get(0).name);
    }

    @Test
    public void downloadsWithPauseAndResume() throws Exception {
        FileInfo file = uploaded("", this.big);
        this.files.download(file);
        this.files.pauseDownload(file);
        r.await("onDownloadPaused");
        this.files.resumeDownload(file);
        r.await("onDownloadResumed");
        r.await("onDownloadProgress");
        File got = new File(((FileInfo) r.await("onDownloadCompleted")[0]).path);
        // Downloads are written into a folder named fileyun, and the bytes must equal the uploaded
        // content.
        assertEquals("fileyun", got.getParentFile().getName());
        assertArrayEquals(this.big, Files.readAllBytes(got.toPath()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deletesAFolderWithWhatItHolds() throws Exception {
        String dir = mkDir("", "docs");
        FileInfo file = uploaded(dir, HELLO);
        // Only the folder's id is passed, yet the file inside goes with it.
        this.files.deleteFile(Collections.singletonList(dir));
        assertEquals(dir, ((List<FileInfo>) r.await("onDeleteFile")[0]).get(0).fileId);
        assertTrue(list("").isEmpty());
        Recorder q = new Recorder();
        // Neither id is found afterwards; queryById succeeds with an empty list rather than
        // failing on unknown ids.
        this.files.queryById(Arrays.asList(dir, file.fileId), q.of(CubeCallback.class));
        assertTrue(((List<?>) q.await("onSucceed")[0]).isEmpty());
    }

    @Test
    public void stateFollowsSignInAndOut() {
        // A started engine that is not signed in, so the state can be seen moving from stopped to
        // running.
        CubeEngine engine = startedEngine();
        Recorder s = new Recorder();
        FileManagerService service = engine.getFileManagerService();
        // One proxy implements both listener interfaces, so the state callbacks reach the same
        // recorder.
        service.addFileManagerListener(s.of(FileManagerListener.class, FileServiceStateListener.class));
        // The state flag is false before login, true after onFileServiceStartListener and false
        // again after logout.
        assertFalse(service.getFileServiceStateListener());
        engine.getUserService().login("bob", "pw");
        s.await("onFileServiceStartListener");
        assertTrue(service.getFileServiceStateListener());
        engine.getUserService().logout();
        s.await("onFileServiceStopListener");
        assertFalse(service.getFileServiceStateListener());
    }

    @Test
    public void refusesUnknownIdsTakenNamesAndLoops() throws Exception {
        // An unknown id is refused with 404.
        this.files.rename("nope", "a");
        assertEquals(404, failure());
        String dir = mkDir("", "docs");
        String inner = mkDir(dir, "inner");
        // A second docs in the root clashes with the first, giving 409.
        this.files.mkDir("", "docs");
        assertEquals(409, failure());
        // The same name in different folders is allowed, so inner may also be called docs.
        this.files.rename(inner, "docs");
        r.await("onRename");
        // Copying inner into dir, its own parent, would put a second docs there, giving 409.
        this.files.copy(Collections.singletonList(inner), dir);
        assertEquals(409, failure());
        // Moving a folder into its own child would form a loop, giving 400.
        this.files.move(Collections.singletonList(dir), inner);
        assertEquals(400, failure());
        // One unknown id fails the whole delete with 404, and the last listing still shows inner
        // in dir, so nothing was removed.
        this.files.deleteFile(Arrays.asList(inner, "nope"));
        assertEquals(404, failure());
        assertEquals(1, list(dir).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void copiesAFolderWithWhatItHolds() throws Exception {
        String dir = mkDir("", "docs");
        FileInfo file = uploaded(dir, HELLO);
        // Copying docs into backup also copies what docs holds; the event's first entry is the
        // copied folder.
        this.files.copy(Collections.singletonList(dir), mkDir("", "backup"));
        String copy = ((List<FileInfo>) r.await("onCopy")[0]).get(0).fileId;
        FileInfo inside = list(copy).get(0);
        // The copied file gets a new id but downloads to the same bytes.
        assertNotEquals(file.fileId, inside.fileId);
        this.files.download(inside);
        File got = new File(((FileInfo) r.await("onDownloadCompleted")[0]).path);
        assertArrayEquals(HELLO, Files.readAllBytes(got.toPath()));
    }

    @Test
    public void cancelsTransfersAndFailsWithNoneToAct() throws Exception {
        FileInfo info = local(this.big);
        // The cancel is issued before the 101-chunk upload can finish.
        this.files.upload(info, "");
        this.files.cancelUpload(info);
        r.await("onUploadCanceled");
        // Resuming a canceled upload fails with 404, and nothing reached the root.
        this.files.resumeUpload(info, "");
        assertEquals(404, failure());
        assertTrue(list("").isEmpty());

        FileInfo file = uploaded("", this.big);
        this.files.download(file);
        this.files.cancelDownload(file);
        r.await("onDownloadCanceled");
        // A canceled download leaves no report.txt in the download folder.
        assertFalse(new File(ApiSpUtil.getFileYunResourcePath(), "report.txt").exists());
    }

    @Test
    public void otherDeviceOfTheUserHearsChanges() {
        Recorder other = new Recorder();
        // A second signed-in session of alice with its own recorder must hear a mkDir made through
        // the first session, with the same id.
        signedIn("alice").getFileManagerService().addFileManagerListener(other.of(FileManagerListener.class));
        String id = mkDir("", "docs");
        assertEquals(id, ((FileInfo) other.await("onMkDir")[0]).fileId);
    }
}
