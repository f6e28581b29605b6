package io.redspace.ironsspellbooks.entity.mobs.goals;

import net.minecraft.world.entity.LivingEntity;

public interface OwnerGetter {
    LivingEntity get();
}
