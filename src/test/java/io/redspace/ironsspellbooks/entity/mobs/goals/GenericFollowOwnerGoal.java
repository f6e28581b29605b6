package io.redspace.ironsspellbooks.entity.mobs.goals;

import net.minecraft.world.entity.LivingEntity;

public class GenericFollowOwnerGoal {
    public GenericFollowOwnerGoal(LivingEntity mob, OwnerGetter owner) {
    }
}
