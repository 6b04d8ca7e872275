package com.elsatra;

/**
 * Interface {@link ExitCode}得意在程序中使用的退出错误码。
 * 
 */

public interface ExitCode
{
    /**
     * 程序运行时正确运行<tt>exit</tt>。
     */
    public static final int OK = 0;
    /**
     * 使用上不符合要求而退出时。
     */
    public static final int USAGE = 1;
    /**
     * 运行中产生的异常退出时。
     */
    public static final int ERROR = 2;
    /**
     * 因为本地错误或不能恢复的内部处理而拒绝继续运行时。
     */
    public static final int FATAL = 3;
    /** 
     * 由首个JVM运行发现了其它安全问题，密码系统不支持或密码处理失败。
     */
    public static final int SYSTEM_ERROR = 4;
}
