/*
 * Part of the stand-in for the Cube server: the signalling of one-to-one calls. It keeps each call
 * between the caller's device and the callee (the callee's answering device once it answers) and
 * passes invite, ringing, answer, cancel and bye to the devices concerned; the caller's other
 * devices hear the invite too. The media stream between the devices is not carried.
 */
package cube.stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CallArea {

    private static final class Call {
        final CubeServer.Client caller;
        final String callee;
        /** The callee's device that answered, or null while the call rings. */
        CubeServer.Client answered;
        boolean ringing;

        Call(CubeServer.Client caller, String callee) {
            this.caller = caller;
            this.callee = callee;
        }
    }

    private final CubeServer server;

    /** Each call under the cube ids of both its users. */
    private final Map<String, Call> calls = new HashMap<>();

    CallArea(CubeServer s) {
        this.server = s;
        s.on("call.invite", (c, d) -> {
            String peer = CubeServer.string(d, "peer");
            if (!s.isOnline(peer)) {
                throw new CubeServer.Refused(404, peer + " is not signed in");
            }
            if (this.calls.containsKey(peer) || this.calls.containsKey(c.cubeId)) {
                throw new CubeServer.Refused(486, peer + " is already in a call");
            }
            Call call = new Call(c, peer);
            this.calls.put(c.cubeId, call);
            this.calls.put(peer, call);
            JsonObject data = data(call, c);
            data.add("enableAudio", d.get("enableAudio"));
            data.add("enableVideo", d.get("enableVideo"));
            s.notify(c, List.of(peer), "call.invite", data);
            return null;
        });
        s.on("call.ringing", (c, d) -> {
            Call call = callOf(c);
            if (!call.ringing) {
                call.ringing = true;
                s.notice(call.caller, "call.ringing", data(call, c));
            }
            return null;
        });
        s.on("call.answer", (c, d) -> {
            Call call = callOf(c);
            if (!c.cubeId.equals(call.callee) || call.answered != null) {
                throw new CubeServer.Refused(409, "The call can't be answered");
            }
            tell(call, c, "call.answer");
            call.answered = c;
            return null;
        });
        for (String action : new String[] {"call.cancel", "call.bye"}) {
            s.on(action, (c, d) -> {
                Call call = callOf(c);
                tell(call, c, action);
                this.calls.remove(call.caller.cubeId);
                this.calls.remove(call.callee);
                return null;
            });
        }
    }

    private Call callOf(CubeServer.Client c) throws CubeServer.Refused {
        Call call = this.calls.get(c.cubeId);
        if (call == null) {
            throw new CubeServer.Refused(404, c.cubeId + " is not in a call");
        }
        return call;
    }

    /** The notice's data: the call's two users and the operator. */
    private JsonObject data(Call call, CubeServer.Client operator) {
        JsonObject data = new JsonObject();
        data.addProperty("caller", call.caller.cubeId);
        data.addProperty("callee", call.callee);
        data.add("operator", this.server.operatorOf(operator));
        return data;
    }

    /**
     * Tells the call's devices but the operator's: the caller's, and the callee's answering device
     * or, while it rings, every device of the callee.
     */
    private void tell(Call call, CubeServer.Client operator, String action) {
        List<CubeServer.Client> devices = new ArrayList<>();
        devices.add(call.caller);
        devices.addAll(call.answered != null ? List.of(call.answered) : this.server.devicesOf(call.callee));
        JsonObject data = data(call, operator);
        for (CubeServer.Client to : devices) {
            if (to != operator) {
                this.server.notice(to, action, data);
            }
        }
    }
}
