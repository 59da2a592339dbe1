/**
 * ZIP文件任务线程，继承自Thread类。
 * <p>
 * 以文件名"filezip.jar"和模式3调用主控制器的处理方法。
 * 持有主控制器引用、输入路径和处理方案等必要参数。
 * </p>
 */
final class ZipTaskThread extends Thread {
    /** 主控制器引用 */
    private OnekeyMotorMain owner;

    /** 输入路径 */
    private final String path;

    /** 处理方案 */
    private final String[][] scheme;

    /**
     * 构造方法，创建ZIP文件任务线程。
     * 初始化主控制器引用、输入路径和处理方案。
     *
     * @param owner 主控制器引用
     * @param path 输入路径
     * @param scheme 处理方案
     */
    ZipTaskThread(OnekeyMotorMain owner, String path, String[][] scheme) {
        this.owner = owner;
        this.path = path;
        this.scheme = scheme;
    }

    /**
     * 线程运行方法。
     * 设置忙碌状态，调用主控制器的处理方法，最后重置忙碌状态。
     */
    public final void run() {
        OnekeyMotorMain.setBusy(owner, true);
        // The file name and mode 3 are fixed here; the scheme values are the ones given at
        // construction.
        owner.processFile("filezip.jar", path, scheme, 3);
        OnekeyMotorMain.setBusy(owner, false);
    }
}
