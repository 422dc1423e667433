/*
 * Serializable feedback on an instruction, made of a serial from Utils.createSN(), a success flag
 * and a content map from action names to data.
 */
package cube.service.instruction.model;

import cube.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class InstructionFeedback implements Serializable {

    /**
     * Held as a long here, while Instruction stores its serial as a string.
     */
    public long sn;

    /**
     * Stays false when the no-argument constructor is used.
     */
    public boolean isSuccess;

    public Map<String, Object> content = new HashMap<>();

    public InstructionFeedback() {
        this.sn = Utils.createSN();
    }

    public InstructionFeedback(String action, Object data, boolean isSuccess) {
        this.sn = Utils.createSN();
        this.content.put(action, data);
        this.isSuccess = isSuccess;
    }

    public long getSn() {
        return sn;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    /**
     * Returns the live public map, so callers can fill it after using the no-argument constructor.
     */
    public Map<String, Object> getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "InstructionFeedback{" +
                "sn=" + sn +
                ", isSuccess=" + isSuccess +
                ", content=" + content +
                '}';
    }
}
