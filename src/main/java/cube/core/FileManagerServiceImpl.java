/*
 * Manages the user's cloud file tree and the transfers of file content. Tree changes and queries
 * are "fileyun." requests; the answer to a change is passed to onNotice, so listeners hear their
 * own changes and notices the same way. Each upload or download runs as a FileTransfer held in a
 * map, uploads by local path and downloads by file id, until it completes, fails or is canceled;
 * pause, resume and cancel find it there. An upload whose last chunk lands then sends
 * "fileyun.add" to place the stored content in the tree. The open flag follows login, logout and
 * stop, and listeners hear each change.
 */
package cube.core;

import com.google.gson.reflect.TypeToken;

import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.file.FileManagerListener;
import cube.service.file.FileManagerService;
import cube.service.file.FileServiceStateListener;
import cube.service.file.model.FileInfo;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user's cloud files: the server keeps the tree of folders and files ("fileyun" actions) and
 * their content, which moves in chunks by FileTransfer. Outcomes go to the listeners; a listener
 * that also implements FileServiceStateListener hears when the service opens and closes.
 */
public class FileManagerServiceImpl extends ServiceBase<FileManagerListener> implements FileManagerService {

    /**
     * The Gson type of a list of FileInfo, which fromJson needs to parse "files" arrays, since a
     * generic list type can't be written as a class literal.
     */
    private final static Type FILES = new TypeToken<List<FileInfo>>() { }.getType();

    /** Running uploads by local path. */
    private final Map<String, FileTransfer> uploads = new ConcurrentHashMap<>();

    /** Running downloads by file id. */
    private final Map<String, FileTransfer> downloads = new ConcurrentHashMap<>();

    /**
     * Volatile because getFileServiceStateListener may read it on a thread other than the one that
     * changes it.
     */
    private volatile boolean open = false;

    public FileManagerServiceImpl(EngineRoot engine) {
        super(engine, "fileyun");
    }

    @Override
    public void addFileManagerListener(FileManagerListener listener) {
        addListener(listener);
    }

    @Override
    public void removeFileManagerListener(FileManagerListener listener) {
        removeListener(listener);
    }

    /** Whether the file service is open: the engine is connected and the user signed in. */
    @Override
    public boolean getFileServiceStateListener() {
        return this.open;
    }

    @Override
    protected void onLogin() {
        // Only the move from closed to open fires the start event, so a repeated login fires
        // nothing more.
        if (!this.open) {
            this.open = true;
            fire(l -> {
                if (l instanceof FileServiceStateListener) {
                    ((FileServiceStateListener) l).onFileServiceStartListener();
                }
            });
        }
    }

    @Override
    protected void onLogout() {
        closed();
    }

    @Override
    protected void onStopped() {
        closed();
    }

    /**
     * Shared by logout and stop. The stop event fires only while open, so a logout followed by a
     * stop notifies once.
     */
    private void closed() {
        if (this.open) {
            this.open = false;
            fire(l -> {
                if (l instanceof FileServiceStateListener) {
                    ((FileServiceStateListener) l).onFileServiceStopListener();
                }
            });
        }
    }

    /** The root folder's id is empty; null and "0" name it too. */
    private static String folder(String id) {
        // For example, null and "0" give "", and "abc" stays "abc".
        return id == null || id.equals("0") ? "" : id;
    }

    @Override
    public void mkDir(String parentId, String name) {
        change("fileyun.mkdir", json("parentId", folder(parentId), "name", name));
    }

    @Override
    public void deleteFile(List<String> fileIds) {
        // The request sends ids, while the listener later gets the "files" list from the answer.
        change("fileyun.delete", json("fileIds", fileIds));
    }

    @Override
    public void rename(String fileId, String newName) {
        change("fileyun.rename", json("fileId", fileId, "name", newName));
    }

    @Override
    public void move(List<String> fileIds, String parentId) {
        change("fileyun.move", json("fileIds", fileIds, "parentId", folder(parentId)));
    }

    @Override
    public void copy(List<String> fileIds, String parentId) {
        change("fileyun.copy", json("fileIds", fileIds, "parentId", folder(parentId)));
    }

    /** Sends a change of the tree; its answer is told as the notice of another device's change is. */
    private void change(String action, JSONObject data) {
        // The answer must use a notice's keys: "file" for mkdir and rename, and "files" for
        // delete, move and copy.
        request(action, data, (answer, error) -> {
            if (error != null) {
                fire(l -> l.onFileManagerFailed(error));
            } else {
                onNotice(action, answer);
            }
        });
    }

