/*
 * Sends messages through the engine's request channel and turns server answers and notices into
 * typed message objects for the listeners. A file message is sent in two steps: send starts a
 * Transfer to upload it, and the Transfer posts the message when the upload completes. post and
 * failed set the final statuses and fire onMessageSent or onMessageFailed. The messages map is
 * shared by sending, saving, arrived and the lookups by sn for resend, recall and accept.
 * transfers holds each running Transfer so cancel, pause and resume can reach it by sn.
 * parseMessage and read rebuild messages from JSON, recursing for history, rich content and reply
 * messages.
 */
package cube.core;

import com.google.gson.reflect.TypeToken;

import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.common.model.DeviceInfo;
import cube.service.common.model.PageInfo;
import cube.service.message.FileMessageStatus;
import cube.service.message.MessageDirection;
import cube.service.message.MessageListener;
import cube.service.message.MessageOperate;
import cube.service.message.MessageService;
import cube.service.message.MessageStatus;
import cube.service.message.MessageType;
import cube.service.message.SyncType;
import cube.service.message.model.CardMessage;
import cube.service.message.model.CustomMessage;
import cube.service.message.model.FileMessage;
import cube.service.message.model.HistoryMessage;
import cube.service.message.model.HistoryMessageQuery;
import cube.service.message.model.ImageMessage;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.ReceiptMessage;
import cube.service.message.model.Receiver;
import cube.service.message.model.ReplyMessage;
import cube.service.message.model.RichContentMessage;
import cube.service.message.model.Sender;
import cube.service.message.model.TextMessage;
import cube.service.message.model.UnKnownMessage;
import cube.service.message.model.VideoClipMessage;
import cube.service.message.model.VoiceClipMessage;
import cube.service.message.model.WhiteboardClipMessage;
import cube.service.message.model.WhiteboardFrameMessage;
import cube.service.message.model.WhiteboardMessage;
import cube.service.user.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends and receives messages, moves the files of file messages in chunks, and reads messages
 * back from their JSON. The messages this device sent, received or saved are kept by sn.
 */
public class MessageServiceImpl extends ServiceBase<MessageListener> implements MessageService {

    /**
     * Gson type for a list of DeviceInfo, used by devices(); a generic list type can't be given to
     * Gson as a plain Class.
     */
    private final static Type DEVICES = new TypeToken<List<DeviceInfo>>() { }.getType();

    /**
     * Gson type for a list of card contents, used when a card message's "cardContents" array is
     * read.
     */
    private final static Type CARDS = new TypeToken<List<CardMessage.CardContent>>() { }.getType();

    /**
     * Kept messages by serial number. sendMessage and saveMessage replace any entry of the same
     * sn, while arrived uses putIfAbsent so an object already kept wins. onLogout clears it.
     */
    private final Map<Long, MessageEntity> messages = new ConcurrentHashMap<>();

    /** The file transfers under way, by the sn of their message. */
    private final Map<Long, Transfer> transfers = new ConcurrentHashMap<>();

    public MessageServiceImpl(EngineRoot engine) {
        super(engine, "message");
    }

    @Override
    public void addMessageListener(MessageListener listener) {
        addListener(listener);
    }

    @Override
    public void removeMessageListener(MessageListener listener) {
        removeListener(listener);
    }

    @Override
    public void sendMessage(MessageEntity message) {
        // The signed-in session user, used only when the message comes without a usable sender.
        User self = this.engine.getSession().user;
        // A sender supplied by the caller with a cube id is kept; a missing sender, or one without
        // a cube id, becomes the signed-in user.
        if (message.getSender() == null || message.getSender().getCubeId() == null) {
            message.setSender(new Sender(self.cubeId, self.displayName));
        }
        message.setFromDevice(this.engine.getDeviceInfo());
        message.setDirection(MessageDirection.Sent);
        // The message is kept before it goes out, so reSendMessage, recall and accept can find it
        // by sn even if sending fails.
        this.messages.put(message.getSerialNumber(), message);
        send(message);
    }

    @Override
    public void reSendMessage(long sn) {
        // Only a kept message in Failed status is sent again; an unknown sn or any other status is
        // ignored. A file message whose upload failed still has no key and is uploaded again,
        // while one whose post failed goes straight to post.
        MessageEntity message = this.messages.get(sn);
        if (message != null && message.getStatus() == MessageStatus.Failed) {
            send(message);
        }
    }

