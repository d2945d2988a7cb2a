/*
 * Creates an unstarted Thread running the target with the given name and daemon flag.
 */
package app.cast;

/** 线程创建工具：新建带名称和守护状态的 Thread */
public abstract class ThreadUtils {

    public static Thread newNamedThread(Runnable target, String name, boolean daemon) {
        Thread t = new Thread(target, name);
        t.setDaemon(daemon);
        return t;
    }
}
