/*
 * Serializable result of a sent instruction, pairing the instruction with its targets, the devices
 * it did and did not reach, and the feedback received.
 */
package cube.service.instruction.model;

import cube.service.common.model.DeviceInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class InstructionRequestedResult implements Serializable {

    public Instruction instruction;

    public List<String> targets;

    public List<DeviceInfo> succeedDevices;

    public List<DeviceInfo> failedDevices;

    /**
     * Each element maps a string key to a feedback; none of these fields has an initialiser, so
     * each is null until assigned.
     */
    public List<Map<String, InstructionFeedback>> feedbacks;

    @Override
    public String toString() {
        return "InstructionRequestedResult{" +
                "instruction=" + instruction +
                ", targets=" + targets +
                ", succeedDevices=" + succeedDevices +
                ", failedDevices=" + failedDevices +
                ", feedbacks=" + feedbacks +
                '}';
    }
}
