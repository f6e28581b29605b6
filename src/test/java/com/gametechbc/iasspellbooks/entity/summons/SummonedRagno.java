package com.gametechbc.iasspellbooks.entity.summons;

import com.gametechbc.iasspellbooks.init.IASSEffects;
import io.redspace.ironsspellbooks.effect.SummonTimer;
import io.redspace.ironsspellbooks.entity.mobs.Summon;
import io.redspace.ironsspellbooks.entity.mobs.goals.GenericFollowOwnerGoal;
import net.minecraft.world.entity.LivingEntity;

public class SummonedRagno extends LivingEntity implements Summon {
    public LivingEntity getSummoner() {
        return null;
    }

    public void registerGoals() {
        new GenericFollowOwnerGoal(this, this::getSummoner);
        new GenericFollowOwnerGoal(this, () -> getSummoner());
    }

    public void onRemovedFromWorld() {
        this.onRemovedHelper(this, (SummonTimer) IASSEffects.RAGNO_TIMER.get());
    }
}
