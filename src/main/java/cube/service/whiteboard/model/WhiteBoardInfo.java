/*
 * Serializable wrapper around a list of whiteboards, as passed to the whiteboard query callbacks.
 */
package cube.service.whiteboard.model;

import java.io.Serializable;
import java.util.List;

public class WhiteBoardInfo implements Serializable {

    public List<Whiteboard> whiteboards;

    @Override
    public String toString() {
        return "WhiteBoardData{" +
                "whiteboards=" + whiteboards +
                '}';
    }
}
