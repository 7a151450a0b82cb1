/*
 * Base for printers: logMessage runs beginPrint, printMessage and endPrint in that order, so
 * subclasses supply only those three steps. findCallerElement finds the code that called Logger.
 */
package com.dorsator.sdk.util.log.printer;

import com.dorsator.sdk.util.log.Logger;

/**
 * Logger 打印工具类，所有的打印机工具类都需要继承该抽象基类
 */
public abstract class LogPrinter {

    // Logger标记
    protected String tag;

    public LogPrinter(String tag) {
        this.tag = tag;
    }

    // 调用日志打印方法
    public void logMessage(String msg) {
        beginPrint();
        printMessage(msg);
        endPrint();
    }

    // 日志记录开始，可以在此加入统一的日志头
    protected abstract void beginPrint();

    // 日志记录中
    protected abstract void printMessage(String msg);

    // 日志记录结束，可以在此加入统一的日志尾
    protected abstract void endPrint();

    // 获取打印日志调用类的堆栈信息，从堆栈信息中获取类名，方法名，当前行数等。
    // 这里主要是确定是否调用Logger
    protected StackTraceElement findCallerElement() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        boolean callerNext = false;
        // Scans from the innermost frame outward and returns the first non-Logger frame that comes
        // right after a Logger frame; returns null if Logger is not on the stack.
        for (StackTraceElement stackTraceElement : stackTrace) {
            // 这里判断是否是Logger
            boolean loggerFrame = stackTraceElement.getClassName().equals(Logger.class.getName());
            if (callerNext && !loggerFrame) {
                return stackTraceElement;
            }
            callerNext = loggerFrame;
        }
        return null;

    }

}
