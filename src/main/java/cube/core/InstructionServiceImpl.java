/*
 * Sends instructions and feedback through request and turns both the answers and the server's
 * notices into listener calls. The three send methods differ only in the kind string, which tells
 * the server whether the targets are user, group or device ids. Failures of sending and of
 * feedback both reach onInstructionFailed, while queryLastInstruction answers only through its
 * callback. onNotice handles an incoming instruction and a feedback result, each with the source
 * user read from the notice.
 */
package cube.core;

import cube.service.common.CubeCallback;
import cube.service.instruction.InstructionListener;
import cube.service.instruction.InstructionService;
import cube.service.instruction.model.Instruction;
import cube.service.instruction.model.InstructionFeedback;
import cube.service.instruction.model.InstructionRequestedResult;
import cube.service.user.model.User;

import org.json.JSONObject;

import java.util.List;

/**
 * Sends instructions to users, groups or devices, and feedback to an instruction's source. The
 * sender hears onInstructionResponded with the server's result, this user as its source; a
 * feedback's result names the user that gave it as the source.
 */
public class InstructionServiceImpl extends ServiceBase<InstructionListener> implements InstructionService {

    public InstructionServiceImpl(EngineRoot engine) {
        super(engine, "instruction");
    }

    @Override
    public void addInstructionListener(InstructionListener listener) {
        addListener(listener);
    }

    @Override
    public void removeInstructionListener(InstructionListener listener) {
        removeListener(listener);
    }

    @Override
    public void sendInstructionToUsers(List<String> users, Instruction instruction) {
        send("users", users, instruction);
    }

    @Override
    public void sendInstructionToGroups(List<String> groups, Instruction instruction) {
        send("groups", groups, instruction);
    }

    @Override
    public void sendInstructionToDevices(List<String> devices, Instruction instruction) {
        send("devices", devices, instruction);
    }

    /**
     * Shared by the three send methods: kind becomes the "kind" field and targets the "targets"
     * list, beside the serialized instruction.
     */
    private void send(String kind, List<String> targets, Instruction instruction) {
        request("instruction.send", json("kind", kind, "targets", targets, "instruction", toJson(instruction)),
                (answer, error) -> {
                    if (error != null) {
                        fire(l -> l.onInstructionFailed(error));
                        return;
                    }
                    // Read when the answer arrives, so it is the session's user at that moment.
                    User self = this.engine.getSession().user;
                    InstructionRequestedResult result = fromJson(answer.optJSONObject("result"),
                            InstructionRequestedResult.class);
                    fire(l -> l.onInstructionResponded(self, result));
                });
    }

    @Override
    public void sendFeedback(InstructionFeedback feedback) {
        request("instruction.feedback", json("feedback", toJson(feedback)), (answer, error) -> {
            // A successful feedback triggers nothing here; only a failure is reported.
            if (error != null) {
                fire(l -> l.onInstructionFailed(error));
            }
        });
    }

    @Override
    public void queryLastInstruction(CubeCallback<Instruction> cb) {
        // No data is sent; the instruction comes back under the "instruction" key of the answer.
        request("instruction.last", null, (answer, error) -> {
            if (error != null) {
                cb.onFailed(error);
            } else {
                cb.onSucceed(fromJson(answer.optJSONObject("instruction"), Instruction.class));
            }
        });
    }

    @Override
    protected void onNotice(String action, JSONObject data) {
        // The source is parsed before the action is checked; notices other than these two are
        // ignored.
        User source = userOf(data.optJSONObject("source"));
        if (action.equals("instruction.requested")) {
            Instruction instruction = fromJson(data.optJSONObject("instruction"), Instruction.class);
            fire(l -> l.onInstructionRequested(source, instruction));
        } else if (action.equals("instruction.responded")) {
            InstructionRequestedResult result = fromJson(data.optJSONObject("result"),
                    InstructionRequestedResult.class);
            fire(l -> l.onInstructionResponded(source, result));
        }
    }
}
