// Stand-in for the logging backend that the maker's private PPLogback library brings: the slf4j
// 1.7 binding, so the app's PLog lines (slf4j) reach logcat and the log that PPLogback uploads.
// Our own code, written against slf4j's binding interface.
package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

public final class StaticLoggerBinder implements LoggerFactoryBinder {

    /** The slf4j API version this binding is written against; slf4j checks it. */
    public static String REQUESTED_API_VERSION = "1.6.99";

    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    private final ILoggerFactory loggerFactory = new PPLogbackLoggerFactory();

    private StaticLoggerBinder() {
    }

    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    @Override
    public String getLoggerFactoryClassStr() {
        return PPLogbackLoggerFactory.class.getName();
    }
}
