import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * 在MicroEmulator中运行主控制器，按下编辑器的菜单命令并检查结果。
 */
public class OnekeyMotorMainTest {
    private static File home;
    private static File root;
    private EditorTextField editor;
    private Form form;

    /** 把用户目录（记录存储与file://根目录所在处）指向临时目录。 */
    @BeforeClass
    public static void useTemporaryHome() throws Exception {
        home = File.createTempFile("home", "");
        home.delete();
        root = new File(home, ".microemulator/filesystem/root1");
        root.mkdirs();
        System.setProperty("user.home", home.getPath());
    }

    /** 启动MIDlet并等待编辑器显示文本；fresh时先删除保存的文本。 */
    private void start(boolean fresh) throws Exception {
        File[] stores = new File(home, ".microemulator").listFiles();
        for (int i = 0; fresh && i < stores.length; i++) {
            File[] files = stores[i].getName().startsWith("suite") ? stores[i].listFiles() : new File[0];
            for (int j = 0; j < files.length; j++) {
                files[j].delete();
            }
        }
        Headless.main(new String[] { "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                "--appclassloader", "system", "OnekeyMotorMain" });
        for (int i = 0; i < 500 && (editor == null || editor.getString().length() == 0); i++) {
            Thread.sleep(20);
            Displayable current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            form = current instanceof Form ? (Form) current : null;
            editor = form == null ? null : (EditorTextField) form.get(0);
        }
    }

    /** 通过程序设置的监听器按下指定优先级的命令。 */
    private void press(int priority) throws Exception {
        Method listener = Item.class.getDeclaredMethod("getItemCommandListener");
        listener.setAccessible(true);
        java.lang.reflect.Field field = Item.class.getDeclaredField("commands");
        field.setAccessible(true);
        Vector commands = (Vector) field.get(editor);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getPriority() == priority) {
                ((ItemCommandListener) listener.invoke(editor)).commandAction(command, editor);
            }
        }
    }

    private void caret(int position) throws Exception {
        Method method = TextField.class.getDeclaredMethod("setCaretPosition", new Class[] { int.class });
        method.setAccessible(true);
        method.invoke(editor, new Object[] { new Integer(position) });
    }

