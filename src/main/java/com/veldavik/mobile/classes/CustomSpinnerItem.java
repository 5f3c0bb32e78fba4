package com.veldavik.mobile.classes;

/**
 * One spinner entry: the name shown to the user and the value sent to the server. A null value
 * marks a prompt entry.
 */
public class CustomSpinnerItem<N, V> {

    private final N name;
    private final V value;

    public CustomSpinnerItem(N name, V value) {
        this.name = name;
        this.value = value;
    }

    public N getName() {
        return name;
    }

    public V getValue() {
        return value;
    }
}
