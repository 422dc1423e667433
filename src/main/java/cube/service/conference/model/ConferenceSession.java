/*
 * Mutable holder for one conference session: the Conference, whether video is on, start and end
 * timestamps, and caller and callee latencies. Every field is public and also has a plain getter
 * and setter with no checks or derived values, so callers may use either path to the same state.
 */
package cube.service.conference.model;

public class ConferenceSession {

    public Conference conference;

    public boolean videoEnabled;

    public long startTime;

    /**
     * No order against startTime is enforced; endTime stays 0 until setEndTime is called, even
     * when startTime is already set.
     */
    public long endTime;

    /**
     * Both latencies start at -1 rather than 0 and keep that value until their setter runs, so a
     * stored 0 differs from never set.
     */
    public long callerLatency = -1;

    public long calleeLatency = -1;


    /**
     * Get session conference.
     * @return
     */
    public Conference getConference() {
        return conference;
    }

    public void setConference(Conference conference) {
        this.conference = conference;
    }

    /**
     * Is video enabled.
     * @return
     */
    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    /**
     * Get start time.
     * @return  The timestamp.
     */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Get end time.
     * @return  The timestamp.
     */
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }


    /**
     * Get caller data latency.
     * @return
     */
    public long getCallerLatency() {
        return this.callerLatency;
    }

    public void setCallerLatency(long callerLatency) {
        this.callerLatency = callerLatency;
    }

    /**
     * Get callee data latency.
     * @return
     */
    public long getCalleeLatency() {
        return this.calleeLatency;
    }

    public void setCalleeLatency(long calleeLatency) {
        this.calleeLatency = calleeLatency;
    }
}
