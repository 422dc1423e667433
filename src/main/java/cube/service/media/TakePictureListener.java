/*
 * Callback for a photo request: the picture file on success, or the error.
 */
package cube.service.media;

import cube.service.common.model.CubeError;

import java.io.File;

/**
 * 拍照监听器。
 */
@Deprecated
public interface TakePictureListener {

    void onPictureTaken(File picture);

    void onPictureFailed(CubeError error);
}
