/*
 * Exercises the message service end to end with two or more signed-in engines, each of whose
 * message services reports to a Recorder so a test can block until a named listener call arrives
 * and then read its arguments. A test sends through one engine and awaits the matching callbacks
 * on another. Each await takes the first untaken call of that name, so repeated awaits on one
 * recorder return calls in arrival order. Helpers reduce message lists to their text contents and
 * build groups through the group service, and RecentSessionServiceTest reuses the group helper.
 */
package cube.core;

import static org.junit.Assert.*;

import cube.service.CubeEngine;
import cube.service.common.*;
import cube.service.common.model.*;
import cube.service.group.*;
import cube.service.group.model.*;
import cube.service.message.*;
import cube.service.message.model.*;
import cube.service.user.UserListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;

public class MessageServiceTest extends CubeTestBase {

    /**
     * Hears alice's message callbacks, while b hears bob's; both are wired by signInBoth.
     */
    private final Recorder a = new Recorder();

    private final Recorder b = new Recorder();

    private MessageService alice;

    private MessageService bob;

    /**
     * Adds the recorder's proxy as a listener before returning the service, so callbacks for every
     * later send on that engine reach the recorder.
     */
    private MessageService listen(CubeEngine engine, Recorder r) {
        engine.getMessageService().addMessageListener(r.of(MessageListener.class));
        return engine.getMessageService();
    }

    /**
     * Must run before a test touches alice or bob, which stay null until then.
     */
    private void signInBoth() {
        alice = listen(signedIn("alice"), a);
        bob = listen(signedIn("bob"), b);
    }

    /**
     * Casts each entry to TextMessage, so any other message type in the list throws
     * ClassCastException; the rich, reply and history contents checked here are built from text
     * only.
     */
    private static List<String> texts(List<MessageEntity> messages) {
        List<String> list = new ArrayList<>();
        for (MessageEntity m : messages) {
            list.add(((TextMessage) m).getContent());
        }
        return list;
    }

    /**
     * Repeated calls return received messages in arrival order, which the first test relies on
     * when it reads four messages and casts each to the type sent in that position.
     */
    private static Object received(Recorder r) {
        return r.await("onMessageReceived")[0];
    }

    /** The id of a group that owner makes with the members. */
    static String group(CubeEngine owner, String... members) {
        // A fresh recorder hears only calls from now on, so the onGroupCreated it awaits belongs
        // to this create and not to an earlier one.
        Recorder r = new Recorder();
        owner.getGroupService().addGroupListener(r.of(GroupListener.class));
        GroupConfig config = new GroupConfig(GroupType.NORMAL, "team");
        // Members go into the config before create; the owner is not listed among them.
        config.members = List.of(members);
        owner.getGroupService().create(config);
        // Blocks for up to the recorder's ten seconds and returns the id of the Group passed as
        // the first argument.
        return ((Group) r.await("onGroupCreated")[0]).groupId;
    }

    @Test
    public void twoUsersExchangeTextCardCustomReplyAndRichAndOnlyTheSenderRecalls() {
        signInBoth();
        TextMessage text = new TextMessage("hi");
        // The text gets its receiver by setter, while the other three take the receiver and sender
        // in their constructors.
        text.setReceiver("bob");
        CardMessage card = new CardMessage("Card", "about", "icon", "bob", "alice");
        card.addCardContent(new CardMessage.CardContent("name", "desc", "icon", "url"));
        CustomMessage custom = new CustomMessage("bob", "alice");
        custom.setBody("{}");
        RichContentMessage rich = new RichContentMessage(new ArrayList<>(), "bob", "alice");
        rich.addText("rich");
        // The four messages go out in this order, and bob's four reads below cast each arrival to
        // the type sent in the same position.
        for (MessageEntity m : List.of(text, card, custom, rich)) {
            alice.sendMessage(m);
        }
        // Only the first onMessageSent is checked; the later ones stay untaken in a.
        assertEquals(MessageStatus.Succeed, ((MessageEntity) a.await("onMessageSent")[0]).getStatus());
        TextMessage got = (TextMessage) received(b);
        // The copy on bob's side has alice as sender and the Received direction, for example
        // "alice hi Received".
        assertEquals("alice hi Received", got.getSender().getCubeId() + " " + got.getContent() + " " + got.getDirection());
        assertEquals("desc {} [rich]", ((CardMessage) received(b)).getCardContent().getDesc() + " "
                + ((CustomMessage) received(b)).getBody() + " " + texts(((RichContentMessage) received(b)).getMessages()));

        // Bob replies with the copy he received as the source, so alice's ReplyMessage carries
        // both texts, "hi" then "hello".
        bob.sendMessage(new ReplyMessage(got, new TextMessage("hello"), "alice", "bob"));
        ReplyMessage reply = (ReplyMessage) received(a);
        assertEquals(List.of("hi", "hello"), texts(List.of(reply.getSource(), reply.getReply())));

        // Bob tries to recall a message he did not send, and the failure's second argument is a
        // CubeError with code 403.
        bob.recallMessage(got.getSerialNumber());
        assertEquals(403, ((CubeError) b.await("onMessageFailed")[1]).code);
        // The sender's recall reaches both sides: each is told about the very object it holds, and
        // both are then marked recalled.
        alice.recallMessage(text.getSerialNumber());
        assertSame(text, a.await("onMessageRecalled")[0]);
        assertSame(got, b.await("onMessageRecalled")[0]);
        assertTrue(text.isRecalled() && got.isRecalled());
    }

