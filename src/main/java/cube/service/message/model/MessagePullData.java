/*
 * Holds one page of pulled messages with the request identifier and page numbers.
 */
package cube.service.message.model;

import java.util.List;

public class MessagePullData {

    public String identifier;

    public int pageCurrent;

    public int pageTotal;

    public List<Object> messages;
}
