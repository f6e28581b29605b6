package net.minecraftforge.registries;

public class RegistryObject<T> {
    private T value;

    public T get() {
        return value;
    }
}
