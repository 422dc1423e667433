/*
 * Callback contract for instruction events. It covers an instruction arriving from another user, a
 * response that carries per-device results and feedback, and a failure reported as an error.
 */
package cube.service.instruction;

import cube.service.common.model.CubeError;
import cube.service.instruction.model.Instruction;
import cube.service.instruction.model.InstructionRequestedResult;
import cube.service.user.model.User;

public interface InstructionListener {

    void onInstructionRequested(User source, Instruction instruction);

    void onInstructionResponded(User source, InstructionRequestedResult result);

    void onInstructionFailed(CubeError error);
}
