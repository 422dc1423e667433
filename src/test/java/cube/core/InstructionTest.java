/*
 * Tests instructions that alice sends to bob by user, group or device id, with the delivery
 * results, feedback and last-instruction query. Recorder a listens on alice's engine and b on
 * bob's. Bob receives each instruction through onInstructionRequested, and alice learns the
 * outcome through onInstructionResponded, whose second argument is the per-device result. signIn
 * sets up both engines and sent() already calls it, so a test uses one or the other.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.group.GroupListener;
import cube.service.group.GroupType;
import cube.service.group.model.Group;
import cube.service.group.model.GroupConfig;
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

    /**
     * Keeps both engines in fields for the rest of the test.
     */
    private void signIn() {
        alice = signedIn("alice");
        bob = signedIn("bob");
        alice.getInstructionService().addInstructionListener(a.of(InstructionListener.class));
        bob.getInstructionService().addInstructionListener(b.of(InstructionListener.class));
    }

    /**
     * The instruction carries two actions, "open" and "volume", the second with a map value, and
     * goes to bob alone.
     */
    private Instruction sent() {
        signIn();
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
        // onInstructionRequested carries the sender, then the instruction, whose actions arrive
        // intact.
        Object[] heard = b.await("onInstructionRequested");
        assertEquals("alice", ((User) heard[0]).cubeId);
        assertEquals(i.getInstructions(), ((Instruction) heard[1]).getInstructions());
        InstructionRequestedResult result = responded();
        // The targets echo the requested user ids, and bob's one device succeeded.
        assertEquals(List.of("bob"), result.targets);
        assertEquals(bob.getDeviceInfo().getDeviceId(), result.succeedDevices.get(0).getDeviceId());
        assertTrue(result.failedDevices.isEmpty());
    }

    @Test
    public void sendsToEveryGroupMember() {
        signIn();
        Recorder g = new Recorder();
        alice.getGroupService().addGroupListener(g.of(GroupListener.class));
        GroupConfig config = new GroupConfig(GroupType.NORMAL, "team");
        // carol never signs in, so she has no device and is listed under failedDevices by name.
        config.members = List.of("bob", "carol");
        alice.getGroupService().create(config);
        String groupId = ((Group) g.await("onGroupCreated")[0]).groupId;
        Instruction i = new Instruction("dim", Map.of("to", "half"));
        alice.getInstructionService().sendInstructionToGroups(List.of(groupId), i);
        assertEquals(i.getInstructions(), ((Instruction) b.await("onInstructionRequested")[1]).getInstructions());
        InstructionRequestedResult result = responded();
        assertEquals(bob.getDeviceInfo().getDeviceId(), result.succeedDevices.get(0).getDeviceId());
        assertEquals("carol", result.failedDevices.get(0).getName());
    }

    @Test
    public void feedbackReachesTheSource() {
        Instruction i = sent();
        // Takes the first response, the send result, so that the next one is the feedback.
        responded();
        b.await("onInstructionRequested");
        InstructionFeedback feedback = new InstructionFeedback("open", "done", true);
        // The instruction keeps its sn as a string while the feedback needs a long; the sn ties
        // the feedback to this instruction.
        feedback.sn = Long.parseLong(i.getSn());
        bob.getInstructionService().sendFeedback(feedback);
        Object[] heard = a.await("onInstructionResponded");
        assertEquals("bob", ((User) heard[0]).cubeId);
        // feedbacks holds a map keyed by user id, whose content maps each action to what that user
        // reported.
        assertEquals("done", ((InstructionRequestedResult) heard[1]).feedbacks.get(0).get("bob").content.get("open"));
    }

    @Test
    public void queryGivesTheLastInstruction() {
        sent();
        Instruction second = new Instruction("close", "door");
        alice.getInstructionService().sendInstructionToUsers(List.of("bob"), second);
        // Both requests are awaited so that bob's device has the second one before the query.
        b.await("onInstructionRequested");
        b.await("onInstructionRequested");
        Recorder q = new Recorder();
        bob.getInstructionService().queryLastInstruction(q.of(CubeCallback.class));
        // The last instruction is matched by its sn.
        assertEquals(second.getSn(), ((Instruction) q.await("onSucceed")[0]).getSn());
    }

    @Test
    public void absentDevicesFailAndEmptyTargetsAndUnknownFeedbackAreRefused() {
        signIn();
        Instruction i = new Instruction("ping", "1");
        // One device id that no one holds, plus bob's real one.
        alice.getInstructionService().sendInstructionToDevices(
                List.of("no-device", bob.getDeviceInfo().getDeviceId()), i);
        InstructionRequestedResult result = responded();
        assertEquals("no-device", result.failedDevices.get(0).getDeviceId());
        assertEquals(bob.getDeviceInfo().getDeviceId(), result.succeedDevices.get(0).getDeviceId());
        // An empty target list is refused on alice's side.
        alice.getInstructionService().sendInstructionToUsers(List.of(), i);
        a.await("onInstructionFailed");
        // An empty feedback matches no instruction and is refused on bob's side.
        bob.getInstructionService().sendFeedback(new InstructionFeedback());
        b.await("onInstructionFailed");
    }
}
