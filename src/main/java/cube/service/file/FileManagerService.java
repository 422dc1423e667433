package cube.service.file;

import cube.service.common.CubeCallback;
import cube.service.file.model.FileInfo;

import java.util.List;

/**
 * File manager service.
 */
public interface FileManagerService {

    /**
     * Add file service observer.
     */
    void addFileManagerListener(FileManagerListener fileListener);

    /**
     * File service observer remove.
     */
    void removeFileManagerListener(FileManagerListener fileListener);

    /**
     * Get file service is open.
     * @return Yes on true.
     */
    boolean getFileServiceStateListener();

    /**
     * Create new folder.
     * @param parentId Folder parent id.
     * @param name Folder name.
     */
    void mkDir(String parentId,String name);

    /**
     * Delete a file.
     * @param fileIds File id.
     */
    void deleteFile(List<String> fileIds);

    /**
     * Rename
     */
    void rename(String fileId,String newName);

    /**
     * Move directory
     */
    void move(List<String> fileIds,String parentId);

    /**
     * Copy file or directory
     */
    void copy(List<String> fileIds,String parentId);

    /**
     * Find all the file information in a folder.
     * @param fileId Empty is the root directory。
     */
    void list(String fileId, CubeCallback<List<FileInfo>> callback);

    /**
     * Query for eligible file conditions。
     * @param name File name。
     */
    void queryByName(String name, CubeCallback<List<FileInfo>> callback);

    /**
     * Query the specified file。
     * @param fileIds File
     */
    void queryById(List<String> fileIds,CubeCallback<List<FileInfo>> callback);

    /**
     * Upload file
     * @param parentId 0 is the root directory.
     */
    void upload(FileInfo fileInfo, String parentId);

    /**
     * Pause upload file
     */
    void pauseUpload(FileInfo fileInfo, String parentId);

    /**
     * Resume upload file
     */
    void resumeUpload(FileInfo fileInfo, String parentId);

    /**
     * Cancel upload file
     */
    void cancelUpload(FileInfo fileInfo);

    /**
     * Download file。
     * @param fileInfo File information.
     */
    void download(FileInfo fileInfo);

    /**
     * Pause download file。
     * @param fileInfo File information.
     */
    void pauseDownload(FileInfo fileInfo);

    /**
     * Resume download file。
     * @param fileInfo File information.
     */
    void resumeDownload(FileInfo fileInfo);

    /**
     * Cancel download file。
     * @param fileInfo File information.
     */
    void cancelDownload(FileInfo fileInfo);
}
