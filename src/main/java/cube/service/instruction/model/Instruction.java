/*
 * Serializable instruction holding a serial number, an expiry string and a map from action names
 * to their data. Both constructors assign a fresh serial from Utils.createSN(), converted to a
 * string, and the two-argument constructor also stores a first action.
 */
package cube.service.instruction.model;

import cube.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Instruction implements Serializable {

    private String sn;

    private String expires;

    /**
     * Keyed by action name, so adding an action that is already present replaces its data instead
     * of adding a second entry.
     */
    private Map<String, Object> instructions = new HashMap<>();


    public Instruction() {
        this.sn = Utils.createSN() + "";
    }

    public Instruction(String action, Object data) {
        this.sn = Utils.createSN() + "";
        this.instructions.put(action, data);
    }

    public void addInstruction(String action, Object data) {
        this.instructions.put(action, data);
    }

    public void removeInstruction(String action) {
        this.instructions.remove(action);
    }

    /**
     * Returns null both for an absent action and for one stored with null data.
     */
    public Object getInstruction(String action) {
        return this.instructions.get(action);
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter this instruction.
     */
    public Map<String, Object> getInstructions() {
        return instructions;
    }

    /**
     * Replaces the map wholesale; a null here would make addInstruction, removeInstruction and
     * getInstruction throw.
     */
    public void setInstructions(Map<String, Object> instructions) {
        this.instructions = instructions;
    }

    @Override
    public String toString() {
        return "Instruction{" +
                "sn=" + sn +
                ", expires=" + expires +
                ", instructions=" + instructions +
                '}';
    }
}
