/*
 * Models a recorded whiteboard clip: a duration plus an audio file. encode packs the audio and the
 * whiteboard text into one .cwb archive, which then becomes the message file. It creates a working
 * directory named after the current millisecond time under the FileYun resource path, writes the
 * text to a .wb file there, moves the audio in, and zips the directory. toJSON adds the duration
 * to the inherited whiteboard JSON.
 */
package cube.service.message.model;

import cube.service.message.MessageType;
import cube.utils.ApiSpUtil;
import cube.utils.ZipUtils;
import cube.utils.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

public class WhiteboardClipMessage extends WhiteboardMessage {

    private static final long serialVersionUID = -2956868338311954097L;

    /**
     * 时长。
     */
    private int duration;

    public WhiteboardClipMessage() {
        // The type is WhiteboardClip with sn 0; duration keeps the int default 0.
        super(MessageType.WhiteboardClip, 0);
    }

    public WhiteboardClipMessage(long sn) {
        super(MessageType.WhiteboardClip, sn);
        duration = 0;
    }

    public WhiteboardClipMessage(File audio, String receiver, String sender) {
        super(MessageType.WhiteboardClip, audio, new Receiver(receiver), new Sender(sender), 0);
        duration = 0;
    }

    public WhiteboardClipMessage(File audio, Receiver receiver, Sender sender, long sn) {
        super(MessageType.WhiteboardClip, audio, receiver, sender, sn);
        duration = 0;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * 设置时长。
     *
     * @param duration
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public List<File> getSlideFiles() {
        return this.slideFiles;
    }

    private List<File> slideFiles;

    private File audio;

    public File getAudio() {
        return audio;
    }

    public void setAudio(File audio) {
        this.audio = audio;
    }


    @Override
    public WhiteboardClipMessage encode() {
        // The millisecond timestamp names the directory and both files. For example, id 12345
        // gives <path>/12345/12345.wb and the archive <path>/12345.cwb beside that directory.
        String id = System.currentTimeMillis() + "";
        String srcParent = ApiSpUtil.getFileYunResourcePath();
        File srcParentDir = new File(srcParent + File.separator + id);
        srcParentDir.mkdirs();

        File whiteboard = new File(srcParentDir, id + ".wb");
        try {
            // A write failure returns null before the audio is touched.
            ZipUtils.writeToFile(this.getWhiteboard(), whiteboard);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // The audio is moved, not copied, into the working directory so it is zipped next to the
        // .wb file. setAudio must be called before encode. When the move fails, null is returned.
        File newAudio = new File(srcParentDir,audio.getName());
        if (!audio.renameTo(newAudio)) {
            return null;
        }

        File zipFile = new File(srcParent + File.separator + id + ".cwb");
        try {
            if (!zipFile.exists()){
                zipFile.createNewFile();
            }
            // ZipException must be caught before IOException because it is a subclass. Either way
            // null is returned, and the moved audio stays in the working directory.
            ZipUtils.zip(srcParentDir.getAbsolutePath(), zipFile.getAbsolutePath(), true);
        } catch (ZipException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // The archive replaces the message file only when writing, moving and zipping succeeded;
        // otherwise null is returned and the file is left unchanged.
        setFile(zipFile);
        return this;
    }

    @Override
    public WhiteboardClipMessage decode() {
        return null;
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
            JSONObject file = json.getJSONObject("file");
            file.put("duration", this.duration);
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        return json;
    }
}
