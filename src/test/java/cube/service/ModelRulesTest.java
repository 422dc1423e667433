/*
 * Robolectric tests that pin down rules of the message model and of the app's file folders. Each
 * test builds its own messages and checks JSON addressing, derived names, reply sources, expiry or
 * a file round trip. The whiteboard test and the folder test write under the Robolectric app's
 * files directory. The whiteboard test must set up ApiSpUtil and the resource folders before it
 * makes a frame.
 */
package cube.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cube.service.message.model.CustomMessage;
import cube.service.message.model.FileMessage;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.Receiver;
import cube.service.message.model.ReplyMessage;
import cube.service.message.model.Sender;
import cube.service.message.model.TextMessage;
import cube.service.message.model.WhiteboardFrameMessage;
import cube.utils.ApiSpUtil;
import cube.utils.CubeInitUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The first commit's own rules that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void groupMessageIsAddressedToTheGroupButKeepsItsReceiver() throws Exception {
        TextMessage m = new TextMessage("hi", new Receiver("bob"), new Sender("alice"), 0);
        m.setGroupId("g1001");
        // With a group id set, the JSON "to" name and "group" both carry the group id, yet
        // getReceiver still returns the original receiver "bob".
        JSONObject json = m.toJSON();
        assertEquals("g1001", json.getJSONObject("to").getString("name"));
        assertEquals("g1001", json.getString("group"));
        assertEquals("bob", m.getReceiver().getCubeId());
        assertTrue(m.isGroupMessage());
        // The test expects the receiver id "c77" to count as a group and "bob" not to.
        assertTrue(new TextMessage("hi", "c77", "alice").isGroupMessage());
        assertFalse(new TextMessage("hi", "bob", "alice").isGroupMessage());
    }

    @Test
    public void thumbNameGoesBeforeTheLastDot() {
        FileMessage m = new FileMessage();
        m.setFileName("photo.v2.jpg");
        // ".thumb" is inserted before the last dot only: "photo.v2" + ".thumb" + ".jpg".
        assertEquals("photo.v2.thumb.jpg", m.getThumbName());
        // A name whose only dot is its first character, or that has no dot, comes back unchanged.
        m.setFileName(".cfg");
        assertEquals(".cfg", m.getThumbName());
        m.setFileName("README");
        assertEquals("README", m.getThumbName());
    }

    @Test
    public void replyToAReplyQuotesTheInnerReply() {
        TextMessage original = new TextMessage("first", "bob", "alice");
        TextMessage answer = new TextMessage("second");
        ReplyMessage reply = new ReplyMessage(original, answer, new Receiver("alice"), new Sender("bob"), 0);
        ReplyMessage again = new ReplyMessage(reply, new TextMessage("third"), new Receiver("bob"),
                new Sender("alice"), 0);
        // The source of a reply to a reply is the inner reply's answer ("second", sent by bob)
        // under the inner reply's serial number. A first-level reply's source is the quoted
        // message itself.
        MessageEntity source = again.getSource();
        assertEquals("second", ((TextMessage) source).getContent());
        assertEquals("bob", source.getSender().getCubeId());
        assertEquals(reply.getSerialNumber(), source.getSerialNumber());
        assertEquals(original, reply.getSource());
    }

    @Test
    public void customMessageExpiresAfterItsTimestampPlusExpires() {
        CustomMessage m = new CustomMessage("body");
        m.setTimestamp(System.currentTimeMillis());
        // Expires has not been set, so the test expects a message stamped now to be already
        // expired.
        assertTrue(m.isExpired());
        m.setExpires(60000);
        assertFalse(m.isExpired());
        // The timestamp is 120000 ms ago and expires is 60000, so the message expired 60000 ms
        // ago.
        m.setTimestamp(System.currentTimeMillis() - 120000);
        assertTrue(m.isExpired());
    }

    @Test
    public void whiteboardFrameEncodesAndDecodesTheSameText() {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "res");
        // The resource path and the folders must exist before the constructor encodes the frame to
        // a file.
        ApiSpUtil.init(RuntimeEnvironment.getApplication());
        ApiSpUtil.setResourcePath(dir.getAbsolutePath());
        CubeInitUtil.initFileDir(dir);
        String text = "{\"shapes\":[{\"type\":\"rect\",\"x\":1}]}";
        WhiteboardFrameMessage encoded = new WhiteboardFrameMessage(text);
        File cwb = encoded.getFile();
        assertTrue(cwb.getName().endsWith(".cwb"));
        // The frame's id is the .cwb file name without its extension.
        String id = cwb.getName().replace(".cwb", "");
        // Deleting the plain .wb copy proves that encoding wrote it, and it makes decode work from
        // the .cwb file alone.
        assertTrue(new File(dir, "wb/" + id + "/" + id + ".wb").delete());
        WhiteboardFrameMessage decoded = new WhiteboardFrameMessage(cwb, "bob", "alice").decode();
        assertEquals(text, decoded.getWhiteboard());
    }

    @Test
    public void initFileDirMakesItsEightFolders() {
        // A new folder keeps entries from other tests out of the count.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fresh");
        CubeInitUtil.initFileDir(dir);
        String[] names = {"image", "voice", "video", "file", "fileyun", "wb", ".tmp", ".thumb"};
        for (String n : names) {
            assertTrue(n, new File(dir, n).isDirectory());
        }
        assertNotNull(dir.list());
        // Exactly eight entries, the two dot-named hidden folders included, so initFileDir makes
        // nothing else at the top level.
        assertEquals(names.length, dir.list().length);
    }
}
