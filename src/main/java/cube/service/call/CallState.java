/*
 * Lists call states, each carrying a fixed text tag that getState returns, such as "inCall" for
 * InCall.
 */
package cube.service.call;

public enum CallState {

    /**
     * 初始化。
     */
    None("none"),

    /**
     * 呼叫邀请中。
     */
    Invited("invited"),

    /**
     * 呼叫进行中。
     */
    InCall("inCall"),

    /**
     * 对端振铃中。
     */
    Ringing("ringing"),


    /**
     * 呼叫结束。
     */
    End("end"),

    ;

    private String state;

    private CallState(String state) {
        this.state = state;
    }

    public String getState() {
        return this.state;
    }

}
