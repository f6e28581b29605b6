package dev.solvevia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import com.gametechbc.iasspellbooks.entity.summons.SummonedRagno;
import host.StandInHost;
import net.minecraftforge.fml.common.Mod;
import org.junit.jupiter.api.Test;

class SolveViaTest {
    @Test
    void modsTomlDeclaresTheModId() throws Exception {
        String toml = new String(SolveVia.class.getResourceAsStream("/META-INF/mods.toml").readAllBytes());
        assertTrue(toml.contains("modId=\"" + SolveVia.class.getAnnotation(Mod.class).value() + "\""), toml);
    }

    @Test
    void mixinPatchesTheSummonThatTheHostLoads() throws Exception {
        StandInHost.GameLoader loader = StandInHost.boot("target/test-classes");
        String name = SummonedRagno.class.getName();
        assertSame(loader, Class.forName(name, true, loader).getClassLoader());

        String patched = new String(loader.transformedBytes(name), StandardCharsets.ISO_8859_1);
        assertFalse(patched.contains("OwnerGetter"));
        assertTrue(patched.contains(SummonCleanupTransformer.NEW));
    }
}
