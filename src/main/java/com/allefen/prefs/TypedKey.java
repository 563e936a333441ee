/*
 * Bundles a preference name, the Class that FeatureToggle uses to pick how the value is read, and
 * the fallback returned while nothing is stored under that name.
 */
package com.allefen.prefs;

/**
 * A preference key with the type of its value and the value it reads as until one is stored.
 */
public class TypedKey<T> {

    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    public TypedKey(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
