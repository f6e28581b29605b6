/*
 * Retargets owner-lookup lambdas, and the goal constructors that receive them, from the
 * OwnerGetter interface to java.util.function.Supplier. patch scans every instruction of every
 * method, collecting invokedynamic lambda sites that produce an OwnerGetter and constructor calls
 * of four known goal classes whose descriptors mention it, and validates each one. Only after
 * every site passes and both counts match does it rewrite descriptors, so a rejected class is left
 * unmodified.
 */
package dev.solvevia;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class SummonGoalsTransformer {
    private static final String OLD =
            "Lio/redspace/ironsspellbooks/entity/mobs/goals/OwnerGetter;";

    private static final String NEW =
            "Ljava/util/function/Supplier;";

    /**
     * Simple names, within the goals package, of the only classes whose constructors may take an
     * OwnerGetter here.
     */
    private static final Set<String> GOALS = Set.of("GenericOwnerHurtByTargetGoal",
            "GenericOwnerHurtTargetGoal", "GenericCopyOwnerTargetGoal", "GenericFollowOwnerGoal");

    private SummonGoalsTransformer() {
    }

    public static int patch(ClassNode classNode) {
        List<InvokeDynamicInsnNode> ownerCallbacks = new ArrayList<>();
        List<MethodInsnNode> goalConstructors = new ArrayList<>();

        for (MethodNode method : classNode.methods) {
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof InvokeDynamicInsnNode call
                        && call.desc.contains(OLD)) {
                    // bsmArgs[0] is the erased interface method type, which must be ()LivingEntity
                    // for the rewrite below to fit.
                    if (!call.name.equals("get")
                            || !call.desc.endsWith(")" + OLD)
                            || !call.bsm.getOwner().equals(
                            "java/lang/invoke/LambdaMetafactory")
                            || !call.bsm.getName().equals("metafactory")
                            || call.bsmArgs.length != 3
                            || !Type.getMethodType(
                                    "()Lnet/minecraft/world/entity/LivingEntity;")
                            .equals(call.bsmArgs[0])) {
                        throw unsupported(classNode, "owner callback");
                    }

                    ownerCallbacks.add(call);
                }

                if (insn instanceof MethodInsnNode ctor
                        && ctor.desc.contains(OLD)) {
                    String prefix = "io/redspace/ironsspellbooks/entity/mobs/goals/";

                    // Example: an owner ending in goals/GenericFollowOwnerGoal strips to
                    // GenericFollowOwnerGoal, a member of GOALS.
                    if (ctor.getOpcode() != Opcodes.INVOKESPECIAL
                            || !ctor.name.equals("<init>")
                            || !ctor.owner.startsWith(prefix)
                            || !GOALS.contains(ctor.owner.substring(prefix.length()))
                            || ctor.itf) {
                        throw unsupported(classNode, "goal constructor");
                    }

                    goalConstructors.add(ctor);
                }
            }
        }

        // Counts are compared across the whole class, not paired per site; with neither kind
        // present both are 0 and patch returns 0 without changes.
        if (ownerCallbacks.size() != goalConstructors.size()) {
            throw unsupported(classNode, "owner callback count");
        }

        // Retarget the lambdas and goal constructors from OwnerGetter to Supplier.
        for (InvokeDynamicInsnNode call : ownerCallbacks) {
            // replace rewrites every OwnerGetter in the descriptor, so the lambda now yields a
            // Supplier.
            call.desc = call.desc.replace(OLD, NEW);
            // Supplier.get erases to ()Object, so the interface method type must match it; the
            // other two bootstrap arguments stay as they were.
            call.bsmArgs[0] = Type.getMethodType("()Ljava/lang/Object;");
        }

        for (MethodInsnNode ctor : goalConstructors) {
            ctor.desc = ctor.desc.replace(OLD, NEW);
        }

        // Equals the number of constructor calls changed, since the counts were checked to be
        // equal.
        return ownerCallbacks.size();
    }

    private static IllegalStateException unsupported(ClassNode node,
                                                     String reason) {
        return new IllegalStateException(
                "Illage and Spell-age Fix: unsupported " + reason + " in " + node.name);
    }
}
