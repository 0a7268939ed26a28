package com.melrato.keybutler.util.process_handle;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the worker threads of the request and parsing pools, each started at the Java thread
 * priority given here (Thread.MIN_PRIORITY keeps them behind the UI thread).
 */
public class ProcessPriorityThreadFactory implements ThreadFactory {
    private final int mPriority;

    public ProcessPriorityThreadFactory(int priority) {
        mPriority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.setPriority(mPriority);
        return thread;
    }
}
