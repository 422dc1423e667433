/*
 * Holds the version numbers as constants; getDescription joins MAJOR, MINOR and REVISION with
 * dots, giving "3.0.4". WB_V, the whiteboard control version, is not part of that text.
 */
package cube.service.common.model;

/**
 * Cube 版本。
 */
public final class Version {

    public final static int MAJOR = 3;

    public final static int MINOR = 0;

    public final static int REVISION = 4;

    /**
     * 白板控件版本。
     */
    public final static int WB_V = 12730;

    private Version() {
    }

    public static String getDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append(MAJOR).append('.').append(MINOR).append('.').append(REVISION);
        return sb.toString();
    }
}
