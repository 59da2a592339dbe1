/**
 * 刷新线程，继承自Thread类。
 * <p>
 * 在后台线程中执行显示刷新操作。
 * 持有父级DisplayThread引用，调用主控制器的方法执行具体刷新逻辑。
 * </p>
 */
final class RefreshThread extends Thread {

    /** 父级DisplayThread引用 */
    private DisplayThread parent;

    /**
     * 构造方法，创建刷新线程。
     * 初始化父级DisplayThread引用。
     *
     * @param parent 父级DisplayThread
     */
    RefreshThread(DisplayThread parent) {
        this.parent = parent;
    }

    /**
     * 线程运行方法，执行显示刷新操作。
     * 委托给主控制器的refresh方法执行具体的刷新逻辑。
     */
    public final void run() {
        // Reaches the controller through the parent's motor field, which is why that field is
        // package-visible.
        this.parent.motor.refresh();
    }
}