    @Test
    public void fileMessagePausesResumesAndArrivesWithTheSameBytes() throws Exception {
        signInBoth();
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.bin");
        // Two full chunks plus 100 bytes make a three-chunk upload, so the listener's check at
        // CHUNK_SIZE fires well before the end.
        byte[] bytes = new byte[FileTransfer.CHUNK_SIZE * 2 + 100];
        // The fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(bytes);
        Files.write(f.toPath(), bytes);
        FileMessage sent = new FileMessage(f, "bob", "alice");
        // lost uses the same file, which the listener below deletes during lost's upload.
        FileMessage lost = new FileMessage(f, "bob", "alice");
        // after the first chunk: pauses this message, loses lost's file once, cancels any other
        alice.addMessageListener((MessageListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MessageListener.class}, (p, m, args) -> {
                    // The second argument is cast to long, so the listener expects it to arrive as
                    // a boxed Long.
                    if (m.getName().equals("onMessageUploading") && (long) args[1] == FileTransfer.CHUNK_SIZE) {
                        long sn = ((MessageEntity) args[0]).getSerialNumber();
                        if (sn == sent.getSerialNumber()) {
                            alice.pauseMessage(sn);
                        } else if (sn == lost.getSerialNumber()) {
                            // The listener removes itself before deleting the file, so the loss
                            // happens only once and the later resend of lost runs without it.
                            alice.removeMessageListener((MessageListener) p);
                            f.delete();
                        } else {
                            alice.cancelMessage(sn);
                        }
                    }
                    // equals is answered by identity so that removeMessageListener can match this
                    // proxy; every other call returns null.
                    return m.getName().equals("equals") ? p == args[0] : null;
                }));
        alice.sendMessage(sent);
        // The pause issued inside the listener stops the upload before it completes, which the
        // heard check then confirms.
        a.await("onMessagePaused");
        assertFalse(a.heard("onMessageUploadCompleted"));
        alice.resumeMessage(sent.getSerialNumber());
        a.await("onMessageResumed");
        a.await("onMessageUploadCompleted");
        a.await("onMessageSent");

        FileMessage got = (FileMessage) received(b);
        // Download starts the transfer on bob's side, and acceptMessage returns true for it here.
        assertTrue(bob.acceptMessage(got.getSerialNumber(), MessageOperate.Download));
        b.await("onMessageDownloading");
        b.await("onMessageDownloadCompleted");
        // The download is placed in the app's files directory under cube/file, keeping the sent
        // file's name.
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cube/file/report.bin"), got.getFile());
        assertArrayEquals(bytes, Files.readAllBytes(got.getFile().toPath()));

        // A third message over the same file takes the listener's else branch and is cancelled
        // after its first chunk.
        FileMessage dropped = new FileMessage(f, "bob", "alice");
        alice.sendMessage(dropped);
        assertSame(dropped, a.await("onMessageCanceled")[0]);

