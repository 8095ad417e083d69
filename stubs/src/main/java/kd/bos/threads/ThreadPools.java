// Stand-in for the Kingdee Cosmic platform: makes fixed-size thread pools.
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadPools {

    private static final Map<String, ThreadPool> POOLS = new ConcurrentHashMap<>();

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, size);
    }

    public static ThreadPool getOrCreateFixedThreadPool(String name, int size) {
        return POOLS.computeIfAbsent(name, n -> new ThreadPool(n, size));
    }
}
