/*
 * Public data holder for one page of a whiteboard file: its page number, offset, names and URLs.
 */
package cube.service.whiteboard.model;

import java.util.List;

public class WhiteboardSlide {

    public String whiteboardId;

    public String cubeId;

    public int page;

    public int offset;

    public String size;

    public String url;

    public String origin;

    public String alias;

    public List<String> urls;
}
