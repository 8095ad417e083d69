// Stand-in for the Kingdee Cosmic platform: a named pool of daemon threads, handing on to java.util.concurrent.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(size, task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }
}
