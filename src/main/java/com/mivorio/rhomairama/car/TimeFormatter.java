package com.mivorio.rhomairama.car;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 65000 as "1:05".
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
