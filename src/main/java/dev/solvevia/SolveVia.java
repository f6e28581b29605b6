/*
 * Empty Forge mod entry class, registered by its mod id.
 */
package dev.solvevia;

import net.minecraftforge.fml.common.Mod;

@Mod("illage_spellage_fix")
public final class SolveVia {
}
