/*
 * Holds a call peer's identity as a single cubeId string, which the no-argument constructor leaves
 * null. It serializes with a fixed serialVersionUID.
 */
package cube.service.call.model;

import java.io.Serializable;

public class Peer implements Cloneable, Serializable {

    private final static long serialVersionUID = -1748524757078550718L;

    private String cubeId;

    public Peer() {
        this.cubeId = null;
    }

    public Peer(String cubeId) {
        this.cubeId = cubeId;
    }

    public String getCubeId() {
        return this.cubeId;
    }

    public void setCubeId(String cubeId) {
        this.cubeId = cubeId;
    }
}
