/*
 * Runs a MIDlet whose single editor text holds task lines and numbered schemes, keeps that text as
 * record 1 of a record store, and rewrites a jar by the chosen scheme. Editor commands are told
 * apart by priority and are dropped while busy or processing is set. The process command reads the
 * task lines, picks a scheme by number and hands the work to a thread. processFile reads the input
 * jar whole, writes each entry name once through register, changes contents with edit, and then
 * adds the still-unused entries of embedded zips. Scheme values become bytes through toBytes,
 * where a "[n]" group stands for byte n.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 主控制器，继承自MIDlet类。
 * <p>
 * 创建主界面（一个编辑器文本字段），响应编辑器的菜单命令，
 * 把编辑器文本保存在记录存储中，并按所选方案处理jar文件。
 * </p>
 */
public final class OnekeyMotorMain extends MIDlet implements ItemCommandListener {
    /** 记录存储名称 */
    private static final String STORE = "OnekeyMotor";

    /** 清单文件的条目名 */
    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    /** 方案值中的换行 */
    private static final String LINE = "[13][10]";

    /** 主界面 */
    private Form mainScreen;

    /** 编辑器文本字段 */
    private EditorTextField editor;

    /** 忙碌状态 */
    private boolean busy;

    /** 处理状态 */
    private boolean processing;

    /** 复制的方案文本，尚未复制时为null */
    private String clipboard;

    /**
     * 启动MIDlet，创建主界面并启动显示线程。
     */
    protected final void startApp() {
        editor = new EditorTextField("", "", 0, 0);
        // The listener must be set so that every editor menu command reaches commandAction below.
        editor.setItemCommandListener(this);
        mainScreen = new Form("OnekeyMotor");
        mainScreen.append(editor);
        // Showing the screen is left to DisplayThread; startApp itself never calls setCurrent.
        new DisplayThread(this, this).start();
    }

    /**
     * 暂停MIDlet，无需操作。
     */
    protected final void pauseApp() {
    }

    /**
     * 销毁MIDlet，无需操作。
     *
     * @param unconditional 是否无条件销毁
     */
    protected final void destroyApp(boolean unconditional) {
    }

    /**
     * 设置忙碌状态。
     *
     * @param owner 主控制器
     * @param busy 是否忙碌
     */
    static void setBusy(OnekeyMotorMain owner, boolean busy) {
        // commandAction reads this flag and drops every command while it is true.
        owner.busy = busy;
    }

    /**
     * 设置处理状态。
     *
     * @param owner 主控制器
     * @param processing 是否正在处理
     */
    static void setProcessing(OnekeyMotorMain owner, boolean processing) {
        // commandAction also drops every command while this flag is true.
        owner.processing = processing;
    }

    /**
     * 获取主界面。
     *
     * @param owner 主控制器
     * @return 主界面
     */
    static Form getMainScreen(OnekeyMotorMain owner) {
        return owner.mainScreen;
    }

    /**
     * 从编辑器当前文本重新读取所选方案的字段值。
     *
     * @param owner 主控制器
     * @return 所选方案的字段值；文本无法解析时返回null
     */
    static String[][] getSchemeValues(OnekeyMotorMain owner) {
        try {
            // Uses the text as it stands at the moment of the call, not the text the process
            // command read. A missing task line, a bad number or an out-of-range scheme number
            // throws a RuntimeException and lands in the catch.
            return readScheme(owner.editor.getString()).getValues();
        } catch (RuntimeException e) {
            // processFile then fails on the null rows and reports it.
            return null;
        }
    }

