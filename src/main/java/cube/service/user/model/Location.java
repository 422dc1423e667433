/*
 * Holds a position as a latitude and longitude pair in two public, mutable double fields.
 */
package cube.service.user.model;

/**
 * 位置信息。
 */
public class Location {

    public double latitude;

    public double longitude;

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
