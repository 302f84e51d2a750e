package com.lanmenia.app.sdk;

import logging.log.Logger;

/** The sdk's log, written to the app's Logger. */
public class SdkLogger {
    public static final SdkLogger instance = new SdkLogger();

    public void log(String message) {
        Logger.log(message);
    }
}
