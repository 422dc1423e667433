package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.DeviceInfo;
import cube.service.instruction.InstructionListener;
import cube.service.instruction.model.Instruction;
import cube.service.instruction.model.InstructionFeedback;
import cube.service.instruction.model.InstructionRequestedResult;
import cube.service.user.model.User;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class InstructionTest extends CubeTestBase {

    private final Recorder a = new Recorder();

    private final Recorder b = new Recorder();

    private CubeEngine alice;

    private CubeEngine bob;

    private Instruction sent() {
        alice = signedIn("alice");
        bob = signedIn("bob");
        alice.getInstructionService().addInstructionListener(a.of(InstructionListener.class));
        bob.getInstructionService().addInstructionListener(b.of(InstructionListener.class));
        Instruction i = new Instruction("open", "door");
        i.addInstruction("volume", Map.of("level", "high"));
        alice.getInstructionService().sendInstructionToUsers(List.of("bob"), i);
        return i;
    }

    private InstructionRequestedResult responded() {
        return (InstructionRequestedResult) a.await("onInstructionResponded")[1];
    }

    @Test
    public void sendsTwoActionsToAUser() {
        Instruction i = sent();
        Object[] heard = b.await("onInstructionRequested");
        assertEquals("alice", ((User) heard[0]).cubeId);
        assertEquals(i.getInstructions(), ((Instruction) heard[1]).getInstructions());
        InstructionRequestedResult result = responded();
        assertEquals(List.of("bob"), result.targets);
        assertEquals(bob.getDeviceInfo().getDeviceId(), result.succeedDevices.get(0).getDeviceId());
        assertTrue(result.failedDevices.isEmpty());
    }

    @Test
    public void feedbackReachesTheSource() {
        Instruction i = sent();
        responded();
        b.await("onInstructionRequested");
        InstructionFeedback feedback = new InstructionFeedback("open", "done", true);
        feedback.sn = Long.parseLong(i.getSn());
        bob.getInstructionService().sendFeedback(feedback);
        Object[] heard = a.await("onInstructionResponded");
        assertEquals("bob", ((User) heard[0]).cubeId);
        InstructionFeedback got = ((InstructionRequestedResult) heard[1]).feedbacks.get(0).get("bob");
        assertEquals("done", got.content.get("open"));
    }

    @Test
    public void queryGivesTheLastInstruction() {
        sent();
        Instruction second = new Instruction("close", "door");
        alice.getInstructionService().sendInstructionToUsers(List.of("bob"), second);
        b.await("onInstructionRequested");
        b.await("onInstructionRequested");
        Recorder q = new Recorder();
        bob.getInstructionService().queryLastInstruction(q.of(CubeCallback.class));
        assertEquals(second.getSn(), ((Instruction) q.await("onSucceed")[0]).getSn());
    }

    @Test
    public void absentTargetsFailAndEmptyOnesAndUnknownFeedbackAreRefused() {
        sent();
        responded();
        Instruction i = new Instruction("ping", "1");
        alice.getInstructionService().sendInstructionToUsers(List.of("bob", "nobody"), i);
        List<DeviceInfo> failed = responded().failedDevices;
        assertEquals("nobody", failed.get(0).getName());
        alice.getInstructionService().sendInstructionToDevices(
                List.of("no-device", bob.getDeviceInfo().getDeviceId()), i);
        InstructionRequestedResult result = responded();
        assertEquals("no-device", result.failedDevices.get(0).getDeviceId());
        assertEquals(bob.getDeviceInfo().getDeviceId(), result.succeedDevices.get(0).getDeviceId());
        alice.getInstructionService().sendInstructionToUsers(List.of(), i);
        a.await("onInstructionFailed");
        bob.getInstructionService().sendFeedback(new InstructionFeedback());
        b.await("onInstructionFailed");
    }
}
