package cube.service.file;

import cube.service.common.model.CubeError;

/**
 * 云文件监听器。
 */
public interface FileManagerListener {

    void onFileManagerFailed(CubeError error);
}
