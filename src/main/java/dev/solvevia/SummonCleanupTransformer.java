/*
 * Rewrites a summoned-entity class so that its no-argument onRemovedFromWorld passes a
 * RegistryObject, rather than the SummonTimer resolved from it, into its onRemovedHelper call.
 * patch first finds that one method and its one helper call, then steps backwards over real
 * opcodes to check the exact instruction pattern before altering anything. Any shape it does not
 * recognise raises an IllegalStateException naming the class, and a class already in the new form
 * is accepted unchanged.
 */
package dev.solvevia;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

public final class SummonCleanupTransformer {
    /**
     * Helper descriptor taking the resolved SummonTimer; it is the only form that patch rewrites.
     */
    public static final String OLD =
            "(Lnet/minecraft/world/entity/Entity;Lio/redspace/ironsspellbooks/effect/SummonTimer;)V";

    /**
     * Helper descriptor taking the RegistryObject holder; calls already using it are left alone.
     */
    public static final String NEW =
            "(Lnet/minecraft/world/entity/Entity;Lnet/minecraftforge/registries/RegistryObject;)V";

    private SummonCleanupTransformer() {
    }

    // Skips labels, line numbers and frames, which carry no real opcode.
    private static AbstractInsnNode previousOpcode(AbstractInsnNode node) {
        // Labels, line numbers and frames report -1, and the <= 0 test also skips NOP (opcode 0),
        // so NOPs left by an earlier patch are stepped over too; null comes back once the start of
        // the list is passed.
        while ((node = node.getPrevious()) != null && node.getOpcode() <= 0) {
        }
        return node;
    }

    /**
     * Returns 1 after rewriting and 0 when the call already uses NEW, and throws for every other
     * shape; the ClassNode is edited in place.
     */
    public static int patch(ClassNode classNode) {
        MethodNode cleanupMethod = null;
        MethodInsnNode helperCall = null;

        for (MethodNode method : classNode.methods) {
            if (!method.name.equals("onRemovedFromWorld") || !method.desc.equals("()V")) {
                continue;
            }

            // A second method with the same name and descriptor is rejected rather than chosen
            // between.
            if (cleanupMethod != null) {
                throw unsupported(classNode, "repeated cleanup methods");
            }

            cleanupMethod = method;

            for (AbstractInsnNode insn : method.instructions) {
                if (!(insn instanceof MethodInsnNode call)
                        || !call.name.equals("onRemovedHelper")) {
                    continue;
                }

                // Rejects a second helper call, or one not invoked virtually on this class with a
                // known descriptor, so at most one site is ever rewritten.
                if (helperCall != null
                        || call.getOpcode() != Opcodes.INVOKEVIRTUAL
                        || call.itf
                        || !call.owner.equals(classNode.name)
                        || (!call.desc.equals(OLD) && !call.desc.equals(NEW))) {
                    throw unsupported(classNode, "cleanup call");
                }

                helperCall = call;
            }
        }

        // Also reached when the class has no onRemovedFromWorld()V method at all.
        if (helperCall == null) {
            throw unsupported(classNode, "expected cleanup call not found");
        }

        final boolean usesOldDesc = helperCall.desc.equals(OLD);

        AbstractInsnNode timerCast = null;
        AbstractInsnNode getCall = null;

        // With NEW, the field load sits directly before the call.
        AbstractInsnNode holderLoad = usesOldDesc
                ? null
                : previousOpcode(helperCall);

        // With OLD, the expected tail is GETSTATIC holder, RegistryObject.get, CHECKCAST
        // SummonTimer, then the call; each step back may hit null at the method start, which the
        // checks below reject.
        if (usesOldDesc) {
            timerCast = previousOpcode(helperCall);
            getCall = timerCast == null ? null : previousOpcode(timerCast);
            holderLoad = getCall == null ? null : previousOpcode(getCall);

            if (!(timerCast instanceof TypeInsnNode cast)
                    || cast.getOpcode() != Opcodes.CHECKCAST
                    || !cast.desc.equals(
                    "io/redspace/ironsspellbooks/effect/SummonTimer")
                    || !(getCall instanceof MethodInsnNode getMethod)
                    || getMethod.getOpcode() != Opcodes.INVOKEVIRTUAL
                    || getMethod.itf
                    || !getMethod.owner.equals(
                    "net/minecraftforge/registries/RegistryObject")
                    || !getMethod.name.equals("get")
                    || !getMethod.desc.equals("()Ljava/lang/Object;")) {
                throw unsupported(classNode, "timer conversion");
            }
        }

        // Both forms must load a static RegistryObject field of IASSEffects; the field name is not
        // checked.
        if (!(holderLoad instanceof FieldInsnNode field)
                || field.getOpcode() != Opcodes.GETSTATIC
                || !field.owner.equals(
                "com/gametechbc/iasspellbooks/init/IASSEffects")
                || !field.desc.equals(
                "Lnet/minecraftforge/registries/RegistryObject;")) {
            throw unsupported(classNode, "timer holder");
        }

        // Already converted, so a second patch returns 0 and changes nothing.
        if (!usesOldDesc) {
            return 0;
        }

        // Pass the RegistryObject itself instead of its resolved SummonTimer.
        cleanupMethod.instructions.set(getCall, new InsnNode(Opcodes.NOP));
        // On the stack, GETSTATIC pushes the RegistryObject, get would swap it for an Object and
        // CHECKCAST would narrow that; with both now NOP the RegistryObject itself stays as the
        // second argument, and the instruction count is unchanged.
        cleanupMethod.instructions.set(timerCast, new InsnNode(Opcodes.NOP));

        // The descriptor must follow the new stack contents, or the verifier rejects the
        // mismatched argument type.
        helperCall.desc = NEW;
        return 1;
    }

    private static IllegalStateException unsupported(ClassNode node,
                                                     String reason) {
        return new IllegalStateException(
                "Illage and Spell-age Fix: unsupported " + reason + " in " + node.name);
    }
}