    /** 等待处理结束时的提示，读取后关闭它。 */
    private Alert awaitAlert() throws Exception {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        for (int i = 0; i < 500; i++) {
            Displayable current = display.getCurrent();
            if (current instanceof Alert) {
                display.setCurrent(form);
                return (Alert) current;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no alert");
    }

    private static String task(String input, String output, String mode, String scheme, String rows) {
        return "输入:1{" + input + "}\n" + (output == null ? "" : "输出:1{" + output + "}\n") + "方案:1{1}\n模式:1{" + mode
                + "}\n方案总数:1\n方案名称:" + scheme + "\n" + rows + "方案结束\n";
    }

    private static void zip(String name, String[] entries) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(root, name)));
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes("UTF-8"));
        }
        out.close();
    }

    private static String read(ZipFile zip, String name) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            return null;
        }
        InputStream in = zip.getInputStream(entry);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            bytes.write(b);
        }
        return bytes.toString("UTF-8");
    }

    private static final String DEFAULT_TEXT = "输入:1{输入文件路径}\n输出:1{输出文件路径}\n方案:1{处理方案序号}\n模式:1{输出模式序号}\n"
            + "方案总数:1\n方案名称:示例\n搜取:1{[01][00][32]javax/microedition/lcdui/TextBox}\n"
            + "查找:1{javax/microedition/lcdui/TextBox}\n替换:1{javay/microedition/lcdui/TextBoz}\n嵌入:1{javay.zip}\n"
            + "去除:1{javay/microedition/lcdui/TextBoz.Class}\n定位:1{workPath|[13]}\n插入:1{workPath: file:///D:/kava/}\n"
            + "后补:1{MIDlet-2: RMSBackup,,RMSBackup}\n引导:1{Nokia-MIDlet-no-exit: true}\n方案结束\n";

    @Test
    public void firstStartShowsTheDefaultText() throws Exception {
        start(true);
        assertEquals(DEFAULT_TEXT, editor.getString());
    }

    @Test
    public void savedTextSurvivesARestartAndResetBringsItBack() throws Exception {
        start(true);
        editor.setString("saved");
        press(21);
        editor = null;
        start(false);
        assertEquals("saved", editor.getString());
        editor.setString("edited");
        press(31);
        assertEquals("saved", editor.getString());
    }

    @Test
    public void defaultCommandRestoresTheDefaultTextUnlessAJobRuns() throws Exception {
        start(true);
        editor.setString("other");
        OnekeyMotorMain midlet = (OnekeyMotorMain) MIDletBridge.getCurrentMIDlet();
        OnekeyMotorMain.setProcessing(midlet, true);
        press(34);
        assertEquals("other", editor.getString());
        OnekeyMotorMain.setProcessing(midlet, false);
        press(34);
        assertEquals(DEFAULT_TEXT, editor.getString());
    }

    @Test
    public void toggleDisablesAndEnablesTheSchemeAtTheCaret() throws Exception {
        start(true);
        String text = "方案总数:2\n方案名称:a\n方案结束\n方案名称:b\n查找:1{x}\n方案结束\n";
        editor.setString(text);
        caret(text.indexOf("查找"));
        press(30);
        assertEquals("方案总数:2\n方案名称:a\n方案结束\n方案名称:b|否\n查找:1{x}\n方案结束\n", editor.getString());
        caret(text.indexOf("查找"));
        press(30);
        assertEquals(text, editor.getString());
    }

    @Test
    public void copyThenPasteDuplicatesTheSchemeAtTheCaret() throws Exception {
        start(true);
        String text = "方案总数:1\n方案名称:a\n后补:1{x}\n方案结束\n";
        editor.setString(text);
        caret(text.length());
        press(33);
        assertEquals(text, editor.getString());
        caret(text.indexOf("后补"));
        press(32);
        caret(text.length());
        press(33);
        assertEquals(text + "方案名称:a\n后补:1{x}\n方案结束\n", editor.getString());
    }

    @Test
    public void processWritesTheOutputJarWithEveryRowApplied() throws Exception {
        zip("in.jar", new String[] { "META-INF/MANIFEST.MF", "MIDlet-Name: Old\r\nMIDlet-Version: 1\r\n",
                "a/", "", "a/A.class", "\u0001TextBox TextBox TextBox TextBox TextBox TextBox", "b\\B.class", "TextBox",
                "gone.txt", "x" });
        zip("more.zip", new String[] { "e.txt", "embedded", "a/A.class", "repeated", "drop.txt", "x" });
        start(true);
        editor.setString(task("file:///root1/in.jar", "out.jar", "0", "all", "搜取:1{[1]Text}\n查找:1{TextBox}\n"
                + "替换:1{TextBoz}\n嵌入:1{more.zip}\n去除:2{gone.txt}{drop.txt}\n定位:2{MIDlet-Name: |[13]}{MIDlet-Version}\n"
                + "插入:2{MIDlet-Name: New}{X-A: 1[13][10]}\n后补:1{MIDlet-2: B,,B}\n引导:1{Nokia: true}\n"));
        press(13);
        Alert alert = awaitAlert();
        assertEquals("完成", alert.getTitle());
        assertEquals("file:///root1/out.jar", alert.getString());
        ZipFile out = new ZipFile(new File(root, "out.jar"));
        assertEquals("Nokia: true\r\nMIDlet-Name: New\r\nX-A: 1\r\nMIDlet-Version: 1\r\nMIDlet-2: B,,B\r\n",
                read(out, "META-INF/MANIFEST.MF"));
        assertEquals("\u0001TextBoz TextBoz TextBoz TextBoz TextBoz TextBoz", read(out, "a/A.class"));
        assertTrue(out.getEntry("a/A.class").getCompressedSize() >= out.getEntry("a/A.class").getSize());
        assertEquals("TextBox", read(out, "b/B.class"));
        assertTrue(out.getEntry("a/").isDirectory());
        assertEquals("embedded", read(out, "e.txt"));
        assertNull(read(out, "gone.txt"));
        assertNull(read(out, "drop.txt"));
        assertEquals(5, out.size());
        out.close();
    }

    @Test
    public void taskSettingsKeepTheirOwnValues() {
        TaskSettings first = new TaskSettings("file:///root1/a.jar", "a_new.jar", new SchemeConfig("a", "", true), 9);
        new TaskSettings("file:///root1/b.jar", null, new SchemeConfig("b", "", true), 0);
        assertEquals("file:///root1/a.jar\na_new.jar\n9", first.toString());
    }

    @Test
    public void processWithoutOutputWritesFilezipBesideTheInput() throws Exception {
        zip("plain.jar", new String[] { "a.txt", "TextBox TextBox TextBox TextBox TextBox TextBox" });
        new File(root, "filezip.jar").delete();
        start(true);
        editor.setString(task("file:///root1/plain.jar", null, "0", "zip", "查找:1{TextBox}\n替换:1{TextBoz}\n"));
        press(13);
        assertEquals("file:///root1/filezip.jar", awaitAlert().getString());
        ZipFile out = new ZipFile(new File(root, "filezip.jar"));
        assertEquals("TextBoz TextBoz TextBoz TextBoz TextBoz TextBoz", read(out, "a.txt"));
        assertTrue(out.getEntry("a.txt").getCompressedSize() < out.getEntry("a.txt").getSize());
        out.close();
    }

    @Test
    public void processCanWriteOverItsInput() throws Exception {
        zip("self.jar", new String[] { "a.txt", "TextBox" });
        start(true);
        editor.setString(task("file:///root1/self.jar", "self.jar", "9", "self", "查找:1{TextBox}\n替换:1{TextBoz}\n"));
        press(13);
        assertEquals("完成", awaitAlert().getTitle());
        ZipFile out = new ZipFile(new File(root, "self.jar"));
        assertEquals("TextBoz", read(out, "a.txt"));
        out.close();
    }

    @Test
    public void disabledSchemeCopiesTheJarAsItIs() throws Exception {
        zip("same.jar", new String[] { "META-INF/MANIFEST.MF", "A: 1\r\n", "a.txt", "TextBox" });
        start(true);
        editor.setString(task("file:///root1/same.jar", "same_new.jar", "9", "off|否",
                "查找:1{TextBox}\n替换:1{TextBoz}\n后补:1{B: 2}\n"));
        press(13);
        assertEquals("完成", awaitAlert().getTitle());
        ZipFile out = new ZipFile(new File(root, "same_new.jar"));
        assertEquals("A: 1\r\n", read(out, "META-INF/MANIFEST.MF"));
        assertEquals("TextBox", read(out, "a.txt"));
        out.close();
    }

    @Test
    public void failuresAreReportedAndLeaveTheProgramUsable() throws Exception {
        start(true);
        editor.setString(task("", "out.jar", "0", "t", ""));
        press(13);
        assertEquals("失败", awaitAlert().getTitle());
        editor.setString(task("file:///root1/missing.jar", "out2.jar", "0", "t", ""));
        press(13);
        assertEquals("失败", awaitAlert().getTitle());
        assertFalse(new File(root, "out2.jar").exists());
        for (int i = 0; i < 100 && !editor.getString().equals(DEFAULT_TEXT); i++) {
            Thread.sleep(20);
            press(34);
        }
        assertEquals(DEFAULT_TEXT, editor.getString());
    }
}
