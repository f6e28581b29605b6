package com.gametechbc.iasspellbooks.init;

import io.redspace.ironsspellbooks.effect.SummonTimer;
import net.minecraftforge.registries.RegistryObject;

public class IASSEffects {
    public static final RegistryObject<SummonTimer> RAGNO_TIMER = new RegistryObject<>();
}
