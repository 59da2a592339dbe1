import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * 编辑器文本字段类，继承自javax.microedition.lcdui.TextField。
 * <p>
 * 内置了处理、保存、启禁、重置、复制、粘贴和默认等菜单命令，
 * 用于方案文本的编辑和管理。
 * </p>
 */
public final class EditorTextField extends TextField {

    /**
     * 构造方法，创建编辑器文本字段。
     * 最大字符数固定为4096，并添加7个功能菜单命令（处理、保存、启禁、重置、复制、粘贴、默认）。
     *
     * @param label 字段标签
     * @param text 初始文本内容
     * @param width 未使用
     * @param height 未使用
     */
    public EditorTextField(String label, String text, int width, int height) {
        // Initial text longer than 4096 makes the TextField constructor throw
        // IllegalArgumentException. width and height are ignored.
        super(label, text, 4096, TextField.ANY);
        // 添加菜单命令
        addCommand(new Command("处理", Command.SCREEN, 13));
        addCommand(new Command("保存", Command.SCREEN, 21));
        addCommand(new Command("启禁", Command.SCREEN, 30));
        addCommand(new Command("重置", Command.SCREEN, 31));
        addCommand(new Command("复制", Command.SCREEN, 32));
        addCommand(new Command("粘贴", Command.SCREEN, 33));
        addCommand(new Command("默认", Command.SCREEN, 34));
    }
}
