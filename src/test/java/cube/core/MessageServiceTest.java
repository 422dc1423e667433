package cube.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.message.*;
import cube.service.message.model.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class MessageServiceTest extends CubeTestBase {

    private final Recorder a = new Recorder();

    private final Recorder b = new Recorder();

    private MessageService alice;

    private MessageService bob;

    private MessageService listen(CubeEngine engine, Recorder r) {
        engine.getMessageService().addMessageListener(r.of(MessageListener.class));
        return engine.getMessageService();
    }

    private void signInBoth() {
        alice = listen(signedIn("alice"), a);
        bob = listen(signedIn("bob"), b);
    }

    private static List<String> texts(List<MessageEntity> messages) {
        List<String> list = new ArrayList<>();
        for (MessageEntity m : messages) {
            list.add(((TextMessage) m).getContent());
        }
        return list;
    }

    private static Object received(Recorder r) {
        return r.await("onMessageReceived")[0];
    }

    private static String text(Recorder r) {
        return ((TextMessage) received(r)).getContent();
    }

    @Test
    public void twoUsersExchangeTextCardCustomReplyAndRich() {
        signInBoth();
        TextMessage text = new TextMessage("hi");
        text.setReceiver("bob");
        CardMessage card = new CardMessage("Card", "about", "icon", "bob", "alice");
        card.addCardContent(new CardMessage.CardContent("name", "desc", "icon", "url"));
        CustomMessage custom = new CustomMessage("bob", "alice");
        custom.setBody("{}");
        RichContentMessage rich = new RichContentMessage(new ArrayList<>(), "bob", "alice");
        rich.addText("rich");
        for (MessageEntity m : List.of(text, card, custom, rich)) {
            alice.sendMessage(m);
        }
        a.await("onMessageSent");
        assertEquals(MessageStatus.Succeed, text.getStatus());
        TextMessage got = (TextMessage) received(b);
        assertEquals("alice hi Received", got.getSender().getCubeId() + " " + got.getContent() + " " + got.getDirection());
        assertEquals("desc", ((CardMessage) received(b)).getCardContent().getDesc());
        assertEquals("{}", ((CustomMessage) received(b)).getBody());
        assertEquals(List.of("rich"), texts(((RichContentMessage) received(b)).getMessages()));

        bob.sendMessage(new ReplyMessage(got, new TextMessage("hello"), "alice", "bob"));
        ReplyMessage reply = (ReplyMessage) received(a);
        assertEquals(List.of("hi", "hello"), texts(List.of(reply.getSource(), reply.getReply())));
    }

    @Test
    public void fileMessagePausesResumesAndArrivesWithTheSameBytes() throws Exception {
        signInBoth();
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.bin");
        byte[] bytes = new byte[FileTransfer.CHUNK_SIZE * 2 + 100];
        new Random(1).nextBytes(bytes);
        Files.write(f.toPath(), bytes);
        FileMessage sent = new FileMessage(f, "bob", "alice");
        // after the first chunk: pause this message, cancel any other
        alice.addMessageListener((MessageListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MessageListener.class}, (p, m, args) -> {
                    if (m.getName().equals("onMessageUploading") && (long) args[1] == FileTransfer.CHUNK_SIZE) {
                        long sn = ((MessageEntity) args[0]).getSerialNumber();
                        if (sn == sent.getSerialNumber()) {
                            alice.pauseMessage(sn);
                        } else {
                            alice.cancelMessage(sn);
                        }
                    }
                    return m.getName().equals("equals") ? p == args[0] : null;
                }));
        alice.sendMessage(sent);
        a.await("onMessagePaused");
        assertFalse(a.heard("onMessageUploadCompleted"));
        alice.resumeMessage(sent.getSerialNumber());
        a.await("onMessageResumed");
        a.await("onMessageUploadCompleted");
        a.await("onMessageSent");
        assertEquals((long) bytes.length, a.await("onMessageUploading")[2]);

        FileMessage got = (FileMessage) received(b);
        assertTrue(bob.acceptMessage(got.getSerialNumber(), MessageOperate.Download));
        assertEquals((long) bytes.length, b.await("onMessageDownloading")[2]);
        b.await("onMessageDownloadCompleted");
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cube/file/report.bin"), got.getFile());
        assertArrayEquals(bytes, Files.readAllBytes(got.getFile().toPath()));

        FileMessage dropped = new FileMessage(f, "bob", "alice");
        alice.sendMessage(dropped);
        assertSame(dropped, a.await("onMessageCanceled")[0]);
        alice.sendMessage(new TextMessage("after", "bob", "alice"));
        assertEquals("after", text(b));
    }

    @Test
    public void recallReachesBothSidesAndOnlyItsSenderMayRecall() {
        signInBoth();
        TextMessage sent = new TextMessage("oops", "bob", "alice");
        alice.sendMessage(sent);
        MessageEntity got = (MessageEntity) received(b);
        bob.recallMessage(got.getSerialNumber());
        assertEquals(403, ((CubeError) b.await("onMessageFailed")[1]).code);
        alice.recallMessage(sent.getSerialNumber());
        assertSame(sent, a.await("onMessageRecalled")[0]);
        assertSame(got, b.await("onMessageRecalled")[0]);
        assertTrue(sent.isRecalled() && got.isRecalled() && got.getRecallTimestamp() > 0);
    }

    private static List<String> history(MessageService service, String session, long begin, long end, int count) {
        Recorder r = new Recorder();
        service.queryHistoryMessage(session, begin, end, SessionType.P2P.type, count, r.of(CubeCallback.class));
        return texts(((HistoryMessageQuery) r.await("onSucceed")[0]).messages);
    }

    @Test
    public void historyGivesTheSessionBackInOrderAndDeleteIsPerUser() {
        signInBoth();
        TextMessage one = new TextMessage("one", "bob", "alice");
        alice.sendMessage(one);
        alice.sendMessage(new TextMessage("to dave", "dave", "alice"));
        alice.sendMessage(new TextMessage("two", "bob", "alice"));
        received(b);
        long two = ((MessageEntity) received(b)).getSerialNumber();
        TextMessage three = new TextMessage("three", "alice", "bob");
        bob.sendMessage(three);
        received(a);
        long first = one.getSerialNumber();
        long last = three.getSerialNumber();
        assertEquals(List.of("one", "two", "three"), history(alice, "bob", first, last, 10));
        assertEquals(List.of("one", "two"), history(alice, "bob", first, last, 2));

        alice.deleteMessage(two);
        assertEquals(List.of("one", "three"), history(alice, "bob", first, last, 10));
        assertEquals(List.of("one", "two", "three"), history(bob, "alice", first, last, 10));
    }

    @Test
    public void refusedMessageFailsAndIsSentAgainOnceMended() {
        signInBoth();
        TextMessage sent = new TextMessage("to nobody");
        alice.sendMessage(sent);
        Object[] failed = a.await("onMessageFailed");
        assertSame(sent, failed[0]);
        assertEquals(400, ((CubeError) failed[1]).code);
        assertEquals(MessageStatus.Failed, sent.getStatus());
        sent.setReceiver("bob");
        alice.reSendMessage(sent.getSerialNumber());
        assertEquals("to nobody", text(b));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void syncHandsEachDeviceWhatItMissedBySession() {
        alice = listen(signedIn("alice"), a);
        alice.sendMessage(new TextMessage("while away", "bob", "alice"));
        alice.sendMessage(new TextMessage("still away", "bob", "alice"));
        a.await("onMessageSent");
        a.await("onMessageSent");
        bob = listen(signedIn("bob"), b);
        bob.syncMessages();
        b.await("onMessageSyncBegin");
        Map<String, List<MessageEntity>> missed = (Map<String, List<MessageEntity>>) b.await("onMessagesSyncing")[0];
        b.await("onMessageSyncEnd");
        assertEquals(Set.of("alice"), missed.keySet());
        assertEquals(List.of("while away", "still away"), texts(missed.get("alice")));
        bob.syncMessages();
        assertTrue(((Map<?, ?>) b.await("onMessagesSyncing")[0]).isEmpty());

        Recorder other = new Recorder();
        listen(signedIn("alice"), other).syncMessages();
        missed = (Map<String, List<MessageEntity>>) other.await("onMessagesSyncing")[0];
        assertEquals(MessageDirection.Sent, missed.get("bob").get(1).getDirection());
    }

    @Test
    public void savedAndSentMessagesAreForwardedAsOneHistoryEach() {
        signInBoth();
        Recorder d = new Recorder();
        listen(signedIn("dave"), d);
        TextMessage kept = new TextMessage("kept here");
        assertTrue(alice.saveMessage(kept));
        TextMessage sent = new TextMessage("sent", "bob", "alice");
        alice.sendMessage(sent);
        assertEquals("sent", text(b));
        alice.sendHistoryMessage(List.of("bob", "dave"), List.of(sent.getSerialNumber(), kept.getSerialNumber()));
        for (Recorder r : List.of(b, d)) {
            assertEquals(List.of("sent", "kept here"), texts(((HistoryMessage) received(r)).getMessages()));
        }
    }

    @Test
    public void parseRebuildsEveryTypeFromBothForms() throws Exception {
        CubeEngine engine = signedIn("alice");
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        TextMessage text = new TextMessage("hi", "g1001", "alice");
        text.addOnlyReceiver("bob");
        ImageMessage image = new ImageMessage(f, "bob", "alice");
        image.setThumbUrl("thumb");
        VoiceClipMessage voice = new VoiceClipMessage(f, "bob", "alice");
        voice.setDuration(3);
        VideoClipMessage video = new VideoClipMessage(f, "bob", "alice");
        video.setHeight(480);
        FileMessage file = new FileMessage();
        file.presetInfo("doc.pdf", 10, 20, "md5", "key");
        file.setUrl("url");
        CardMessage card = new CardMessage("title", "content", "icon", "bob", "alice");
        card.addCardContent(new CardMessage.CardContent("n", "d", "i", "u"));
        CustomMessage custom = new CustomMessage("body");
        custom.setExpires(60);
        WhiteboardFrameMessage board = new WhiteboardFrameMessage(f, "bob", "alice");
        board.setSlideUrls(List.of("u1", "u2"));
        board.setFirstPath("path");
        WhiteboardClipMessage clip = new WhiteboardClipMessage(f, "bob", "alice");
        clip.setDuration(5);
        MessageService service = engine.getMessageService();
        for (MessageEntity m : List.of(text, image, voice, video, file, card, custom, board, clip,
                new ReceiptMessage("bob", "alice"), new UnKnownMessage("bob", "alice"),
                new HistoryMessage(List.of(text, image), "bob", "alice"),
                new ReplyMessage(text, new TextMessage("re"), "bob", "alice"),
                new RichContentMessage(List.of(text, image), "bob", "alice"))) {
            m.setHeader("h", "v");
            m.setStatus(MessageStatus.Succeed);
            m.setDirection(MessageDirection.Sent);
            m.setFromDevice(engine.getDeviceInfo());
            m.addReceiptedDevice(engine.getDeviceInfo());
            MessageEntity fromString = service.parseMessage(m.toString());
            assertSame(m.getClass(), fromString.getClass());
            assertEquals(m.toString(), fromString.toString());
            String json = m.toJSON().toString();
            assertEquals(json, service.parseMessage(json).toJSON().toString());
        }
        assertNull(service.parseMessage("no message"));
        assertNull(service.parseMessage("{\"sn\":1}"));
    }
}
