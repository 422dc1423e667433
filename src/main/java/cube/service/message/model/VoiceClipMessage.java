/*
 * Models a voice-clip message on FileMessage with the type fixed to MessageType.VoiceClip. It adds
 * only a duration, which the caller sets and toJSON writes into the "file" object of the parent's
 * JSON.
 */
package cube.service.message.model;

import cube.service.message.MessageType;
import cube.utils.log.LogUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音消息实现类。
 */
public class VoiceClipMessage extends FileMessage {
    private static final long serialVersionUID = 6256672920403489980L;

    /**
     * 时长。
     */
    private int duration;

    /**
     * 构造函数。
     */
    public VoiceClipMessage() {
        // The forms without sn pass 0L. The String form wraps receiver and sender in new Receiver
        // and Sender objects.
        super(MessageType.VoiceClip, null, null, null, 0L);
    }

    /**
     * 构造函数。
     *
     * @param sn
     */
    public VoiceClipMessage(long sn) {
        super(MessageType.VoiceClip, null, null, null, sn);
    }

    /**
     * 构造函数。
     *
     * @param voice
     */
    public VoiceClipMessage(File voice) {
        super(MessageType.VoiceClip, voice, null, null, 0L);
    }

    /**
     * 构造函数。
     *
     * @param voice
     * @param receiver
     * @param sender
     */
    public VoiceClipMessage(File voice, String receiver, String sender) {
        super(MessageType.VoiceClip, voice, new Receiver(receiver), new Sender(sender), 0L);
    }

    /**
     * 构造函数。
     *
     * @param voice
     * @param receiver
     * @param sender
     * @param sn
     */
    public VoiceClipMessage(File voice, Receiver receiver, Sender sender, long sn) {
        super(MessageType.VoiceClip, voice, receiver, sender, sn);
    }

    /**
     * 设置时长。
     *
     * @param duration
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * 获得时长。
     *
     * @return
     */
    public int getDuration() {
        return this.duration;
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
            // If the parent's JSON lacks a "file" object, getJSONObject throws, the exception is
            // only logged and the JSON is returned without the duration.
            JSONObject file = json.getJSONObject("file");
            file.put("duration", this.duration);
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        return json;
    }
}
