/*
 * Plain holder of a live channel: its id, name, end date, push and pull addresses, and whether it
 * is live now.
 */
package cube.service.live.model;

/**
 * 直播频道。
 */
public class LiveChannel {

    public String id;

    public String name;

    public String endDate;

    public String pushUrl;

    public String pullUrl;

    public boolean live;

    @Override
    public String toString() {
        return "LiveChannel{id='" + id + "', name='" + name + "', endDate='" + endDate + "', pushUrl='"
                + pushUrl + "', pullUrl='" + pullUrl + "', live=" + live + '}';
    }
}
