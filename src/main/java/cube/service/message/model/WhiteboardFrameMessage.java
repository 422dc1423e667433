/*
 * Models a single whiteboard frame whose whiteboard text travels as a .cwb archive file. encode
 * writes the text to a .wb file in a fresh directory named after the current millisecond time
 * under the WB resource path. It zips that directory into a sibling .cwb, which becomes the
 * message file. decode unzips the file beside itself and reads the .wb text back into the message.
 * Constructing from a string runs encode at once.
 */
package cube.service.message.model;

import cube.service.message.MessageType;
import cube.utils.ApiSpUtil;
import cube.utils.ZipUtils;
import cube.utils.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

public class WhiteboardFrameMessage extends WhiteboardMessage {

    private static final long serialVersionUID = -2956868338311954097L;

    public WhiteboardFrameMessage() {
        super(MessageType.Whiteboard, 0);
    }

    public WhiteboardFrameMessage(long sn) {
        super(MessageType.Whiteboard, sn);
    }

    public WhiteboardFrameMessage(String whiteboard) {
        // There is no slide name, URLs or first path, the page is -1 and sn is 0. The encode call
        // then sets the file to the new archive, or leaves it as it was when encoding fails.
        super(MessageType.Whiteboard, whiteboard, null, null, -1, null, 0);
        encode();
    }

    public WhiteboardFrameMessage(File file, String receiver, String sender) {
        super(MessageType.Whiteboard, file, new Receiver(receiver), new Sender(sender), 0);
    }

    public WhiteboardFrameMessage(File file, Receiver receiver, Sender sender, long sn) {
        super(MessageType.Whiteboard, file, receiver, sender, sn);
    }

    @Override
    protected WhiteboardFrameMessage encode() {
        // With no whiteboard text, or when writing or zipping it fails, the file is left unchanged
        // and null is returned.
        if (this.getWhiteboard() != null) {
            // For example, id 12345 gives <path>/12345/12345.wb and the archive <path>/12345.cwb,
            // whose name without the extension matches the directory that decode searches.
            String id = System.currentTimeMillis() + "";
            String srcParent = ApiSpUtil.getWBResourcePath();
            File srcParentDir = new File(srcParent + File.separator + id);
            srcParentDir.mkdirs();

            File whiteboard = new File(srcParentDir, id + ".wb");
            try {
                ZipUtils.writeToFile(this.getWhiteboard(), whiteboard);
            } catch (IOException e) {
                LogUtil.e(e);
                return null;
            }

            File zipFile = new File(srcParent + File.separator + id + ".cwb");
            try {
                if (!zipFile.exists()){
                    zipFile.createNewFile();
                }
                ZipUtils.zip(srcParentDir.getAbsolutePath(), zipFile.getAbsolutePath(), true);
            } catch (ZipException e) {
                LogUtil.e("fldy", e.getMessage());
                return null;
            } catch (IOException e) {
                LogUtil.e("fldy", e.getMessage());
                return null;
            }

            setFile(zipFile);

            return this;
        } else {
            return null;
        }
    }

    @Override
    public WhiteboardFrameMessage decode() {
        if (this.getFile() != null) {
            String zipFile = this.getFile().getAbsolutePath();
            // This strips the last extension from the full path, so <dir>/12345.cwb becomes
            // <dir>/12345. That directory is searched for the .wb file after unzipping into the
            // archive's parent directory.
            String unzipDir = zipFile.substring(0, zipFile.lastIndexOf("."));
            try {
                ZipUtils.unzip(this.getFile().getParentFile(), this.getFile());
                File dir = new File(unzipDir);
                File wbFile = null;
                // If several entries end in .wb, the last one listed wins. A missing directory
                // lists none.
                File[] files = dir.listFiles();
                for (File f : null != files ? files : new File[0]) {
                    if (f.getName().endsWith(".wb")) {
                        wbFile = f;
                    }
                }
                if (wbFile != null){
                    this.setWhiteboard(ZipUtils.readFromFile(wbFile));
                }
            } catch (ZipException e) {
                LogUtil.e("fldy", e.getMessage());
            } catch (IOException e) {
                LogUtil.e("fldy", e.getMessage());
            }
            LogUtil.i("fldy", unzipDir);
        }

        return this;
    }

}
