package dev.solvevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

import com.gametechbc.iasspellbooks.entity.summons.SummonedRagno;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;

class SummonTransformersTest {
    static ClassNode ragno() throws IOException {
        ClassNode node = new ClassNode();
        new ClassReader(SummonedRagno.class.getName()).accept(node, 0);
        return node;
    }

    static <T> T first(ClassNode node, String method, Class<T> type) {
        return node.methods.stream().filter(m -> m.name.equals(method))
                .flatMap(m -> Arrays.stream(m.instructions.toArray()))
                .filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    // Written afresh, so only the names still in use appear.
    static String text(ClassNode node) {
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return new String(writer.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void cleanupPassesTheRegistryObjectOnceAndThenLeavesItAlone() throws IOException {
        ClassNode node = ragno();

        assertEquals(1, SummonCleanupTransformer.patch(node));
        assertEquals(SummonCleanupTransformer.NEW, first(node, "onRemovedFromWorld", MethodInsnNode.class).desc);
        assertFalse(text(node).contains("SummonTimer"));
        assertEquals(0, SummonCleanupTransformer.patch(node));
    }

    @Test
    void cleanupRejectsOtherShapesWithoutEditing() throws IOException {
        assertThrowsUnchanged(SummonCleanupTransformer::patch,
                node -> node.methods.forEach(m -> m.name = m.name.replace("FromWorld", "")));
        assertThrowsUnchanged(SummonCleanupTransformer::patch,
                node -> first(node, "onRemovedFromWorld", FieldInsnNode.class).owner += "Other");
    }

    @Test
    void goalsMoveEveryOwnerLambdaAndConstructorToSupplier() throws IOException {
        ClassNode node = ragno();

        assertEquals(2, SummonGoalsTransformer.patch(node));
        assertFalse(text(node).contains("OwnerGetter"));
        assertEquals(Type.getMethodType("()Ljava/lang/Object;"),
                first(node, "registerGoals", InvokeDynamicInsnNode.class).bsmArgs[0]);
    }

    @Test
    void goalsRejectACountMismatchOrAnotherGoal() throws IOException {
        assertThrowsUnchanged(SummonGoalsTransformer::patch,
                node -> first(node, "registerGoals", InvokeDynamicInsnNode.class).desc = "()Ljava/lang/Runnable;");
        assertThrowsUnchanged(SummonGoalsTransformer::patch,
                node -> first(node, "registerGoals", MethodInsnNode.class).owner += "Elsewhere");
    }

    // Breaks the fixture one way, then expects patch to throw and to leave the class as it was.
    private static void assertThrowsUnchanged(Consumer<ClassNode> patch, Consumer<ClassNode> breakIt)
            throws IOException {
        ClassNode node = ragno();
        breakIt.accept(node);
        String before = text(node);

        assertThrows(IllegalStateException.class, () -> patch.accept(node));
        assertEquals(before, text(node));
    }
}
