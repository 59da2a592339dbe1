import javax.microedition.lcdui.Display;

/**
 * 显示线程，继承自Thread类。
 * <p>
 * 在后台线程中切换应用的显示内容并启动刷新线程。
 * 持有主控制器引用和MIDlet实例，用于执行显示相关的操作。
 * </p>
 */
final class DisplayThread extends Thread {

    /** 主控制器引用 */
    final OnekeyMotorMain motor;

    /** MIDlet实例引用 */
    private final OnekeyMotorMain midlet;

    /**
     * 构造方法，创建显示线程。
     * 初始化主控制器和MIDlet实例引用。
     *
     * @param motor 主控制器
     * @param midlet MIDlet实例
     */
    DisplayThread(OnekeyMotorMain motor, OnekeyMotorMain midlet) {
        this.motor = motor;
        this.midlet = midlet;
    }

    /**
     * 线程运行方法，执行显示切换和刷新操作。
     * 设置忙碌状态，切换到主控制器提供的界面，启动刷新线程，
     * 结束后重置忙碌状态。
     */
    public final void run() {
        OnekeyMotorMain.setBusy(this.motor, true);
        // Display.getDisplay needs the MIDlet instance, which is why midlet is held separately.
        Display.getDisplay(this.midlet).setCurrent(OnekeyMotorMain.getMainScreen(this.motor));
        new RefreshThread(this).start();
        // Busy is cleared as soon as the refresh thread starts; refresh keeps running after this.
        OnekeyMotorMain.setBusy(this.motor, false);
    }
}
