package io.redspace.ironsspellbooks.effect;

public class SummonTimer {
}
