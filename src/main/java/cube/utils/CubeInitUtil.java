/*
 * Prepares a base directory for stored content by passing FileUtil eight child paths: image,
 * voice, video, file, fileyun and wb, plus .tmp and .thumb, whose leading dot hides them from
 * plain listings on Unix-like systems.
 */
package cube.utils;

import java.io.File;

public class CubeInitUtil {

    public static void initFileDir(File fileDir) {
        // Paths are only built here; nothing touches the disk until the FileUtil calls below.
        File imgDir = new File(fileDir, "image");
        File voiceDir  = new File(fileDir, "voice");
        File videoDir = new File(fileDir, "video");
        File docDir  = new File(fileDir, "file");
        File yunDir  = new File(fileDir, "fileyun");
        File wbDir  = new File(fileDir, "wb");
        File tmpDir  = new File(fileDir, ".tmp");
        File thumbDir  = new File(fileDir, ".thumb");
        FileUtil.createOrExistsDir(imgDir);
        FileUtil.createOrExistsDir(voiceDir);
        FileUtil.createOrExistsDir(videoDir);
        FileUtil.createOrExistsDir(docDir);
        FileUtil.createOrExistsDir(yunDir);
        FileUtil.createOrExistsDir(wbDir);
        FileUtil.createOrExistsDir(tmpDir);
        FileUtil.createOrExistsDir(thumbDir);
    }
}
