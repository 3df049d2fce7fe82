package com.galtatra.utils;

public class MemoryUtil {

    private static final long MEGABYTE = 1024 * 1024;

    /**
     * The heap in use, free to grow into and at most, e.g. "used: 12 MB, free: 180 MB, max: 192 MB".
     */
    public static String getMemoryLogString() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        return "used: " + used / MEGABYTE + " MB, free: " + (runtime.maxMemory() - used) / MEGABYTE
                + " MB, max: " + runtime.maxMemory() / MEGABYTE + " MB";
    }
}
