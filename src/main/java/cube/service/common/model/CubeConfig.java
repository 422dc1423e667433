/*
 * Holds the engine settings, filled field by field or by string key through set, whose keys are
 * the constants below; the codecs start as VP8 and OPUS.
 */
package cube.service.common.model;

/**
 * 引擎参数：服务器地址、资源目录及媒体编解码。
 */
public class CubeConfig {

    public final static String HOST = "host";

    public final static String PORT = "port";

    public final static String RESOURCE_DIR = "resourceDir";

    public final static String VIDEO_CODEC = "videoCodec";

    public final static String AUDIO_CODEC = "audioCodec";

    /** 服务器地址，没有内置地址。 */
    public String host;

    public int port;

    /** 资源目录，为空时使用 context.getFilesDir() 下的 cube 目录。 */
    public String resourceDir;

    public String videoCodec = "VP8";

    public String audioCodec = "OPUS";

    /**
     * Sets one setting by its key; an unknown key is ignored.
     */
    public void set(String key, String value) {
        // A null key throws NullPointerException from the string switch.
        switch (key) {
            case HOST: this.host = value; break;
            // Integer.parseInt throws NumberFormatException for a value that is not a decimal
            // integer, and port then keeps its old value.
            case PORT: this.port = Integer.parseInt(value); break;
            case RESOURCE_DIR: this.resourceDir = value; break;
            case VIDEO_CODEC: this.videoCodec = value; break;
            case AUDIO_CODEC: this.audioCodec = value; break;
            default: break;
        }
    }
}
