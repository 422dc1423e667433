/*
 * Part of the stand-in for the Cube server: the media area. Media itself is a device and is not
 * carried; the engine pings the server here to measure its round trip.
 */
package cube.stub;

final class MediaArea {

    MediaArea(CubeServer s) {
        s.on("media.ping", (c, d) -> null);
    }
}
