/**
 * 归档任务线程，继承自Thread类。
 * <p>
 * 使用主控制器当前的方案值调用其处理方法。
 * 持有主控制器引用、文件名、输入路径和处理模式等必要信息。
 * </p>
 */
final class ArchiveTaskThread extends Thread {
    /** 主控制器引用 */
    private OnekeyMotorMain owner;

    /** 文件名 */
    private final String name;

    /** 输入路径 */
    private final String inputPath;

    /** 处理模式 */
    private final int level;

    /**
     * 构造方法，创建归档任务线程。
     * 初始化主控制器引用、文件名、输入路径和处理模式。
     *
     * @param owner 主控制器引用
     * @param name 文件名
     * @param inputPath 输入路径
     * @param level 处理模式
     */
    ArchiveTaskThread(OnekeyMotorMain owner, String name, String inputPath, int level) {
        this.owner = owner;
        this.name = name;
        this.inputPath = inputPath;
        this.level = level;
    }

    /**
     * 线程运行方法。
     * 设置忙碌状态，调用主控制器的处理方法，
     * 最后重置忙碌状态和处理状态。
     */
    public final void run() {
        OnekeyMotorMain.setBusy(owner, true);
        // Scheme values are read when the thread runs, not when it is built, so edits made in
        // between are used.
        owner.processFile(name, inputPath, OnekeyMotorMain.getSchemeValues(owner), level);
        OnekeyMotorMain.setBusy(owner, false);
        // Processing is cleared only after busy, once processFile has returned.
        OnekeyMotorMain.setProcessing(owner, false);
    }
}
