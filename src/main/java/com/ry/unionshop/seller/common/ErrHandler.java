/*
 * Installs a default uncaught-exception handler at most once per process. The handler prints the
 * stack trace to standard error and then passes the exception to whatever default handler was set
 * before, so the earlier crash behaviour still runs.
 */
package com.ry.unionshop.seller.common;

public class ErrHandler {
    private ErrHandler() {
    }

    private static class ProjectErrHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler handler;

        public ProjectErrHandler(Thread.UncaughtExceptionHandler handler) {
            this.handler = handler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            ex.printStackTrace(System.err);
            // 当前已经使用了默认的错误处理
            handler.uncaughtException(thread, ex);
        }
    }

    private static boolean isActive = false;

    public static synchronized void active() {
        if (!isActive) {
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new ProjectErrHandler(handler));
            isActive = true;
        }
    }
}
