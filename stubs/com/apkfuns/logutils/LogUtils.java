/*
 * Stand-in for the LogUtils logging library, which no registry here serves. Only the members this
 * project calls: formatted d/i/w/e, a tagged printer, and a config whose allow flag and level take
 * effect. Everything is handed on to android.util.Log.
 */
package com.apkfuns.logutils;

import android.util.Log;

public final class LogUtils {

    private static final String DEFAULT_TAG = "LogUtils";
    private static final LogConfig CONFIG = new LogConfig();

    private LogUtils() {
    }

    public static LogConfig getLogConfig() {
        return CONFIG;
    }

    public static Printer tag(String tag) {
        return new Printer(tag);
    }

    public static void d(Object msg, Object... args) {
        tag(DEFAULT_TAG).d(msg, args);
    }

    public static void i(Object msg, Object... args) {
        tag(DEFAULT_TAG).i(msg, args);
    }

    public static void w(Object msg, Object... args) {
        tag(DEFAULT_TAG).w(msg, args);
    }

    public static void e(Object msg, Object... args) {
        tag(DEFAULT_TAG).e(msg, args);
    }

    /** Logs under one tag. */
    public static final class Printer {
        private final String tag;

        Printer(String tag) {
            this.tag = tag;
        }

        public void d(Object msg, Object... args) {
            print(Log.DEBUG, msg, args);
        }

        public void i(Object msg, Object... args) {
            print(Log.INFO, msg, args);
        }

        public void w(Object msg, Object... args) {
            print(Log.WARN, msg, args);
        }

        public void e(Object msg, Object... args) {
            print(Log.ERROR, msg, args);
        }

        private void print(int priority, Object msg, Object... args) {
            if (!CONFIG.allowLog || priority < CONFIG.level) {
                return;
            }
            String text = String.valueOf(msg);
            if (msg instanceof String && args.length > 0) {
                text = String.format(text, args);
            }
            Log.println(priority, tag, text);
        }
    }

    /** What is logged: nothing unless allowed, and only priorities (android.util.Log's) from the level up. */
    public static final class LogConfig {
        private boolean allowLog = true;
        /**
         * This flag is stored but never read in this stub, so no border is drawn, unlike LogUtils,
         * which frames each message with border lines when it is set.
         */
        private boolean showBorders;
        private int level = Log.VERBOSE;

        public LogConfig configAllowLog(boolean allowLog) {
            this.allowLog = allowLog;
            return this;
        }

        public LogConfig configShowBorders(boolean showBorders) {
            this.showBorders = showBorders;
            return this;
        }

        public LogConfig configLevel(int level) {
            this.level = level;
            return this;
        }
    }
}
