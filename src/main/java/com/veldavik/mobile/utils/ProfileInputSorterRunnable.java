package com.veldavik.mobile.utils;

/**
 * Builds one form element at a time for ProfileInputSorter: the sorter sets the input (a
 * ProfileInput or an AdditionalInfoItem) and then runs the callback.
 */
public abstract class ProfileInputSorterRunnable implements Runnable {

    protected Object input;

    public void setInput(Object input) {
        this.input = input;
    }
}
