/*
 * Installs itself as the default uncaught-exception handler and keeps each handler it displaced on
 * a stack. On a crash, the first thread to arrive claims processing and any other thread returns
 * at once. When reporting applies, the full stack trace text goes to a native crash callback. It
 * then pops the newest saved handler and hands the exception to it, or kills the process if none
 * is left.
 */
package com.dralelio.common.crash;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Java层异常处理类, 
 *   对非native抛出的异常的处理.
 */
public class AlivcExceptionHandler implements UncaughtExceptionHandler {

    /**
     * Newest displaced handler on top; each crash pops one.
     */
    private Stack<UncaughtExceptionHandler> mDefaultHandlers =
            new Stack<UncaughtExceptionHandler>();

    /**
     * 1 after active(), 0 after inactive(), -1 before either.
     */
    private volatile int activeFlag = -1;
    private volatile int inProcessActiveFlag = -1;

    /**
     * Id of the thread handling a crash; 0 means none, so compareAndSet lets exactly one thread
     * claim it.
     */
    private AtomicLong inProcessTid = new AtomicLong(0);

    /**
     * Each cause is printed again in full after the top trace.
     */
    private String dumpCrashStack(Throwable ex) {
        StringWriter stack = new StringWriter();
        PrintWriter writer = new PrintWriter(stack);
        ex.printStackTrace(writer);

        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(writer);
            cause = cause.getCause();
        }

        writer.close();

        return stack.toString();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // SELECT
        long currentThreadId = thread.getId();
        if (inProcessTid.compareAndSet(0, currentThreadId)) {
            // 标记了当前处于处理模式
            inProcessActiveFlag = activeFlag;
        } else if (inProcessTid.get() != currentThreadId) {
            // 当前正在处理异常, 那么其它线程不能进入 
            // 不占用返回值, 直接返回
            return;
        }

        // PROCESS
        if (inProcessActiveFlag > 0 ||
            (inProcessActiveFlag == 0 && mDefaultHandlers.size() <= 1) ) {
            // 处于激活状态
            String crashStack = null;
            // Runs when active, or when inactive but at most one saved handler remains. Failures
            // are printed and swallowed so delegation still happens.
            try {
                int pid = android.os.Process.myPid();

                // track
                crashStack = dumpCrashStack(ex);

                AlivcJavaCrash.nativeOnCrashCallback(pid,
                        thread.getId(),
                        thread.getName(),
                        crashStack);
            } catch(Throwable inner) {
                inner.printStackTrace();
            }
            // Setting -1 means a later crash on the same thread skips reporting.
            inProcessActiveFlag = -1;
        }

        // N-1: 交出控制权
        UncaughtExceptionHandler handler;
        if (!mDefaultHandlers.isEmpty()) {
            handler = mDefaultHandlers.pop();
            if (handler != null) {
                // UncaughtExceptionHandler hand over
                handler.uncaughtException(thread, ex);

                // UncaughtExceptionHandler finished
                return;
            }
        }

        // Android KILL
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * @note NOT THREAD SAFE
     */
    public void active() {

        // Once a crash is claimed, no handler is pushed.
        if (inProcessTid.get() > 0) {
            // 当前处于处理异常模式, 忽略
            return ;
        }

        activeFlag = 1;

        UncaughtExceptionHandler defaultHandler;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        if (defaultHandler == this) {
            // avoid stack recursive grows
            return ;
        }

        // set current handler
        Thread.setDefaultUncaughtExceptionHandler(this);
        // save
        mDefaultHandlers.push(defaultHandler);
    }
    /**
     * Leaves the handler installed and changes only the reporting choice.
     */
    public void inactive() {
        activeFlag = 0;
    }
}