    /** Uploads the file of a file message that has none on the server yet, then posts it. */
    private void send(MessageEntity message) {
        message.setStatus(MessageStatus.Sending);
        // The upload happens only with a local file and no server key. The key is set in
        // Transfer.onCompleted, so a message that already uploaded skips this step on a resend.
        if (message instanceof FileMessage f && f.getFile() != null && f.getKey() == null) {
            // The sn, as a string, is the key the upload is made under. The Transfer registers and
            // starts itself in its constructor, so no reference is needed here.
            new Transfer(f, String.valueOf(f.getSerialNumber()), f.getFile(), true);
        } else {
            post(message);
        }
    }

    private void post(MessageEntity message) {
        // On success the answer's "timestamp" becomes the message's timestamp; optLong gives 0
        // when it is absent.
        request("message.send", json("message", message.toJSON()), (answer, error) -> {
            if (error != null) {
                failed(message, error);
                return;
            }
            message.setTimestamp(answer.optLong("timestamp"));
            // A file message's file status stays Uploading after its upload completes, and becomes
            // Succeed only when the post is answered.
            if (message instanceof FileMessage f) {
                f.setFileStatus(FileMessageStatus.Succeed);
            }
            message.setStatus(MessageStatus.Succeed);
            fire(l -> l.onMessageSent(message));
        });
    }

    /**
     * Shared by failed posts and by Transfer.onFailed, so a failed upload or download sets both
     * the file status and the message status to Failed.
     */
    private void failed(MessageEntity message, CubeError error) {
        if (message instanceof FileMessage f) {
            f.setFileStatus(FileMessageStatus.Failed);
        }
        message.setStatus(MessageStatus.Failed);
        fire(l -> l.onMessageFailed(message, error));
    }

    @Override
    public void sendHistoryMessage(List<String> to, List<Long> histories) {
        // Serial numbers that are not kept are skipped silently. The same list object is wrapped
        // in a separate HistoryMessage for each receiver.
        List<MessageEntity> list = new ArrayList<>();
        for (Long sn : histories) {
            MessageEntity message = this.messages.get(sn);
            if (message != null) {
                list.add(message);
            }
        }
        for (String receiver : to) {
            HistoryMessage history = new HistoryMessage(list);
            history.setReceiver(receiver);
            // Each history goes through sendMessage, so it gets the sender and device filled in
            // and is kept like any sent message.
            sendMessage(history);
        }
    }

    @Override
    public void recallMessage(long sn) {
        // On failure, listeners get the kept message of that sn, or null if none is kept. On
        // success, the answer carries the recalled message.
        request("message.recall", json("sn", sn), (answer, error) -> {
            if (error != null) {
                fire(l -> l.onMessageFailed(this.messages.get(sn), error));
            } else {
                recalled(answer);
            }
        });
    }

    /** Marks the recalled message of a recall's answer or notice, and tells the listeners. */
    private void recalled(JSONObject data) {
        JSONObject json = data.optJSONObject("message");
        // The kept object is preferred, so anyone holding it sees the recalled flag. Otherwise the
        // message is parsed from the JSON and kept through arrived.
        MessageEntity kept = this.messages.get(json.optLong("sn"));
        MessageEntity message = kept != null ? kept : arrived(parseMessage(json.toString()));
        message.setRecalled(true);
        // The recall time comes from the "recall" field of the message JSON; it is 0 when absent.
        message.setRecallTimestamp(json.optLong("recall"));
        fire(l -> l.onMessageRecalled(message));
    }

    @Override
    public void cancelMessage(long sn) {
        // Removing the transfer first makes later pause, resume or cancel calls for the same sn do
        // nothing. Only the file status changes here; the message status is left as it was.
        Transfer t = this.transfers.remove(sn);
        if (t != null) {
            t.transfer.cancel();
            t.message.setFileStatus(FileMessageStatus.Failed);
            fire(l -> l.onMessageCanceled(t.message));
        }
    }

