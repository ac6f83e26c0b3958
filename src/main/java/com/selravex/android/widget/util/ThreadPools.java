/*
 * Hands out one ThreadPoolExecutor per tag, created on the first request for that tag and reused
 * afterwards. Tasks with the same tag therefore share two worker threads and one unbounded queue.
 * getExecutor is synchronized on the class, which keeps the tag map consistent across callers.
 */
package com.selravex.android.widget.util;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private static final HashMap<String, ExecutorHolder> executors = new HashMap<String, ExecutorHolder>();
    synchronized static public ThreadPoolExecutor getExecutor(String tag){
        ExecutorHolder h = executors.get(tag);
        if(null == h || null == h.executor){
            h = new ExecutorHolder(tag);
            executors.put(tag, h);
        }
        return h.executor;
    }

    private static class ExecutorHolder{
        ThreadPoolExecutor executor;
        private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        private ThreadFactory threadFactory;
        public ExecutorHolder(final String threadName){
            threadFactory = new ThreadFactory() {
                private final AtomicInteger counter = new AtomicInteger(1);
                @Override
                public final Thread newThread(Runnable r) {
                    return new Thread(r, threadName + " #" + counter.getAndIncrement());
                }
            };
            // With core and maximum size both 2 and an unbounded queue, extra tasks wait in the
            // queue rather than adding threads; threads are named after the tag, for example 'net
            // #1' and 'net #2'.
            executor = new ThreadPoolExecutor(2, 2, 10L, TimeUnit.SECONDS, queue , threadFactory);
        }
    }

}
