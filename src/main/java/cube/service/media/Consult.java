/*
 * Plain holder of a version number, a media string and an operation string.
 */
package cube.service.media;

public class Consult {

    public int version;

    public String media;

    public String operation;
}