    @Override
    public void pauseMessage(long sn) {
        Transfer t = this.transfers.get(sn);
        // The status changes and the listeners fire only when the FileTransfer reports that the
        // pause took effect.
        if (t != null && t.transfer.pause()) {
            t.message.setFileStatus(FileMessageStatus.Pause);
            fire(l -> l.onMessagePaused(t.message));
        }
    }

    @Override
    public void resumeMessage(long sn) {
        Transfer t = this.transfers.get(sn);
        if (t != null && t.transfer.resume()) {
            // The transfer direction decides whether the restored status is Uploading or
            // Downloading.
            t.message.setFileStatus(t.upload ? FileMessageStatus.Uploading : FileMessageStatus.Downloading);
            fire(l -> l.onMessageResumed(t.message));
        }
    }

    @Override
    public void deleteMessage(long sn) {
        // The message is dropped locally before the server answers and is not put back on error.
        // Listeners then get the removed object, or null if the sn was not kept.
        MessageEntity message = this.messages.remove(sn);
        request("message.delete", json("sn", sn), (answer, error) -> {
            if (error != null) {
                fire(l -> l.onMessageFailed(message, error));
            }
        });
    }

    @Override
    public boolean saveMessage(MessageEntity message) {
        // Replaces any kept message of the same sn and returns true in every case.
        this.messages.put(message.getSerialNumber(), message);
        return true;
    }

    /** Downloads a received file message's file into its folder of the resource folder. */
    @Override
    public boolean acceptMessage(long sn, MessageOperate operate) {
        // Only a kept FileMessage with a server key can be accepted; in any other case this
        // returns false and no download starts.
        if (!(this.messages.get(sn) instanceof FileMessage f) || f.getKey() == null) {
            return false;
        }
        // The subfolder is picked by subtype. For example, an ImageMessage named a.png is saved to
        // the resource folder's image/a.png, and any other file message goes under "file".
        String folder = f instanceof ImageMessage ? "image" : f instanceof VoiceClipMessage ? "voice"
                : f instanceof VideoClipMessage ? "video" : "file";
        // The download uses the message's server key. The target file is set on the message only
        // when the download completes.
        new Transfer(f, f.getKey(), new File(new File(this.engine.getResourceDir(), folder), f.getFileName()), false);
        return true;
    }

    @Override
    public void queryHistoryMessage(String session, long beginSN, long endSN, int type, int count,
                                    CubeCallback<HistoryMessageQuery> cb) {
        // The arguments are passed to the server unchanged. In the answer, the page is read with
        // Gson and each message is kept and given its direction through arrived.
        request("message.history", json("session", session, "begin", beginSN, "end", endSN, "type", type,
                "count", count), (answer, error) -> {
                    if (error != null) {
                        cb.onFailed(error);
                        return;
                    }
                    HistoryMessageQuery query = new HistoryMessageQuery();
                    query.user = this.engine.getSession().user;
                    query.page = fromJson(answer.optJSONObject("page"), PageInfo.class);
                    query.messages = arrived(answer.optJSONArray("messages"));
                    cb.onSucceed(query);
                });
    }

    @Override
    public void syncMessages() {
        fire(MessageListener::onMessageSyncBegin);
        // onMessageSyncEnd fires after both success and failure, so each begin is paired with one
        // end once the request is answered.
        request("message.sync", null, (answer, error) -> {
            if (error != null) {
                fire(l -> l.onMessageFailed(null, error));
            } else {
                HashMap<String, List<MessageEntity>> bySession = new HashMap<>();
                for (MessageEntity m : arrived(answer.optJSONArray("messages"))) {
                    // The peer is the receiver for sent messages and the sender for received ones.
                    // For example, a message from B and one to B both land under key "B"; group
                    // messages go under the group id instead.
                    String peer = m.getDirection() == MessageDirection.Sent ? m.getReceiver().getCubeId()
                            : m.getSender().getCubeId();
                    bySession.computeIfAbsent(m.isGroupMessage() ? m.getGroupId() : peer, k -> new ArrayList<>()).add(m);
                }
                fire(l -> l.onMessagesSyncing(bySession));
            }
            fire(MessageListener::onMessageSyncEnd);
        });
    }

