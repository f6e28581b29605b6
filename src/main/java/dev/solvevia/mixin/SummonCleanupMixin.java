/*
 * Empty mixin aimed, without name remapping, at four summoned-entity classes from the spellbooks
 * add-on; it declares no members or injections.
 */
package dev.solvevia.mixin;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(
        targets = {
                "com.gametechbc.iasspellbooks.entity.summons.SummonedMobSpirit",
                "com.gametechbc.iasspellbooks.entity.summons.SummonedChagrinSentry",
                "com.gametechbc.iasspellbooks.entity.summons.SummonedRagno",
                "com.gametechbc.iasspellbooks.entity.summons.SummonedSpiritHand"
        },
        remap = false
)
public abstract class SummonCleanupMixin {
}