        // an upload failed midway goes again whole
        alice.sendMessage(lost);
        // The file is deleted after lost's first chunk, so the upload fails; writing it again lets
        // the resend read every byte.
        a.await("onMessageFailed");
        Files.write(f.toPath(), bytes);
        alice.reSendMessage(lost.getSerialNumber());
        assertSame(lost, a.await("onMessageSent")[0]);
    }

    /**
     * Queries P2P history with bob as the session between two serial numbers, with a limit of 10,
     * and returns the texts from the HistoryMessageQuery passed to onSucceed.
     */
    private static List<String> history(MessageService service, String session, long begin, long end) {
        Recorder r = new Recorder();
        service.queryHistoryMessage(session, begin, end, SessionType.P2P.type, 10, r.of(CubeCallback.class));
        return texts(((HistoryMessageQuery) r.await("onSucceed")[0]).messages);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void historyAndSyncGiveTheSessionBackInOrderWithoutWhatTheUserDeleted() {
        signInBoth();
        TextMessage one = new TextMessage("one", "bob", "alice");
        alice.sendMessage(one);
        alice.sendMessage(new TextMessage("two", "bob", "alice"));
        // The first arrival is "one"; only the second, "two", is kept, for its serial number on
        // bob's side.
        received(b);
        long two = ((MessageEntity) received(b)).getSerialNumber();
        TextMessage three = new TextMessage("three", "alice", "bob");
        bob.sendMessage(three);
        received(a);
        // Alice deletes by the serial number bob's copy carries, and her history from "one" to
        // "three" then leaves "two" out while keeping send order.
        alice.deleteMessage(two);
        assertEquals(List.of("one", "three"), history(alice, "bob", one.getSerialNumber(), three.getSerialNumber()));
        Recorder other = new Recorder();
        // A second engine signed in as alice syncs and gets one session, bob, also without "two".
        listen(signedIn("alice"), other).syncMessages();
        Map<String, List<MessageEntity>> missed = (Map<String, List<MessageEntity>>) other.await("onMessagesSyncing")[0];
        assertEquals(Set.of("bob"), missed.keySet());
        assertEquals(List.of("one", "three"), texts(missed.get("bob")));
    }

    @Test
    public void refusedMessageFailsAndIsSentAgainToEveryGroupMember() {
        CubeEngine engine = signedIn("alice");
        alice = listen(engine, a);
        listen(signedIn("bob"), b);
        Recorder d = new Recorder();
        listen(signedIn("dave"), d);
        TextMessage sent = new TextMessage("hi all");
        // No receiver is set, so the send fails with code 400.
        alice.sendMessage(sent);
        assertEquals(400, ((CubeError) a.await("onMessageFailed")[1]).code);

        // The failed message is pointed at a new group and resent by serial number, so each member
        // receives it with that group's id.
        String team = group(engine, "bob", "dave");
        sent.setReceiver(team);
        alice.reSendMessage(sent.getSerialNumber());
        TextMessage kept = new TextMessage("kept here");
        // saveMessage stores a message that was never sent, so sendHistoryMessage can bundle it by
        // serial number with the resent one.
        assertTrue(alice.saveMessage(kept));
        alice.sendHistoryMessage(List.of("bob", "dave"), List.of(sent.getSerialNumber(), kept.getSerialNumber()));
        // Each member first receives the group message and then the history bundle, in that order.
        for (Recorder r : List.of(b, d)) {
            TextMessage got = (TextMessage) received(r);
            assertEquals("hi all " + team, got.getContent() + " " + got.getGroupId());
            assertEquals(List.of("hi all", "kept here"), texts(((HistoryMessage) received(r)).getMessages()));
        }
        Recorder u = new Recorder();
        engine.getUserService().addUserListener(u.of(UserListener.class));
        // After the engine signs out and back in as carol, a history send of alice's saved message
        // gives bob an empty list.
        engine.getUserService().logout();
        u.await("onLogout");
        engine.getUserService().login("carol", "secret");
        u.await("onLogin");
        alice.sendHistoryMessage(List.of("bob"), List.of(kept.getSerialNumber()));
        assertEquals(List.of(), ((HistoryMessage) received(b)).getMessages());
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
        // Each type has a field of its own set, and the list ends with the container types, whose
        // inner messages must survive parsing too.
        for (MessageEntity m : List.of(text, image, voice, video, file, card, custom, board, clip,
                new ReceiptMessage("bob", "alice"), new UnKnownMessage("bob", "alice"),
                new HistoryMessage(List.of(text, image), "bob", "alice"),
                new ReplyMessage(text, new TextMessage("re"), "bob", "alice"),
                new RichContentMessage(List.of(text, image), "bob", "alice"))) {
            m.setHeader("h", "v");
            m.setStatus(MessageStatus.Succeed);
            m.setDirection(MessageDirection.Sent);
            m.setFromDevice(engine.getDeviceInfo());
            // Both forms are checked: toString output and toJSON output each parse back to a
            // message that prints the same, and the HashSet lookup shows the copy equals and
            // hashes like the original.
            MessageEntity fromString = service.parseMessage(m.toString());
            assertEquals(m.toString(), fromString.toString());
            assertTrue(new HashSet<>(List.of(m)).contains(fromString));
            String json = m.toJSON().toString();
            assertEquals(json, service.parseMessage(json).toJSON().toString());
        }
        TextMessage noReceiver = new TextMessage("in g1");
        noReceiver.setGroupId("g1");
        // A text with only a group id parses back with that group as its receiver.
        assertEquals("g1", service.parseMessage(noReceiver.toString()).getReceiver().getCubeId());
        // Text that is not a message, and JSON holding only a serial number, both parse to null.
        assertNull(service.parseMessage("no message"));
        assertNull(service.parseMessage("{\"sn\":1}"));
    }
}