    @Override
    protected void onNotice(String action, JSONObject data) {
        // Notices other than a new message or a recall are ignored.
        if (action.equals("message.new")) {
            // A message sent by this user on another device comes out as Sent through arrived.
            // Listeners get the newly parsed object even when another object of the same sn was
            // already kept.
            MessageEntity message = arrived(parseMessage(data.optJSONObject("message").toString()));
            fire(l -> l.onMessageReceived(message));
        } else if (action.equals("message.recalled")) {
            recalled(data);
        }
    }

    /** Drops the signed-out user's kept messages and stops their transfers. */
    @Override
    protected void onLogout() {
        this.messages.clear();
        // Each transfer is cancelled before the map is cleared, so none keeps running for a
        // signed-out user.
        for (Transfer t : this.transfers.values()) {
            t.transfer.cancel();
        }
        this.transfers.clear();
    }

    /**
     * A message that came from the server: sent when the signed-in user is its sender (on another
     * device), received otherwise; kept unless this device keeps one of its sn already.
     */
    private MessageEntity arrived(MessageEntity message) {
        // The direction depends only on whether the sender's cube id equals the signed-in user's.
        boolean mine = Objects.equals(this.engine.getSession().user.cubeId, message.getSender().getCubeId());
        message.setDirection(mine ? MessageDirection.Sent : MessageDirection.Received);
        // Every message that comes from the server is marked Succeed.
        message.setStatus(MessageStatus.Succeed);
        // putIfAbsent keeps an object already stored under this sn, but the parsed object is still
        // returned.
        this.messages.putIfAbsent(message.getSerialNumber(), message);
        return message;
    }

