/*
 * Holds one sync page: identifier, page numbers, since and until bounds, offset, count and sync
 * type, plus serial-number and timestamp pairs. Fields are public and unchecked.
 */
package cube.service.message.model;

import java.util.List;

public class MessageSyncData {

    public String identifier;

    public int pageCurrent;

    public int pageTotal;

    public PageEntity page;

    public List<SnsEntity> sns;

    public static class PageEntity {

        public long since;

        public long until;

        public int offset;

        public int count;

        public String syncType;
    }

    public static class SnsEntity {

        public long timestamp;

        public long sn;
    }
}
