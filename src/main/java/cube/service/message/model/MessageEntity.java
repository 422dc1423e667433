/*
 * Models one chat message as an abstract base. It keeps the type, parties, group id, status flags,
 * timestamps, serial number and device lists, and stores headers in the attribute map it inherits.
 * Subclasses add content and extend the JSON forms: toJSON gives the full form with headers,
 * toReplySourceJSON a shorter form used when another message quotes this one, and toContentJSON
 * only the type. toString adds local state on top of toJSON. Giving it a receiver whose id starts
 * with "g" or "c" sets the group id, which then rewrites "to" in toJSON, and equality and hashing
 * use only the serial number and send time.
 */
package cube.service.message.model;

import android.text.TextUtils;

import cube.service.CubeEngine;
import cube.service.common.model.DeviceInfo;
import cube.service.group.model.Group;
import cube.service.message.MessageDirection;
import cube.service.message.MessageStatus;
import cube.service.message.MessageType;
import cube.utils.ApiSpUtil;
import cube.utils.TimeUtils;
import cube.utils.Utils;
import cube.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageEntity extends Entity {
    
    private static final long serialVersionUID = -8332259669515428299L;

    private MessageType type;

    private MessageStatus status = MessageStatus.None;

    /**
     * 消息发送时间
     */
    private long sendTimestamp = 0;

    /**
     * 消息接收时间
     */
    private long receiveTimestamp = 0;

    /**
     * 消息撤回时间
     */
    private long recallTimestamp = 0;

    /**
     * 消息回执时间
     */
    private long receiptTimestamp = 0;

    /**
     * 消息更新时间
     */
    private long updateTimestamp = 0;

    /**
     * 时间戳。创建时等于消息发送时间
     */
    private long timestamp = 0;

    /**
     * 消息发送方
     */
    private Sender sender;

    /**
     * 群组ID
     */
    private String groupId = null;

    /**
     * 群组实例。
     */
    private Group group;

    /**
     * 消息接收方实例。
     */
    private Receiver receiver;

    /**
     * 是否是阅后即焚消息
     */
    private boolean traceless = false;

    /**
     * 消息是否已撤回
     */
    private boolean recalled = false;

    /**
     * 消息是否已回执
     */
    private boolean receipted = false;

    /**
     * 消息是否已接收
     */
    private boolean received = false;

    /**
     * 消息是否已释放
     */
    private boolean fired = false;

    /**
     * 是否是密文
     */
    private boolean secret = false;

    /**
     * 消息是否匿名
     */
    private boolean anonymous = false;

    /**
     * 消息是否是有效消息
     */
    private boolean valid = true;

    /**
     * 消息序列号。
     */
    private long serialNumber;

    /**
     * 已接收消息的设备信息。
     */
    private List<DeviceInfo> receivedDevices = new ArrayList<DeviceInfo>();

    /**
     * 已回执消息的设备信息。
     */
    private List<DeviceInfo> receiptedDevices = new ArrayList<DeviceInfo>();

    /**
     * 发送消息的设备信息。
     */
    private DeviceInfo fromDevice = new DeviceInfo();

    /**
     * 消息方向。
     */
    private MessageDirection direction = MessageDirection.None;

    /**
     * Typed with SyncType from the cube.service.message package, not the SyncType enum in this
     * model package; its type string is written as "sync" in toJSON.
     */
    private cube.service.message.SyncType syncType = cube.service.message.SyncType.ALL;

    /**
     * 只有接收方的id
     */
    private List<String> onlyReceivers = new ArrayList<>();

    /**
     * Stamps the send time and the timestamp with the same current time; a serial number of zero
     * or less is replaced with a generated one, so subclasses pass 0 to get a fresh number.
     */
    public MessageEntity(MessageType type, long sn) {
        this.type = type;
        this.sendTimestamp = TimeUtils.currentTimeMillis();
        this.timestamp = this.sendTimestamp;

        this.serialNumber = sn;
        if (this.serialNumber <= 0) {
            this.serialNumber = Utils.createSN();
        }
    }

    /**
     * Same as the short constructor but also stores the parties; the receiver id decides the group
     * id through initGroupId, e.g. a receiver "g100" makes this a group message.
     */
    public MessageEntity(MessageType type, Receiver receiver, Sender sender, long sn) {
        this.type = type;
        this.receiver = receiver;
        this.sender = sender;
        this.sendTimestamp = TimeUtils.currentTimeMillis();
        this.timestamp = this.sendTimestamp;

        this.serialNumber = sn;
        if (this.serialNumber <= 0) {
            this.serialNumber = Utils.createSN();
        }

        this.initGroupId(receiver);
    }

    /**
     * Headers are stored as inherited attributes, so a header named BODY is kept but toJSON leaves
     * it out of "header".
     */
    public void setHeader(String name, Object value) {
        this.addAttribute(name, value);
    }

    public String getHeader(String key) {
        return this.getAttributeAsString(key);
    }

    /**
     * A null or empty key returns false without reading the attribute map.
     */
    public boolean hasHeader(String key) {
        if (TextUtils.isEmpty(key))
            return false;
        return this.getAttributes().containsKey(key);
    }

    /**
     * Returns a clone of the attribute map, not the map itself; the unchecked cast relies on
     * attributes being a cloneable map.
     */
    public Map<String, Object> getHeaders() {
        return (Map<String, Object>) this.attributes.clone();
    }

    public MessageType getType() {
        return this.type;
    }

    public MessageStatus getStatus() {
        return this.status;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public void setSender(String sender) {
        this.sender = new Sender(sender);
    }

    /**
     * 设置只有接收方
     *
     * @param receivers
     */
    public void setOnlyReceivers(List<String> receivers) {
        // Keeps the caller's list reference, null included, so later adds go into that same list.
        this.onlyReceivers = receivers;
    }

    /**
     * 获取只有接收方
     *
     * @return
     */
    public List<String> getOnlyReceivers() {
        // When the field is null a new empty list is returned on each call, so adding to it does
        // not reach the message; addOnlyReceiver stores the id.
        if (onlyReceivers != null) {
            return this.onlyReceivers;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 添加只有接收方
     *
     * @param receiver
     */
    public void addOnlyReceiver(String receiver) {
        // Recreates the list when it was set to null, so the first add after
        // setOnlyReceivers(null) starts an empty list.
        if (onlyReceivers != null) {
            this.onlyReceivers.add(receiver);
        } else {
            this.onlyReceivers = new ArrayList<>();
            onlyReceivers.add(receiver);
        }
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
        // Reruns initGroupId; a receiver id not starting with "g" or "c" leaves any earlier group
        // id in place rather than clearing it.
        this.initGroupId(receiver);
    }

    /**
     * A null id is ignored, so the current receiver and group id stay.
     */
    public void setReceiver(String receiver) {
        if (null != receiver)
            this.setReceiver(new Receiver(receiver));
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public Sender getSender() {
        return this.sender;
    }

    public Receiver getReceiver() {
        return this.receiver;
    }

    public long getSendTimestamp() {
        return this.sendTimestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getRecallTimestamp() {
        return this.recallTimestamp;
    }

    public void setRecallTimestamp(long recallTimestamp) {
        this.recallTimestamp = recallTimestamp;
    }

    public long getReceiptTimestamp() {
        return this.receiptTimestamp;
    }

    public void setReceiptTimestamp(long receiptTimestamp) {
        this.receiptTimestamp = receiptTimestamp;
    }

    public long getReceiveTimestamp() {
        return this.receiveTimestamp;
    }

    public long getUpdateTimestamp() {
        return this.updateTimestamp;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }

    public boolean isRecalled() {
        return this.recalled;
    }

    public void setRecalled(boolean isRecalled) {
        this.recalled = isRecalled;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isReceipted() {
        return this.receipted;
    }

    public void setReceipted(boolean receipted) {
        this.receipted = receipted;
    }

    public boolean isReceived() {
        return this.received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public boolean isFired() {
        return this.fired;
    }

    public void setFired(boolean isFired) {
        this.fired = isFired;
    }

    /**
     * 是否阅后即焚消息
     *
     * @return
     */
    public boolean isTraceless() {
        return this.traceless;
    }

    public void setTraceless(boolean traceless) {
        this.traceless = traceless;
    }

    /**
     * 是否是密文消息
     *
     * @return
     */
    public boolean isSecret() {
        return this.secret;
    }

    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    public boolean isAnonymous() {
        return this.anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public cube.service.message.SyncType getSyncType() {
        return this.syncType;
    }

    public void setSyncType(cube.service.message.SyncType syncType) {
        this.syncType = syncType;
    }

    /**
     * 是否是群聊消息
     *
     * @return 如果是群聊消息则返回 {@code true} 。
     */
    public boolean isGroupMessage() {
        // True for any non-null, non-empty group id, whether it came from initGroupId or
        // setGroupId.
        if (null == this.groupId || "".equals(this.groupId))
            return false;
        else
            return true;
    }

    /**
     * Changes a value used by equals and hashCode, so a message already held in a hash set or map
     * must be removed and added again.
     */
    public void setSendTimestamp(long sendTimestamp) {
        this.sendTimestamp = sendTimestamp;
    }

    public void setReceiveTimestamp(long receiveTimestamp) {
        this.receiveTimestamp = receiveTimestamp;
    }

    /**
     * Null is ignored, so once set the group id cannot be cleared through this setter.
     */
    public void setGroupId(String groupId) {
        if (null != groupId) {
            this.groupId = groupId;
        }
    }

    public Group getGroup() {
        return this.group;
    }

    /**
     * Null is ignored; toReplySourceJSON writes "group" only when this object is set.
     */
    public void setGroup(Group group) {
        if (null != group) {
            this.group = group;
        }
    }

    public String getGroupId() {
        return this.groupId;
    }

    public long getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * Changes the value used by equals and hashCode, so a message already held in a hash set or
     * map must be removed first and added again.
     */
    public void resetSerialNumber(long sn) {
        this.serialNumber = sn;
    }

    /**
     * Base content form holding only "type"; subclasses add their content so RichContentMessage
     * and ReplyMessage can embed a part. A JSONException is logged and the object built so far
     * returned.
     */
    public JSONObject toContentJSON() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("type", this.type.type);
        } catch (JSONException e) {
            LogUtil.e(e);
        }

        return ret;
    }

    /**
     * Used when this message is quoted: no secret, traceless, anonymous, sync or header fields,
     * and "to" is not rewritten to the group id.
     */
    public JSONObject toReplySourceJSON() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("type", this.type.type);
            ret.put("from", null != this.sender ? this.sender.toJSON() : new JSONObject());
            ret.put("to", null != this.receiver ? this.receiver.toJSON() : new JSONObject());
            // "tos" is written only when the list holds at least one id.
            if (onlyReceivers != null && !onlyReceivers.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < onlyReceivers.size(); i++) {
                    jsonArray.put(onlyReceivers.get(i));
                }
                ret.put("tos", jsonArray);
            }

            // Checks the Group object but writes the group id string, so a message with only a
            // group id gets no "group" here.
            if (null != this.group)
                ret.put("group", this.groupId);
            ret.put("sn", this.serialNumber);

            JSONObject time = new JSONObject();
            time.put("send", this.sendTimestamp);
            // An unset receive time of 0 is written as -1; send, timestamp and update are written
            // as stored.
            time.put("receive", this.receiveTimestamp > 0 ? this.receiveTimestamp : -1);
            time.put("timestamp", this.timestamp);
            time.put("update", this.updateTimestamp);
            ret.put("time", time);
        } catch (JSONException e) {
            LogUtil.e(e);
        }

        return ret;
    }

    /**
     * Builds the full form; a JSONException stops filling, is logged, and the partly built object
     * is returned.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("type", this.type.type);
            ret.put("from", null != this.sender ? this.sender.toJSON() : new JSONObject());
            ret.put("to", null != this.receiver ? this.receiver.toJSON() : new JSONObject());
            if (onlyReceivers != null && !onlyReceivers.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < onlyReceivers.size(); i++) {
                    jsonArray.put(onlyReceivers.get(i));
                }
                ret.put("tos", jsonArray);
            }
            ret.put("sn", this.serialNumber);

            ret.put("secret", this.secret);
            // When groupId is set, "to" is rewritten with a clone of the receiver whose cubeId is
            // the group id, so the receiver itself is not changed. No receiver gives a new one.
            if (null != this.groupId) {
                ret.put("group", this.groupId);
                Receiver newReceiver = null != this.receiver ? this.receiver.getClone() : new Receiver(this.groupId);
                newReceiver.setCubeId(this.groupId);
                ret.put("to", newReceiver.toJSON());
            }

            ret.put("traceless", this.traceless);
            ret.put("anonymous", this.anonymous);

            JSONObject time = new JSONObject();
            time.put("send", this.sendTimestamp);
            time.put("receive", this.receiveTimestamp > 0 ? this.receiveTimestamp : -1);
            time.put("timestamp", this.timestamp);
            time.put("update", this.updateTimestamp);
            ret.put("time", time);
            ret.put("sync", this.syncType.type);

            // 处理 Header 数据
            JSONObject header = new JSONObject();
            // Every attribute except the one named BODY is copied into "header", e.g. attributes
            // BODY and "tag" give a header holding only "tag".
            for (Map.Entry<String, Object> e : this.getAttributes().entrySet()) {
                String name = e.getKey();
                if (name.equals(BODY))
                    continue;

                header.put(name, e.getValue());
            }

            ret.put("header", header);
        } catch (JSONException e) {
            LogUtil.e(e);
        }

        return ret;
    }

    /**
     * Adds local state to the toJSON form and returns it as a string: status, "pulled" for the
     * received flag, "recall" at top level, the other flags, direction and device lists.
     */
    @Override
    public String toString() {
        JSONObject toStr = toJSON();
        try {
            toStr.put("status", this.status.status);
            toStr.put("pulled", this.received);
            // The "time" object is read back and put again as it was; the recall time goes at top
            // level, not inside it, with -1 when unset.
            JSONObject time = toStr.getJSONObject("time");
            toStr.put("recall", this.recallTimestamp > 0 ? this.recallTimestamp : -1);
            toStr.put("time", time);

            toStr.put("recalled", this.recalled);

            toStr.put("valid", this.valid);
            toStr.put("receipted", this.receipted);

            // 本条消息的方向 发收
            toStr.put("direction", this.getDirection());

            // Device arrays are written only when non-empty, and received devices go out as
            // "pulledDevices"; each entry has name, version and platform but no device id.
            if (this.receivedDevices.size() > 0) {
                JSONArray rds = new JSONArray();
                for (int i = 0; i < this.receivedDevices.size(); i++) {
                    JSONObject rd = new JSONObject();
                    rd.put("name", this.receivedDevices.get(i).getName());
                    rd.put("version", this.receivedDevices.get(i).getVersion());
                    rd.put("platform", this.receivedDevices.get(i).getPlatform());
                    rds.put(rd);
                }
                toStr.put("pulledDevices", rds);
            }
            if (this.receiptedDevices.size() > 0) {
                JSONArray rds = new JSONArray();
                for (int i = 0; i < this.receiptedDevices.size(); i++) {
                    JSONObject rd = new JSONObject();
                    rd.put("name", this.receiptedDevices.get(i).getName());
                    rd.put("version", this.receiptedDevices.get(i).getVersion());
                    rd.put("platform", this.receiptedDevices.get(i).getPlatform());
                    rds.put(rd);
                }
                toStr.put("receiptedDevices", rds);
            }
            // The sending device is written only when it has a name, and unlike the lists it
            // includes the device id.
            if (this.fromDevice != null && this.fromDevice.getName() != null) {
                JSONObject rd = new JSONObject();
                rd.put("name", this.fromDevice.getName());
                rd.put("version", this.fromDevice.getVersion());
                rd.put("platform", this.fromDevice.getPlatform());
                rd.put("deviceId", this.fromDevice.getDeviceId());
                toStr.put("device", rd);
            }
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        return toStr.toString();
    }

    /**
     * 是否是发送或者接收的消息
     *
     * @return {@code true} - 消息方向为发送，{@code false} - 消息方向为接收。
     */
    public boolean isSendMessage() {
        // 先判断是否是同一个cubeId 发收
        String senderId = null, receiverId = null;
        // A missing party leaves its id null, so a null receiver counts as different from any
        // sender id.
        if (this.sender != null) {
            senderId = this.sender.getCubeId();
        }
        if (this.receiver != null) {
            receiverId = this.receiver.getCubeId();
        }
        // When sender and receiver differ, the message is sent only if the sender id equals the
        // session user's id, or the id stored by ApiSpUtil when the session id is null; e.g.
        // sender "u1", receiver "u2", session user "u1" gives true.
        if (senderId != null && !senderId.equals(receiverId)) {
            String cubeId = CubeEngine.getInstance().getSession().user.cubeId;
            return senderId.equals((null != cubeId) ? cubeId : ApiSpUtil.getCubeId());
        } else if (senderId != null && senderId.equals(receiverId)) {
            // cubeId 相同情况下，判断设备ID不同则为接收
            String deviceId = ApiSpUtil.getDeviceId();
            // For a message whose sender and receiver ids match, the device decides; an empty
            // stored device id makes it received.
            if ("".equals(deviceId))
                return false;
            // Sent only when this device's id equals the sending device's id; a null fromDevice is
            // compared as null and counts as received.
            if (deviceId.equals(null != this.fromDevice ? this.fromDevice.getDeviceId() : null)) {
                return true;
            } else {
                return false;
            }
        }
        // Reached only when there is no sender id, which is treated as sent.
        return true;
    }

    /**
     * Two messages are equal when serial number and send time both match, whatever their type or
     * content; RichContentMessage.removeMessage relies on this.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj instanceof MessageEntity) {
            MessageEntity m = (MessageEntity) obj;
            if (m.getSerialNumber() == this.serialNumber && m.getSendTimestamp() == this.getSendTimestamp()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Combines the two fields used by equals, e.g. serial number 5 and send time 1000 give 5 * 31
     * + 1000 = 1155.
     */
    @Override
    public int hashCode() {
        return Long.hashCode(this.serialNumber) * 31 + Long.hashCode(this.getSendTimestamp());
    }

    /**
     * Only ids starting with "g" or "c" set the group id; other ids, a null receiver or a null id
     * leave it as it was.
     */
    private void initGroupId(Receiver receiver) {
        if (null != receiver) {
            if (null != receiver.getCubeId()) {
                if (receiver.getCubeId().startsWith("g") || receiver.getCubeId().startsWith("c")) {
                    this.groupId = receiver.getCubeId();
                }
            }
        }
    }

    @Deprecated
    public List<DeviceInfo> ReceivedDevices() {
        return this.receivedDevices;
    }

    @Deprecated
    public void setReceivedDevices(List<DeviceInfo> receivedDevices) {
        this.receivedDevices = receivedDevices;
    }

    public List<DeviceInfo> getReceiptedDevices() {
        return this.receiptedDevices;
    }

    public void setReceiptedDevices(List<DeviceInfo> receiptedDevices) {
        this.receiptedDevices = receiptedDevices;
    }

    /**
     * Does nothing when the list was set to null; duplicates are not checked.
     */
    public void addReceiptedDevice(DeviceInfo deviceInfo) {
        if (null != this.receiptedDevices) {
            this.receiptedDevices.add(deviceInfo);
        }
    }

    public DeviceInfo getFromDevice() {
        return this.fromDevice;
    }

    public void setFromDevice(DeviceInfo fromDevice) {
        this.fromDevice = fromDevice;
    }

    /**
     * Computed on the first call through isSendMessage and cached, so later changes to sender,
     * receiver or device do not change it until direction is set back to None.
     */
    public MessageDirection getDirection() {
        if (this.direction == MessageDirection.None) {
            this.direction = this.isSendMessage() ? MessageDirection.Sent : MessageDirection.Received;
        }

        return this.direction;
    }

    public void setDirection(MessageDirection direction) {
        this.direction = direction;
    }
}