    @Override
    protected void onNotice(String action, JSONObject data) {
        // Both "file" and "files" are read whatever the action; each case below uses the one it
        // needs.
        FileInfo file = fromJson(data.optJSONObject("file"), FileInfo.class);
        List<FileInfo> files = fromJson(data.optJSONArray("files"), FILES);
        switch (action) {
            case "fileyun.mkdir":
                fire(l -> l.onMkDir(file));
                break;
            case "fileyun.delete":
                fire(l -> l.onDeleteFile(files));
                break;
            case "fileyun.rename":
                fire(l -> l.onRename(file));
                break;
            case "fileyun.move":
                fire(l -> l.onMove(files));
                break;
            case "fileyun.copy":
                fire(l -> l.onCopy(files));
                break;
            // Reached only by a notice: this service's own upload handles its "fileyun.add" answer
            // in the completion callback and does not pass it here.
            case "fileyun.add":
                fire(l -> l.onUploadCompleted(file));
                break;
            // Any other action in the area is ignored.
            default:
                break;
        }
    }

    @Override
    public void list(String fileId, CubeCallback<List<FileInfo>> callback) {
        // A null or "0" fileId lists the root folder.
        request("fileyun.list", json("fileId", folder(fileId)), files(callback));
    }

    @Override
    public void queryByName(String name, CubeCallback<List<FileInfo>> callback) {
        request("fileyun.queryByName", json("name", name), files(callback));
    }

    @Override
    public void queryById(List<String> fileIds, CubeCallback<List<FileInfo>> callback) {
        request("fileyun.queryById", json("fileIds", fileIds), files(callback));
    }

    /**
     * Shared answer handler for the queries: the "files" array becomes a list of FileInfo, or the
     * error goes to the callback.
     */
    private static Connection.Callback files(CubeCallback<List<FileInfo>> callback) {
        return (answer, error) -> {
            if (error != null) {
                callback.onFailed(error);
            } else {
                callback.onSucceed(fromJson(answer.optJSONArray("files"), FILES));
            }
        };
    }

    /** Uploads the local file fileInfo.path, named fileInfo.name or as the local file. */
    @Override
    public void upload(FileInfo fileInfo, String parentId) {
        File file = new File(fileInfo.path);
        // A random key gives each upload its own name on the server, even for two uploads of one
        // file.
        String key = "fileyun-" + UUID.randomUUID();
        JSONObject add = json("key", key, "parentId", folder(parentId),
                "name", fileInfo.name != null ? fileInfo.name : file.getName());
        FileTransfer transfer = new FileTransfer(this.engine, key, file, true, new Progress(fileInfo, true) {
            @Override
            public void onCompleted() {
                // The tree gets the file only after the last chunk's answer, and the add carries
                // the key under which the chunks were stored.
                request("fileyun.add", add, (answer, error) -> {
                    // The entry is removed whether the add succeeds or fails, so afterwards pause
                    // and cancel report that no transfer exists.
                    uploads.remove(fileInfo.path);
                    if (error != null) {
                        fire(l -> l.onFileManagerFailed(error));
                        return;
                    }
                    FileInfo uploaded = fromJson(answer.optJSONObject("file"), FileInfo.class);
                    // The local path and full progress are set on the server's record before
                    // listeners hear of it.
                    uploaded.path = fileInfo.path;
                    uploaded.progress = 100;
                    fire(l -> l.onUploadCompleted(uploaded));
                });
            }
        });
        // Keyed by local path, so a second upload of the same path replaces the entry, and pause,
        // resume and cancel then reach the newer transfer.
        this.uploads.put(fileInfo.path, transfer);
        // The entry is put before start because a chunk that can't be read fails inside start, and
        // onFailed then removes the entry that was just put.
        transfer.start();
    }

    @Override
    public void pauseUpload(FileInfo fileInfo, String parentId) {
        if (pause(this.uploads.get(fileInfo.path), fileInfo, true)) {
            fire(l -> l.onUploadPaused(fileInfo));
        }
    }

    @Override
    public void resumeUpload(FileInfo fileInfo, String parentId) {
        if (pause(this.uploads.get(fileInfo.path), fileInfo, false)) {
            fire(l -> l.onUploadResumed(fileInfo));
        }
    }