    private List<MessageEntity> arrived(JSONArray array) {
        List<MessageEntity> list = new ArrayList<>();
        // A null array gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(arrived(parseMessage(array.optJSONObject(i).toString())));
        }
        return list;
    }

    @Override
    public MessageEntity parseMessage(String json) {
        // A JSON error or runtime exception, for example a missing "type", a missing reply part or
        // an unknown direction name, gives null instead of propagating.
        try {
            return read(new JSONObject(json));
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /** A message of the subclass its type names, from its toJSON(), toString() or content form. */
    private MessageEntity read(JSONObject j) throws JSONException {
        // The sn is 0 when absent.
        long sn = j.optLong("sn");
        // "type" is required. The Whiteboard type maps to WhiteboardFrameMessage, and types not
        // listed become UnKnownMessage with the same sn.
        MessageEntity m = switch (MessageType.parse(j.getString("type"))) {
            case Text -> new TextMessage(sn);
            case File -> new FileMessage(sn);
            case Image -> new ImageMessage(sn);
            case VoiceClip -> new VoiceClipMessage(sn);
            case VideoClip -> new VideoClipMessage(sn);
            case Card -> new CardMessage(sn);
            case Custom -> new CustomMessage(sn);
            case History -> new HistoryMessage(sn);
            case Receipt -> new ReceiptMessage(sn);
            case Reply -> new ReplyMessage(sn);
            case RichContent -> new RichContentMessage(sn);
            case Whiteboard -> new WhiteboardFrameMessage(sn);
            case WhiteboardClip -> new WhiteboardClipMessage(sn);
            default -> new UnKnownMessage(sn);
        };
        // Subclass fields are read first, and the fields common to every message after them.
        readOwnFields(m, j);
        JSONObject from = j.optJSONObject("from");
        JSONObject to = j.optJSONObject("to");
        if (from != null) {
            // The sender and receiver are rebuilt from the "name" and "displayName" of the "from"
            // and "to" objects.
            m.setSender(new Sender(from.optString("name", null), from.optString("displayName", null)));
        }
        if (to != null) {
            m.setReceiver(new Receiver(to.optString("name", null), to.optString("displayName", null)));
        }
        JSONArray tos = j.optJSONArray("tos");
        // Each "tos" entry is a single receiver's id string.
        for (int i = 0; tos != null && i < tos.length(); i++) {
            m.addOnlyReceiver(tos.getString(i));
        }
        m.setGroupId(j.optString("group", null));
        m.setSecret(j.optBoolean("secret"));
        m.setTraceless(j.optBoolean("traceless"));
        m.setAnonymous(j.optBoolean("anonymous"));
        JSONObject time = j.optJSONObject("time");
        if (time != null) {
            m.setSendTimestamp(time.optLong("send"));
            // A negative receive time is clamped to 0.
            m.setReceiveTimestamp(Math.max(0, time.optLong("receive")));
            m.setTimestamp(time.optLong("timestamp"));
            m.setUpdateTimestamp(time.optLong("update"));
        }
        m.setSyncType(SyncType.parse(j.optInt("sync")));
        JSONObject header = j.optJSONObject("header");
        // Header values are copied as their raw JSON values, so a nested object stays a
        // JSONObject.
        for (Iterator<String> names = header != null ? header.keys() : null; names != null && names.hasNext(); ) {
            String name = names.next();
            m.setHeader(name, header.get(name));
        }
        // what only the toString() form carries
        m.setStatus(MessageStatus.parse(j.optInt("status")));
        // The "pulled" flag becomes the message's received flag.
        m.setReceived(j.optBoolean("pulled"));
        m.setRecallTimestamp(Math.max(0, j.optLong("recall")));
        m.setRecalled(j.optBoolean("recalled"));
        // valid defaults to true when absent, unlike the other flags, which default to false.
        m.setValid(j.optBoolean("valid", true));
        m.setReceipted(j.optBoolean("receipted"));
        if (j.has("direction")) {
            // The direction is stored by its enum name; an unknown name throws, and parseMessage
            // then returns null.
            m.setDirection(MessageDirection.valueOf(j.getString("direction")));
        }
        // Absent device lists become empty lists rather than null.
        m.setReceivedDevices(devices(j.optJSONArray("pulledDevices")));
        m.setReceiptedDevices(devices(j.optJSONArray("receiptedDevices")));
        if (j.has("device")) {
            m.setFromDevice(fromJson(j.getJSONObject("device"), DeviceInfo.class));
        }
        return m;
    }

    private static List<DeviceInfo> devices(JSONArray array) {
        return array != null ? fromJson(array, DEVICES) : new ArrayList<>();
    }

    /**
     * Nested messages are read directly, not through arrived, so they are not kept and get a
     * direction only if their JSON has one.
     */
    private List<MessageEntity> readAll(JSONArray array) throws JSONException {
        List<MessageEntity> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(read(array.getJSONObject(i)));
        }
        return list;
    }

    /** Each subclass's own fields. */
    private void readOwnFields(MessageEntity m, JSONObject j) throws JSONException {
        // The branches are tried in order, so a file message reaches only the last one. Its file
        // fields are read only when a "file" object is present.
        if (m instanceof TextMessage t) {
            t.setContent(j.optString("content", null));
        } else if (m instanceof CardMessage c) {
            c.setTitle(j.optString("title", null));
            c.setContent(j.optString("content", null));
            c.setIcon(j.optString("icon", null));
            if (j.has("cardContents")) {
                c.setCardContents(fromJson(j.getJSONArray("cardContents"), CARDS));
            }
        } else if (m instanceof CustomMessage c) {
            if (j.has("body")) {
                c.setBody(j.getString("body"));
            }
            c.setExpires(j.optInt("expires"));
        } else if (m instanceof HistoryMessage h) {
            // A missing "histories" array gives an empty list.
            h.setMessages(readAll(j.optJSONArray("histories")));
        } else if (m instanceof RichContentMessage r) {
            for (MessageEntity part : readAll(j.optJSONArray("contents"))) {
                r.addMessage(part);
            }
        } else if (m instanceof ReplyMessage r) {
            // Both "source" and "reply" are required; if either is missing, the whole parse gives
            // null.
            r.setSource(read(j.getJSONObject("source")));
            r.setReply(read(j.getJSONObject("reply")));
        } else if (m instanceof FileMessage f && j.has("file")) {
            readFile(f, j.getJSONObject("file"));
        }
    }

    private static void readFile(FileMessage f, JSONObject file) throws JSONException {
        // The name, size, modified time, md5 and server key are all read from the "file" object.
        f.presetInfo(file.optString("name", null), file.optLong("size"), file.optLong("modified"),
                file.optString("md5", null), file.optString("key", null));
        // "url" may be the URL string or a boolean flag; anything else, absence included, counts
        // as false.
        Object url = file.opt("url");
        if (url instanceof String s) {
            f.setUrl(s);
        } else {
            f.setUrl(Boolean.TRUE.equals(url));
        }
        if (file.has("filePath")) {
            f.setFile(new File(file.getString("filePath")));
        }
        f.setFileStatus(FileMessageStatus.parse(file.optInt("fileStatus")));
        f.setProcessed(file.optLong("processed"));
        // The thumbnail URL falls back from "thumbUrl" to "thumb", then to null.
        String thumbUrl = file.optString("thumbUrl", file.optString("thumb", null));
        File thumb = file.has("thumbPath") ? new File(file.getString("thumbPath")) : null;
        // The sizes and the duration default to 0 and are read once for every subtype; each branch
        // uses only the ones it needs.
        int width = file.optInt("width");
        int height = file.optInt("height");
        int duration = file.optInt("duration");
        if (f instanceof ImageMessage i) {
            i.setWidth(width);
            i.setHeight(height);
            i.setThumbUrl(thumbUrl);
            i.setThumbFile(thumb);
        } else if (f instanceof VideoClipMessage v) {
            v.setDuration(duration);
            v.setWidth(width);
            v.setHeight(height);
            v.setThumbUrl(thumbUrl);
            v.setThumbFile(thumb);
        } else if (f instanceof VoiceClipMessage v) {
            v.setDuration(duration);
        } else if (f instanceof WhiteboardMessage w) {
            JSONObject slide = file.optJSONObject("slide");
            if (slide != null) {
                List<String> urls = new ArrayList<>();
                // "urls" is required once "slide" is present, and each of its entries is an object
                // with a "url".
                JSONArray us = slide.getJSONArray("urls");
                for (int i = 0; i < us.length(); i++) {
                    urls.add(us.getJSONObject(i).optString("url", null));
                }
                w.setSlideName(slide.optString("name", null));
                w.setCurrentPage(slide.optInt("page"));
                w.setSlideUrls(urls);
            }
            w.setFirstPath(file.optString("path", null));
            // A whiteboard clip adds a duration to the whiteboard fields.
            if (w instanceof WhiteboardClipMessage c) {
                c.setDuration(duration);
            }
        }
    }

    /** One file message's transfer: an upload before the message goes, or a download on accept. */
    private final class Transfer implements FileTransfer.Listener {

        final FileMessage message;

        final File file;

        /**
         * Whether this transfer uploads or downloads; it decides the listener events and what
         * completion does.
         */
        final boolean upload;

        final FileTransfer transfer;

        Transfer(FileMessage message, String key, File file, boolean upload) {
            this.message = message;
            this.file = file;
            this.upload = upload;
            // The FileTransfer reports back to this object, so its progress, completion and
            // failure calls arrive below.
            this.transfer = new FileTransfer(engine, key, file, upload, this);
            // The transfer is registered before start(), so it can be found by sn from the moment
            // it runs.
            transfers.put(message.getSerialNumber(), this);
            message.setFileStatus(upload ? FileMessageStatus.Uploading : FileMessageStatus.Downloading);
            this.transfer.start();
        }

        @Override
        public void onProgress(long done, long total) {
            // processed follows the bytes done, so it can be stored with the message.
            this.message.setProcessed(done);
            fire(l -> {
                if (this.upload) {
                    l.onMessageUploading(this.message, done, total);
                } else {
                    l.onMessageDownloading(this.message, done, total);
                }
            });
        }

        @Override
        public void onCompleted() {
            // The transfer is removed first, so a cancel after completion does nothing.
            transfers.remove(this.message.getSerialNumber());
            if (this.upload) {
                // The key from the upload becomes the message's key, so the posted JSON carries it
                // and a resend skips the upload.
                this.message.setKey(this.transfer.getKey());
                fire(l -> l.onMessageUploadCompleted(this.message));
                post(this.message);
            } else {
                // The download target becomes the message's file.
                this.message.setFile(this.file);
                this.message.setFileStatus(FileMessageStatus.Succeed);
                fire(l -> l.onMessageDownloadCompleted(this.message));
            }
        }

        @Override
        public void onFailed(CubeError error) {
            // The transfer is unregistered before the failure is reported, so a retry starts a new
            // Transfer cleanly.
            transfers.remove(this.message.getSerialNumber());
            failed(this.message, error);
        }
    }
}
