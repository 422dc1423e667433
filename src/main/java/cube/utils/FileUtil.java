package cube.utils;

import java.io.File;

/**
 * 文件工具。
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * True when the folder exists afterwards; false when a plain file stands in its place or it
     * can't be made.
     */
    public static boolean createOrExistsDir(File dir) {
        if (dir == null) {
            return false;
        }
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }
}
