/*
 * Wraps a CubeMediaQuality under the old name; toString shows the wrapped value.
 */
package cube.service.media;

/**
 * 媒体质量。
 *
 * @deprecated 使用 {@link CubeMediaQuality}，本类只是它的旧名。
 */
@Deprecated
public class MediaQuality {

    public final CubeMediaQuality quality;

    /**
     * The quality is kept as given, including null.
     */
    public MediaQuality(CubeMediaQuality quality) {
        this.quality = quality;
    }

    @Override
    public String toString() {
        return "MediaQuality{" + quality + '}';
    }
}
