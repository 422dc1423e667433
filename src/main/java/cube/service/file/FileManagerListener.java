package cube.service.file;

import cube.service.common.model.CubeError;
import cube.service.file.model.FileInfo;

import java.util.List;

/**
 * 云文件监听器。 Changes made on the user's other devices are heard too. A listener that also
 * implements FileServiceStateListener hears when the file service opens and closes.
 */
public interface FileManagerListener {

    void onFileManagerFailed(CubeError error);

    /** A folder was made. */
    void onMkDir(FileInfo folder);

    /** Files and folders were deleted, folders with what they held. */
    void onDeleteFile(List<FileInfo> files);

    void onRename(FileInfo file);

    /** Files and folders moved; they carry their new parent id. */
    void onMove(List<FileInfo> files);

    /** Copies were made; they carry their own ids. */
    void onCopy(List<FileInfo> copies);

    /** A chunk of an upload arrived; fileInfo.progress is 0-100. */
    void onUploadProgress(FileInfo fileInfo, long done, long total);

    /** An upload is complete and shows in its folder; file is the server's, with id, size and md5. */
    void onUploadCompleted(FileInfo file);

    void onUploadPaused(FileInfo fileInfo);

    void onUploadResumed(FileInfo fileInfo);

    void onUploadCanceled(FileInfo fileInfo);

    /** A chunk of a download arrived; fileInfo.progress is 0-100. */
    void onDownloadProgress(FileInfo fileInfo, long done, long total);

    /** A download is complete; fileInfo.path is the local file. */
    void onDownloadCompleted(FileInfo fileInfo);

    void onDownloadPaused(FileInfo fileInfo);

    void onDownloadResumed(FileInfo fileInfo);

    void onDownloadCanceled(FileInfo fileInfo);
}
