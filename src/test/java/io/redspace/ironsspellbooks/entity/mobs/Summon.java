package io.redspace.ironsspellbooks.entity.mobs;

import io.redspace.ironsspellbooks.effect.SummonTimer;
import net.minecraft.world.entity.Entity;

public interface Summon {
    default void onRemovedHelper(Entity entity, SummonTimer timer) {
    }
}
