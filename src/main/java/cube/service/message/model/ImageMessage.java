/*
 * Models an image message on top of FileMessage, adding pixel width and height, an optional local
 * thumbnail file, a thumbnail URL and its own thumbnail flag. computeWidthHeight reads the
 * dimensions from the image file, and getThumbImage returns a copy flagged as a thumbnail. The
 * JSON methods add these fields to FileMessage's file object.
 */
package cube.service.message.model;

import android.graphics.BitmapFactory;

import cube.service.message.MessageType;
import cube.utils.log.LogUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图像消息。
 */
public class ImageMessage extends FileMessage implements Cloneable {

    private static final long serialVersionUID = -1183331806331792647L;

    // 宽和高
    private int width = 0;
    private int height = 0;

    // 缩略图
    private File thumb = null;

    /**
     * 服务器上的图像缩略图 URL 。
     */
    private String thumbUrl = null;

    /**
     * Separate from FileMessage's private isThumb; isThumb() reads only this field, and
     * getThumbImage sets it.
     */
    private boolean isThumb = false;

    public ImageMessage() {
        // Passes a null file, so no MD5 is computed until a file is set.
        super(MessageType.Image, null, null, null, 0);
    }

    public ImageMessage(long sn) {
        super(MessageType.Image, null, null, null, sn);
    }

    public ImageMessage(File image) {
        super(MessageType.Image, image, null, null,0);
    }

    public ImageMessage(File image, String receiverId, String senderId) {
        super(MessageType.Image, image, new Receiver(receiverId), new Sender(senderId), 0);
    }

    public ImageMessage(File image, Receiver receiver, Sender sender, long sn) {
        super(MessageType.Image, image, receiver, sender, sn);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setThumbFile(File file) {
        this.thumb = file;
    }

    public File getThumbFile() {
        return this.thumb;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setThumb(boolean thumb) {
        this.isThumb = thumb;
    }

    public boolean isThumb() {
        return this.isThumb;
    }

    /**
     * 通过 BitmapFactory 获取图像宽和高。
     */
    public void computeWidthHeight() {
        if (null != this.getFile() && this.getFile().exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes only the header for bounds, so no pixel bitmap is allocated. Width and
            // height are left untouched when the file is missing.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getFile().getAbsolutePath(), options);
            this.width = options.outWidth;
            this.height = options.outHeight;
        }
    }

    public ImageMessage getThumbImage(){
        // The flag is raised before cloning so the copy carries true, then lowered so this message
        // is unchanged. If cloning throws, the trace is printed and null is returned.
        this.isThumb = true;
        ImageMessage imageMessage = null;
        try {
            imageMessage = (ImageMessage) this.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        this.isThumb = false;
        return imageMessage;
    }

    @Override
    public JSONObject toContentJSON() {
        JSONObject json = super.toContentJSON();

        try {
            // Relies on the parent having added a file object. If it is missing, getJSONObject
            // throws, the error is logged, and json is returned without width or height.
            JSONObject file = json.getJSONObject("file");
            file.put("width", this.width);
            file.put("height", this.height);

            if (null != this.thumbUrl) {
                file.put("thumb", this.thumbUrl);
            }
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        return json;
    }

    @Override
    public JSONObject toReplySourceJSON() {
        JSONObject json = super.toReplySourceJSON();

        try {
            JSONObject file = json.getJSONObject("file");
            file.put("width", this.width);
            file.put("height", this.height);

            if (null != this.thumbUrl) {
                file.put("thumb", this.thumbUrl);
            }
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        return json;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();

        try {
            JSONObject file = json.getJSONObject("file");
            file.put("width", this.width);
            file.put("height", this.height);

            if (null != this.thumbUrl) {
                // Here the URL goes under thumbUrl, while toContentJSON, toReplySourceJSON and
                // toString use thumb.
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
            // The parent string already holds width, height and thumbUrl, because
            // FileMessage.toString calls this class's toJSON. This adds thumb and, for an existing
            // thumbnail file, its path.
            JSONObject toStr = new JSONObject(super.toString());

            JSONObject file = toStr.getJSONObject("file");
            if (null != this.thumbUrl) {
                file.put("thumb", this.thumbUrl);
            }

            if (null != this.getThumbFile() && this.getThumbFile().exists()) {
                file.put("thumbPath", this.getThumbFile().getAbsolutePath());
            }

            toStr.put("file", file);

            return toStr.toString();
        } catch (JSONException e) {
            LogUtil.e(e);
            return null;
        }
    }
}
