/*
 * Models a video-clip message on top of FileMessage, adding duration, frame width and height, a
 * thumbnail file and URL, and a thumbnail-only flag. computeWidthHeight fills width and height
 * from the video file's Android media metadata and corrects them for rotation. getThumbImage
 * returns a flagged copy made by clone. toJSON and toString nest the extra fields in the parent's
 * "file" object.
 */
package cube.service.message.model;

import android.media.MediaMetadataRetriever;

import cube.service.message.MessageType;
import cube.utils.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频消息实现类。
 */
public class VideoClipMessage extends FileMessage implements Cloneable {
    private static final long serialVersionUID = -2878111896910307862L;

    /**
     * 视频长度。
     */
    private int duration = 0;

    /**
     * 视频的宽。
     */
    private int width = 0;

    /**
     * 视频的高。
     */
    private int height = 0;

    /**
     * 缩略图。
     */
    private File thumb = null;

    /**
     * 缩略图的 Web URL。
     */
    private String thumbUrl = null;

    /**
     * 是否缩略图。
     */
    private boolean isThumb = false;

    /**
     * 构造函数。
     */
    public VideoClipMessage() {
        // Each constructor fixes the type to MessageType.VideoClip. The forms without sn pass 0L,
        // and the String form wraps receiver and sender in new Receiver and Sender objects.
        super(MessageType.VideoClip, null, null, null, 0L);
    }

    /**
     * 构造函数。
     *
     * @param sn
     */
    public VideoClipMessage(long sn) {
        super(MessageType.VideoClip, null, null, null, sn);
    }

    /**
     * 构造函数。
     *
     * @param video
     */
    public VideoClipMessage(File video) {
        super(MessageType.VideoClip, video, null, null, 0L);
    }

    /**
     * 构造函数。
     *
     * @param video
     * @param receiver
     * @param sender
     */
    public VideoClipMessage(File video, String receiver, String sender) {
        super(MessageType.VideoClip, video, new Receiver(receiver), new Sender(sender), 0L);
    }

    /**
     * 构造函数。
     *
     * @param video
     * @param receiver
     * @param sender
     * @param sn
     */
    public VideoClipMessage(File video, Receiver receiver, Sender sender, long sn) {
        super(MessageType.VideoClip, video, receiver, sender, sn);
    }

    /**
     * 设置视频长度。
     *
     * @param duration
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * 获取视频长度。
     *
     * @return
     */
    public int getDuration() {
        return this.duration;
    }

    /**
     * 设置视频图像宽度。
     *
     * @param width
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * 设置视频图像高度。
     *
     * @param height
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * 获取视频图像宽度。
     *
     * @return
     */
    public int getWidth() {
        return this.width;
    }

    /**
     * 获取视频图像高度。
     *
     * @return
     */
    public int getHeight() {
        return this.height;
    }

    /**
     * 设置缩略图文件。
     *
     * @param file
     */
    public void setThumbFile(File file) {
        this.thumb = file;
    }

    /**
     * 获取缩略图文件。
     *
     * @return
     */
    public File getThumbFile() {
        return this.thumb;
    }

    /**
     * 获得缩略图 URL 。
     *
     * @return
     */
    public String getThumbUrl() {
        return this.thumbUrl;
    }

    /**
     * 设置缩略图 URL 。
     *
     * @param url
     */
    public void setThumbUrl(String url) {
        this.thumbUrl = url;
    }

    /**
     * 当前实例是否是仅包含缩略图。
     *
     * @return
     */
    public boolean isThumb() {
        return this.isThumb;
    }

    /**
     * 设置是否是缩略图信息。
     *
     * @param isThumb
     */
    public void setThumb(boolean isThumb) {
        this.isThumb = isThumb;
    }

    /**
     * 根据文件计算画面宽高。
     */
    public void computeWidthHeight() {
        // With no file, or a file that does not exist, nothing is read and width and height keep
        // their current values.
        if (null != this.getFile() && this.getFile().exists()) {
            MediaMetadataRetriever mr = new MediaMetadataRetriever();
            try {
                // The stream is closed as soon as the retriever has been given its descriptor, or has
                // refused it; the metadata is read after that.
                try (FileInputStream inputStream = new FileInputStream(this.getFile().getAbsolutePath())) {
                    mr.setDataSource(inputStream.getFD());
                }

                // 计算画面宽高
                this.width = Integer.valueOf(mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                this.height = Integer.valueOf(mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                int degree = Integer.valueOf(mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                // The swap happens only for a quarter turn with a landscape stored frame, so the
                // result is portrait: 1920x1080 at rotation 90 becomes width 1080, height 1920,
                // while 1080x1920 at rotation 90 stays as it is.
                if (degree == 90 || degree == 270) {
                    // 需要宽高对调
                    if (this.width > this.height) {
                        int tem = this.width;
                        this.width = this.height;
                        this.height = tem;
                    }
                }
                LogUtil.i("mr rotation " + degree + " W:" + this.width + " H:" + this.height);
            } catch (Exception ex) {
                LogUtil.e(ex);
                // Any failure, from setDataSource to a missing key, ends with 320x240, overwriting
                // a width that was already read.
                this.width = 320;
                this.height = 240;
            } finally {
                // This runs in finally so the retriever is released on success and failure alike;
                // its own IOException is only logged.
                try { mr.release(); } catch (java.io.IOException e) { LogUtil.e(e); }
            }
        }
    }


    /**
     * 获取标记为缩略图的消息副本。
     *
     * @return
     */
    public VideoClipMessage getThumbImage() {
        // The flag is raised only while cloning, so the copy carries isThumb true and this
        // instance is back to false afterwards. If clone throws CloneNotSupportedException, null
        // is returned.
        this.isThumb = true;
        VideoClipMessage videoClipMessage = null;
        try {
            videoClipMessage = (VideoClipMessage) this.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        this.isThumb = false;
        return videoClipMessage;
    }


    /**
     * 转成 JSONObject。
     *
     * @return
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            // If the parent's JSON has no "file" object, getJSONObject throws, the exception is
            // only logged and the JSON comes back without these fields.
            JSONObject file = json.getJSONObject("file");
            file.put("duration", this.duration);
            file.put("width", this.width);
            file.put("height", this.height);

            // The URL is left out when unset, so the key is absent rather than null.
            if (null != this.thumbUrl) {
                file.put("thumbUrl", this.thumbUrl);
            }
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            // This reparses the parent's string form, which must be JSON holding a "file" object.
            // The URL goes under "thumb" here, not "thumbUrl" as in toJSON.
            JSONObject o = new JSONObject(super.toString());
            JSONObject file = o.getJSONObject("file");

            if (null != this.thumbUrl) {
                file.put("thumb", this.thumbUrl);
            }

            // The local path is added only while the thumbnail file is set and exists on disk.
            if (null != this.getThumbFile() && this.getThumbFile().exists()) {
                file.put("thumbPath", this.getThumbFile().getAbsolutePath());
            }

            o.put("file", file);
            return o.toString();
        } catch (JSONException e) {
            LogUtil.e(e);
        }

        // This is reached only after a JSONException, which is logged.
        return null;
    }

}
