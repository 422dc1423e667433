/*
 * Service contract for instructions: listeners are registered and removed, instructions go out to
 * lists of users, groups or devices, and feedback is sent back.
 */
package cube.service.instruction;

import cube.service.common.CubeCallback;
import cube.service.instruction.model.Instruction;
import cube.service.instruction.model.InstructionFeedback;

import java.util.List;

public interface InstructionService {

    void addInstructionListener(InstructionListener listener);

    void removeInstructionListener(InstructionListener listener);

    void sendInstructionToUsers(List<String> users, Instruction instruction);

    void sendInstructionToGroups(List<String> groups, Instruction instruction);

    void sendInstructionToDevices(List<String> devices, Instruction instruction);

    void sendFeedback(InstructionFeedback feedback);

    /**
     * Returns nothing, so the latest instruction reaches the caller only later, through the
     * callback.
     */
    void queryLastInstruction(CubeCallback<Instruction> cb);
}
