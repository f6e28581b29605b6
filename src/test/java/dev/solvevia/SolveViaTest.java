package dev.solvevia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraftforge.fml.common.Mod;
import org.junit.jupiter.api.Test;

class SolveViaTest {
    @Test
    void modsTomlDeclaresTheModId() throws Exception {
        String toml = new String(SolveVia.class.getResourceAsStream("/META-INF/mods.toml").readAllBytes());
        assertTrue(toml.contains("modId=\"" + SolveVia.class.getAnnotation(Mod.class).value() + "\""), toml);
    }
}