    /**
     * 刷新编辑器：显示记录存储中保存的文本，未保存过时显示默认文本。
     */
    public final void refresh() {
        // The default text is kept when the store is empty or when opening or reading fails, so
        // the editor always gets a string.
        String text = defaultText();
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                // Only record 1 is read; save keeps the whole text in that one record.
                text = new String(store.getRecord(1), "UTF-8");
            }
            store.closeRecordStore();
        } catch (Exception e) {
            alert("失败", e.getMessage());
        }
        editor.setString(text);
    }

    /**
     * 响应编辑器的菜单命令，按命令优先级区分；忙碌或处理中时忽略。
     *
     * @param command 命令
     * @param item 编辑器
     */
    public final void commandAction(Command command, Item item) {
        // Every command, the default-text one included, is dropped while either flag is true.
        if (busy || processing) {
            return;
        }
        String text = editor.getString();
        int caret = editor.getCaretPosition();
        // Searches backwards from the caret, so start is the name line of the scheme the caret is
        // in, or of the nearest scheme above it; it is -1 when no name label lies before the
        // caret.
        int start = text.lastIndexOf(SchemeConfig.schemeNameLabel, caret);
        // Priorities: 13 process, 21 save, 30 toggle the disabled marker, 31 reload the saved
        // text, 32 copy a scheme, 33 paste, 34 default text; any other priority does nothing.
        switch (command.getPriority()) {
        case 13:
            process(text);
            break;
        case 21:
            save(text);
            break;
        case 30:
            if (start >= 0) {
                int end = lineEnd(text, start);
                // A name line that already ends with the disabled marker loses it, otherwise the
                // marker is appended, so pressing twice restores the text; readScheme gives a
                // scheme marked this way no field values.
                editor.setString(text.substring(0, end).endsWith(SchemeConfig.noMarker)
                        ? text.substring(0, end - SchemeConfig.noMarker.length()) + text.substring(end)
                        : text.substring(0, end) + SchemeConfig.noMarker + text.substring(end));
            }
            break;
        case 31:
            refresh();
            break;
        case 32:
            if (start >= 0) {
                // end becomes the line end of the first end marker after the name, so the copy
                // runs from the name label through the end-marker line.
                int end = lineEnd(text, text.indexOf(SchemeConfig.schemeEndMarker, start));
                // The +1 keeps the newline after the end marker; Math.min stops the copy running
                // past the text when that line is the last one and has no newline.
                clipboard = text.substring(start, Math.min(end + 1, text.length()));
            }
            break;
        case 33:
            // Nothing is pasted until a scheme has been copied.
            if (clipboard != null) {
                // TextField.insert is not used: MicroEmulator's drops the character at the caret.
                editor.setString(text.substring(0, caret) + clipboard + text.substring(caret));
            }
            break;
        case 34:
            // Replaces the whole text, unsaved edits included; nothing is written to the store.
            editor.setString(defaultText());
            break;
        }
    }

    /**
     * 生成默认文本：任务示例行、一个示例方案。
     *
     * @return 默认文本
     */
    private static String defaultText() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < TaskSettings.samples.length; i++) {
            text.append(TaskSettings.samples[i]).append('\n');
        }
        // The count line says 1 to match the single sample scheme; readScheme rejects scheme
        // numbers above this count.
        text.append(SchemeConfig.schemeCountLabel).append("1\n");
        text.append(SchemeConfig.schemeNameLabel).append("示例\n");
        for (int i = 0; i < SchemeConfig.sampleTexts.length; i++) {
            text.append(SchemeConfig.sampleTexts[i]).append('\n');
        }
        // The end marker closes the sample scheme; readScheme and the copy command both search for
        // it.
        return text.append(SchemeConfig.schemeEndMarker).append('\n').toString();
    }

    /**
     * 把编辑器文本保存到记录存储。
     *
     * @param text 编辑器文本
     */
    private final void save(String text) {
        try {
            byte[] data = text.getBytes("UTF-8");
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Record 1 is overwritten once it exists; the first save adds the record, which in a
            // new store gets ID 1, the ID refresh reads.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            alert("失败", e.getMessage());
        }
    }

    /**
     * 读取任务行并启动处理线程：有输出路径时启动归档任务线程，否则启动ZIP文件任务线程。
     *
     * @param text 编辑器文本
     */
    private final void process(String text) {
        try {
            String input = taskValue(text, 0);
            // An empty or missing input path fails at once, with the input label as the alert
            // text.
            if (input == null || input.length() == 0) {
                throw new IllegalArgumentException(TaskSettings.labels[0]);
            }
            String output = taskValue(text, 1);
            // readScheme runs here, so a bad scheme number fails before any thread starts. The
            // mode line must hold a number: a missing line gives parseInt(null), whose
            // NumberFormatException the catch turns into an alert.
            TaskSettings settings = new TaskSettings(input, output, readScheme(text), Integer.parseInt(taskValue(text, 3)));
            // With no output path, ZipTaskThread gets the input path and the scheme; with an
            // output path, ArchiveTaskThread gets the mode. Only the second branch sets processing
            // here, before its thread starts.
            if (output == null || output.length() == 0) {
                new ZipTaskThread(this, settings.inputPath, settings.schemes).start();
            } else {
                setProcessing(this, true);
                new ArchiveTaskThread(this, settings.outputPath, settings.inputPath, settings.mode).start();
            }
        } catch (Exception e) {
            alert("失败", e.getMessage());
        }
    }

    /**
     * 在主界面上显示提示。
     *
     * @param title 标题
     * @param message 内容
     */
    private final void alert(String title, String message) {
        // Passing mainScreen as the next screen brings the editor back once the alert is
        // dismissed.
        Display.getDisplay(this).setCurrent(new Alert(title, message, null, null), mainScreen);
    }

    /**
     * 查找从指定位置起所在行的行尾。
     *
     * @param text 文本
     * @param start 行内位置
     * @return 行尾换行符的位置，没有换行符时为文本长度
     */
    private static int lineEnd(String text, int start) {
        int end = text.indexOf('\n', start);
        // Example: in "ab\ncd", searching from 3 finds no newline, so the end is 5.
        return end < 0 ? text.length() : end;
    }

    /**
     * 取标签所在的行；标签不存在时只返回标签本身。
     *
     * @param text 文本
     * @param label 标签
     * @return 标签所在的行
     */
    private static String lineOf(String text, String label) {
        int start = text.indexOf(label);
        // Only the first occurrence of the label counts; when the label is absent, callers get the
        // bare label to parse instead of having to handle -1.
        return start < 0 ? label : text.substring(start, lineEnd(text, start));
    }

    /**
     * 读取任务行的第一个值。
     *
     * @param text 编辑器文本
     * @param index 任务标签序号
     * @return 任务值；该行不存在或无法解析时返回null
     */
    private static String taskValue(String text, int index) {
        String[] values = SchemeConfig.parseValues(lineOf(text, TaskSettings.labels[index]), TaskSettings.labels[index]);
        // Only values[0] is used; further values on the line are ignored.
        return values == null ? null : values[0];
    }

    /**
     * 按方案行的序号读取所选方案；名称以禁用标记结尾的方案不含任何字段。
     *
     * @param text 编辑器文本
     * @return 所选方案
     */
    private static SchemeConfig readScheme(String text) {
        // A missing or non-numeric scheme line makes parseInt throw NumberFormatException.
        int number = Integer.parseInt(taskValue(text, 2));
        String countLine = lineOf(text, SchemeConfig.schemeCountLabel);
        // The count is the text after the count label, trimmed, and the scheme number must lie in
        // 1..count. With a count of 2, a number of 3 fails with the scheme label and 3 as the
        // message.
        if (number < 1 || number > Integer.parseInt(countLine.substring(SchemeConfig.schemeCountLabel.length()).trim())) {
            throw new IllegalArgumentException(TaskSettings.labels[2] + number);
        }
        int start = 0;
        // Schemes are looked for only after the count line, so text above it is never taken as a
        // scheme.
        int end = text.indexOf(countLine);
        // Each pass finds the next name label after the previous end marker. Example: for number
        // 2, pass one finds scheme 1 and its end marker and pass two finds scheme 2, leaving start
        // and end around the second scheme.
        for (int i = 0; i < number; i++) {
            start = text.indexOf(SchemeConfig.schemeNameLabel, end);
            end = text.indexOf(SchemeConfig.schemeEndMarker, start);
        }
        int nameEnd = text.indexOf('\n', start);
        String name = text.substring(start, nameEnd).substring(SchemeConfig.schemeNameLabel.length()).trim();
        // The body handed on runs from the line after the name up to, but not including, the end
        // marker.
        SchemeConfig scheme = new SchemeConfig(name, text.substring(nameEnd + 1, end), true);
        if (name.endsWith(SchemeConfig.noMarker)) {
            // Nine null rows leave every field empty, so processFile copies the entries with no
            // edits, removals, embeds or manifest changes.
            scheme.values = new String[9];
        }
        return scheme;
    }

    /**
     * 按方案处理jar文件，写出新的jar文件，结束时在主界面上提示结果。
     *
     * @param name 输出文件名，不含"/"时位于输入文件所在目录
     * @param inputPath 输入文件路径
     * @param scheme 方案各字段的值，顺序同SchemeConfig.labelKeywords
     * @param level 压缩级别
     */
    final void processFile(String name, String inputPath, String[][] scheme, int level) {
        try {
            String folder = inputPath.substring(0, inputPath.lastIndexOf('/') + 1);
            String output = name.indexOf('/') < 0 ? folder + name : name;
            Vector entries = new Vector();
            IntShortHashMap names = new IntShortHashMap(0);
            // Removal names are registered before any copying, so register later reports them as
            // taken and copy skips entries with those names, those in embedded zips included.
            for (int i = 0; scheme[4] != null && i < scheme[4].length; i++) {
                // The name goes through toBytes and back to a UTF-8 string, so [n] groups work in
                // names too.
                register(new FileEntry(new String(toBytes(scheme[4][i]), "UTF-8")), entries, names);
            }
            // The input is read whole before the output is truncated, as the output may be the input.
            InputStream stream = Connector.openInputStream(inputPath);
            ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(readAll(stream)));
            stream.close();
            FileConnection file = (FileConnection) Connector.open(output);
            if (file.exists()) {
                // An existing file is cut to zero length so that no bytes of the old file remain
                // past the new end.
                file.truncate(0);
            } else {
                file.create();
            }
            ZipOutputStream out = new ZipOutputStream(file.openOutputStream());
            // The level applies to every entry written, embedded ones included.
            out.setLevel(level);
            // The input jar is copied first, so its entries win over same-named entries in
            // embedded zips.
            copy(in, out, scheme, entries, names);
            for (int i = 0; scheme[3] != null && i < scheme[3].length; i++) {
                String zip = new String(toBytes(scheme[3][i]), "UTF-8");
                // Embedded zips get a null scheme, so their entries are copied unedited and only
                // names not yet written are added. Relative zip names resolve against the input's
                // folder, as the output name does.
                copy(new ZipInputStream(Connector.openInputStream(zip.indexOf('/') < 0 ? folder + zip : zip)), out, null, entries, names);
            }
            out.close();
            file.close();
            // On success the alert text is the full output path.
            alert("完成", output);
        } catch (Exception e) {
            alert("失败", e.getMessage());
        }
    }

    /**
     * 复制zip输入流中尚未写出的条目；给出方案时按方案修改条目内容。
     *
     * @param in 输入流
     * @param out 输出流
     * @param scheme 方案各字段的值，原样复制时为null
     * @param entries 已写出的条目
     * @param names 条目名的哈希值到其在entries中序号的映射
     * @throws IOException 读写失败
     */
    private static void copy(ZipInputStream in, ZipOutputStream out, String[][] scheme, Vector entries, IntShortHashMap names) throws IOException {
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            // FileEntry turns backslashes into forward slashes, so b\B.class is written and
            // deduplicated as b/B.class.
            FileEntry file = new FileEntry(entry.getName());
            byte[] data = readAll(in);
            // A name already written, or registered for removal, is skipped.
            if (!register(file, entries, names)) {
                continue;
            }
            // Directory entries are written unedited, and only the exact manifest path gets the
            // manifest steps.
            if (scheme != null && !file.isDirectory()) {
                data = edit(data, scheme, MANIFEST.equals(file.path));
            }
            // Only the name is carried over; the new ZipEntry takes none of the original entry's
            // other fields, such as its time.
            out.putNextEntry(new ZipEntry(file.path));
            out.write(data);
            out.closeEntry();
        }
        // Closing the ZipInputStream also closes the stream it wraps.
        in.close();
    }

    /**
     * 读出输入流中余下的全部字节（对zip输入流为当前条目的内容），不关闭输入流。
     *
     * @param in 输入流
     * @return 读出的字节
     * @throws IOException 读取失败
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // With a 4096-byte buffer read never returns 0, so the n > 0 test stops only at end of
        // stream (-1).
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /**
     * 登记要写出的条目；同名条目已登记过时不再登记。
     *
     * @param file 条目
     * @param entries 已写出的条目
     * @param names 条目名的哈希值到其在entries中序号的映射
     * @return 是否为新登记的条目
     */
    private static boolean register(FileEntry file, Vector entries, IntShortHashMap names) {
        // names maps a path's hashCode to the entries indexes of every path with that hash, so
        // colliding names are told apart by comparing their full text with each candidate's
        // toString.
        HashNode node = names.find(file.path.hashCode());
        for (int i = 0; node != null && i < node.valueCount; i++) {
            if (file.path.equals(entries.elementAt(node.values[i]).toString())) {
                return false;
            }
        }
        // The new entry's index is the end of entries, and it is stored under its hash beside any
        // colliding ones.
        names.put(file.path.hashCode(), (short) entries.size());
        entries.addElement(file);
        return true;
    }

    /**
     * 按方案修改一个条目的内容：在选中的条目中查找替换，在清单中定位插入、后补和引导。
     *
     * @param data 条目内容
     * @param scheme 方案各字段的值
     * @param manifest 是否为清单文件
     * @return 修改后的内容
     * @throws IOException 编码失败
     */
    private static byte[] edit(byte[] data, String[][] scheme, boolean manifest) throws IOException {
        // With no search rows every entry is chosen; otherwise an entry is chosen when any search
        // pattern occurs anywhere in its bytes. Example: [1]Text needs byte 1 before Text, so an
        // entry holding just TextBox is not chosen.
        boolean chosen = scheme[0] == null;
        for (int i = 0; !chosen && i < scheme[0].length; i++) {
            chosen = indexOf(data, toBytes(scheme[0][i]), 0) >= 0;
        }
        // Find and replace rows are paired by index, so the replace field needs at least as many
        // rows as the find field.
        for (int i = 0; chosen && scheme[1] != null && i < scheme[1].length; i++) {
            byte[] find = toBytes(scheme[1][i]);
            byte[] put = toBytes(scheme[2][i]);
            // Each occurrence is replaced and the next search starts after the inserted bytes, so
            // a replacement that contains the pattern is not matched again. Example: find TextBox
            // and put TextBoz; after a splice at 0, the search resumes at 7. An empty find pattern
            // never enters the loop.
            for (int at = indexOf(data, find, 0); at >= 0 && find.length > 0; at = indexOf(data, find, at + put.length)) {
                data = splice(data, at, at + find.length, put);
            }
        }
        // Everything below changes only the manifest.
        if (!manifest) {
            return data;
        }
        for (int i = 0; scheme[5] != null && i < scheme[5].length; i++) {
            int bar = scheme[5][i].indexOf(SchemeConfig.separator);
            byte[] from = toBytes(bar < 0 ? scheme[5][i] : scheme[5][i].substring(0, bar));
            int start = indexOf(data, from, 0);
            // Without a separator, end equals start, so the insert goes in before the pattern and
            // nothing is removed. With one, the second pattern is searched after the first, and
            // the span from the first up to the second is replaced. Only first matches count, and
            // a row with a missing pattern does nothing.
            int end = bar < 0 || start < 0 ? start : indexOf(data, toBytes(scheme[5][i].substring(bar + 1)), start + from.length);
            if (start >= 0 && end >= 0) {
                // Locate and insert rows are paired by index. Example: MIDlet-Name: |[13] with the
                // insert MIDlet-Name: New turns MIDlet-Name: Old followed by CR LF into
                // MIDlet-Name: New followed by CR LF.
                data = splice(data, start, end, toBytes(scheme[6][i]));
            }
        }
        for (int i = 0; scheme[7] != null && i < scheme[7].length; i++) {
            // A line break goes first only when the data is non-empty and its last byte is not 10,
            // so each appended row starts a line of its own; each row also ends with CR LF.
            String value = (data.length > 0 && data[data.length - 1] != 10 ? LINE : "") + scheme[7][i] + LINE;
            data = splice(data, data.length, data.length, toBytes(value));
        }
        // front grows by each inserted length, so lead rows keep their order at the start: rows A
        // and B give A, CR LF, B, CR LF before the old text.
        for (int i = 0, front = 0; scheme[8] != null && i < scheme[8].length; i++) {
            byte[] put = toBytes(scheme[8][i] + LINE);
            data = splice(data, front, front, put);
            front += put.length;
        }
        return data;
    }

    /**
     * 把方案值转换为字节："[n]"表示十进制字节n，其余字符取其UTF-8字节。
     *
     * @param value 方案值
     * @return 字节
     * @throws IOException 编码失败
     */
    private static byte[] toBytes(String value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            // end is the close bracket's index when the open bracket is at i, otherwise -1, which
            // makes substring throw and sends the single character to the catch.
            int end = value.startsWith(SchemeConfig.openBracket, i) ? value.indexOf(SchemeConfig.closeBracket, i) : -1;
            try {
                // Only the low eight bits of the number are written, so [300] gives byte 44 and
                // "[13][10]" gives bytes 13 and 10. A group that does not parse as an int, or an
                // open bracket with no close bracket after it, also falls to the catch.
                bytes.write(Integer.parseInt(value.substring(i + 1, end)));
                // Jumping to the close bracket lets the loop's i++ carry on just after the group.
                i = end;
            } catch (RuntimeException e) {
                // Anything but a "[n]" group stands for itself.
                bytes.write(value.substring(i, i + 1).getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * 在字节数组中查找子数组。
     *
     * @param data 字节数组
     * @param pattern 要查找的子数组
     * @param from 起始位置
     * @return 找到的位置，未找到返回-1
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        // The bound stops once fewer than pattern.length bytes remain; an empty pattern matches at
        // from itself.
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 用另一段字节替换字节数组中的一段。
     *
     * @param data 字节数组
     * @param start 被替换段的起始位置
     * @param end 被替换段的结束位置（不含）
     * @param put 替换成的字节
     * @return 替换后的新数组
     */
    private static byte[] splice(byte[] data, int start, int end, byte[] put) {
        // The new length is the old length minus the removed span plus the inserted bytes.
        // Example: 10 bytes with 2..5 replaced by 4 bytes gives 11; start equal to end inserts
        // without removing.
        byte[] result = new byte[data.length - (end - start) + put.length];
        System.arraycopy(data, 0, result, 0, start);
        System.arraycopy(put, 0, result, start, put.length);
        System.arraycopy(data, end, result, start + put.length, data.length - end);
        return result;
    }
}