    @Override
    public void cancelUpload(FileInfo fileInfo) {
        if (cancel(this.uploads.remove(fileInfo.path), fileInfo)) {
            fire(l -> l.onUploadCanceled(fileInfo));
        }
    }

    /** Downloads into the resource folder's "fileyun" folder, under the file's name. */
    @Override
    public void download(FileInfo fileInfo) {
        // The same path is rebuilt in cancelDownload, so both must use the same folder and name.
        File file = new File(new File(this.engine.getResourceDir(), "fileyun"), fileInfo.name);
        // For a download the file id is the server key. FileTransfer.start deletes any local file
        // at this path before the first chunk.
        FileTransfer transfer = new FileTransfer(this.engine, fileInfo.fileId, file, false,
                new Progress(fileInfo, false) {
                    @Override
                    public void onCompleted() {
                        // The entry is removed before listeners hear of it, so a cancel made
                        // inside onDownloadCompleted finds no transfer and reports a failure.
                        downloads.remove(fileInfo.fileId);
                        fileInfo.path = file.getPath();
                        fire(l -> l.onDownloadCompleted(fileInfo));
                    }
                });
        this.downloads.put(fileInfo.fileId, transfer);
        transfer.start();
    }

    @Override
    public void pauseDownload(FileInfo fileInfo) {
        if (pause(this.downloads.get(fileInfo.fileId), fileInfo, true)) {
            fire(l -> l.onDownloadPaused(fileInfo));
        }
    }

    @Override
    public void resumeDownload(FileInfo fileInfo) {
        if (pause(this.downloads.get(fileInfo.fileId), fileInfo, false)) {
            fire(l -> l.onDownloadResumed(fileInfo));
        }
    }

    /** Stops the download and drops what of it was written. */
    @Override
    public void cancelDownload(FileInfo fileInfo) {
        if (cancel(this.downloads.remove(fileInfo.fileId), fileInfo)) {
            // The local file is deleted whether it was partly or fully written.
            new File(new File(this.engine.getResourceDir(), "fileyun"), fileInfo.name).delete();
            fire(l -> l.onDownloadCanceled(fileInfo));
        }
    }

    /** Pauses or resumes a transfer; with none to act on, the failure callback hears it. */
    private boolean pause(FileTransfer transfer, FileInfo fileInfo, boolean pause) {
        // The transfer refuses to pause when it is already paused, canceled or done, or when its
        // last chunk is in flight; it refuses to resume unless it is paused. Each refusal, and a
        // missing transfer, lead to the error below.
        if (transfer != null && (pause ? transfer.pause() : transfer.resume())) {
            // The flag on the caller's FileInfo follows the outcome so that the UI can show it.
            fileInfo.pause = pause;
            return true;
        }
        // For example, pausing an upload whose last chunk is in flight gives this 404.
        CubeError error = error(404, "No transfer of " + fileInfo.name + " to " + (pause ? "pause" : "resume"));
        fire(l -> l.onFileManagerFailed(error));
        return false;
    }

    /**
     * This returns true whenever a transfer exists, even one that was already canceled.
     */
    private boolean cancel(FileTransfer transfer, FileInfo fileInfo) {
        if (transfer != null) {
            transfer.cancel();
            return true;
        }
        CubeError error = error(404, "No transfer of " + fileInfo.name + " to cancel");
        fire(l -> l.onFileManagerFailed(error));
        return false;
    }

    /** Tells the listeners of one transfer's progress and failure. */
    private abstract class Progress implements FileTransfer.Listener {

        private final FileInfo fileInfo;

        private final boolean upload;

        Progress(FileInfo fileInfo, boolean upload) {
            this.fileInfo = fileInfo;
            this.upload = upload;
        }

        @Override
        public void onProgress(long done, long total) {
            // Truncating long division: 8192 of 32768 gives 25, and a total of zero counts as 100.
            this.fileInfo.progress = total > 0 ? done * 100 / total : 100;
            if (this.upload) {
                fire(l -> l.onUploadProgress(this.fileInfo, done, total));
            } else {
                fire(l -> l.onDownloadProgress(this.fileInfo, done, total));
            }
        }

        @Override
        public void onFailed(CubeError error) {
            (this.upload ? uploads : downloads).remove(this.upload ? this.fileInfo.path : this.fileInfo.fileId);
            fire(l -> l.onFileManagerFailed(error));
        }
    }
}
