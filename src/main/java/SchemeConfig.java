/**
 * 方案配置实体类。
 * <p>
 * 封装处理方案的文本内容，并通过字符串解析从结构化文本中提取
 * 各配置字段（搜取、查找、替换、嵌入、去除、定位、插入、后补、引导）的值。
 * 文本格式为键值对形式，每行一个字段，以冒号分隔，例如"搜取:1{值}"。
 * </p>
 */
public final class SchemeConfig {
    /** 方案名称 */
    public String name;
    /** 方案的结构化文本内容 */
    public String text;

    public static String schemeCountLabel = "方案总数:";
    public static String schemeNameLabel = "方案名称:";
    public static String schemeEndMarker = "方案结束";
    public static String noMarker = "|否";
    public static String separator = "|";
    public static String openBrace = "{";
    public static String closeBrace = "}";
    public static String openBracket = "[";
    public static String closeBracket = "]";
    public static String openAngle = "<";
    public static String closeAngle = ">";
    public static String openParen = "(";
    public static String closeParen = ")";

    /** 方案字段标签数组，标识各字段在文本中的起始标记 */
    public static String[] labelKeywords = {
        "搜取:",
        "查找:",
        "替换:",
        "嵌入:",
        "去除:",
        "定位:",
        "插入:",
        "后补:",
        "引导:"
    };

    /** 各字段的示例文本 */
    public static String[] sampleTexts = {
        labelKeywords[0] + "1" + openBrace + "[01][00][32]javax/microedition/lcdui/TextBox" + closeBrace,
        labelKeywords[1] + "1" + openBrace + "javax/microedition/lcdui/TextBox" + closeBrace,
        labelKeywords[2] + "1" + openBrace + "javay/microedition/lcdui/TextBoz" + closeBrace,
        labelKeywords[3] + "1" + openBrace + "javay.zip" + closeBrace,
        labelKeywords[4] + "1" + openBrace + "javay/microedition/lcdui/TextBoz.Class" + closeBrace,
        labelKeywords[5] + "1" + openBrace + "workPath|[13]" + closeBrace,
        labelKeywords[6] + "1" + openBrace + "workPath: file:///D:/kava/" + closeBrace,
        labelKeywords[7] + "1" + openBrace + "MIDlet-2: RMSBackup,,RMSBackup" + closeBrace,
        labelKeywords[8] + "1" + openBrace + "Nokia-MIDlet-no-exit: true" + closeBrace
    };

    /**
     * 各字段所在行的文本，索引对应字段标签；字段不存在时为null。
     */
    public String[] values = new String[9];

    /** 标记方案文本是否已加载 */
    public boolean loaded = false;

    /**
     * 默认构造方法，创建空的方案配置对象。
     */
    public SchemeConfig() {
    }

    /**
     * 构造方法，从指定的名称和文本创建方案配置，并自动加载字段。
     *
     * @param name 方案名称
     * @param text 方案的结构化文本内容
     * @param isLoaded 未使用
     */
    public SchemeConfig(String name, String text, boolean isLoaded) {
        this.name = name;
        this.text = text;
        // text must be non-null, because parsing calls indexOf on it once for each label.
        parseFields(this);
        loaded = true;
    }

    /**
     * 重新加载字段，重新从文本中解析所有字段值。
     */
    public final void reload() {
        // Parses the current text into values again; loaded is left as it is.
        parseFields(this);
    }

    /**
     * 从方案文本中解析所有字段并填充到values数组。
     * 遍历每个标签关键字，在文本中定位字段内容行，提取字段值。
     * 如果字段标签在文本中不存在，对应的值为null。
     *
     * @param scheme 方案配置对象，包含文本内容和values数组
     */
    public static void parseFields(SchemeConfig scheme) {
        for (int i = 0; i < 9; i++) {
            // Only the first occurrence of each label counts. The stored line keeps the label,
            // e.g. "搜取:1{x}".
            int tagStart = scheme.text.indexOf(labelKeywords[i]);
            int tagEnd = scheme.text.indexOf("\n", tagStart);
            if (tagEnd < 0) {
                tagEnd = scheme.text.length();
            }
            // A missing label gives -1, and indexOf treats -1 as 0, so tagStart < 0 must be
            // checked on its own. A label on the last line with no trailing newline runs to the end
            // of the text.
            if ((tagEnd <= tagStart) || (tagStart < 0)) {
                scheme.values[i] = null;
            } else {
                // 提取字段行内容（去除首尾空白）
                scheme.values[i] = scheme.text.substring(tagStart, tagEnd).trim();
                System.out.println("fla.fs" + scheme.values[i]);
            }
        }
    }

    /**
     * 获取所有字段的结构化值，将每个字段的文本解析为字符串数组。
     * 对每个字段调用parseValues方法，提取花括号内的值列表。
     *
     * @return 二维字符串数组，每行对应一个字段的值数组
     */
    public final String[][] getValues() {
        String[][] result = new String[9][];
        System.out.println("开始获取");
        for (int i = 0; i < 9; i++) {
            // Absent fields stay as null rows, so callers must check each row for null.
            result[i] = (values[i] == null) ? null : parseValues(values[i], labelKeywords[i]);
        }
        return result;
    }

    /**
     * 解析单个字段的值，从"标签N{值1}{值2}..."格式的字符串中提取值列表。
     * 格式说明：
     * - 标签后跟一个整数N，表示后续值的数量
     * - 每个值用一对花括号包围（如 "{值1}{值2}"）
     *
     * @param fieldText 字段行文本（如"搜取:2{值1}{值2}"）
     * @param labelKeyword 字段标签关键字（如"搜取:"），用于定位列表起始位置
     * @return 字符串数组，依次包含从花括号中提取的值；解析失败返回null
     */
    public static String[] parseValues(String fieldText, String labelKeyword) {
        int keywordStart = fieldText.indexOf(labelKeyword);
        int countStart = fieldText.indexOf(openBrace);
        // Needs the label, plus at least one character between its start and the first "{".
        if ((countStart > (keywordStart + 1)) && (keywordStart >= 0)) {
            try {
                // The count is the text between the label and the first brace; "搜取:2{a}{b}" gives
                // substring(3, 4) = "2". Text that is not a number throws and the method returns
                // null.
                int count = Integer.parseInt(fieldText.substring(keywordStart + labelKeyword.length(), countStart).trim());
                // A negative count fails here. A count of 0 still runs the loop once and overruns
                // the empty array. Both land in the catch and return null.
                String[] values = new String[count];
                // Starting one character before the first brace makes the first search find that
                // brace.
                int offset = countStart - 1;
                int idx = 0;
                do {
                    int valueStart = fieldText.indexOf(openBrace, offset);
                    if (valueStart < 0) {
                        return null;
                    }
                    int valueEnd = fieldText.indexOf(closeBrace, valueStart);
                    // A value ends at its first "}", so values cannot contain or nest braces. Fewer
                    // groups than the count return null, and a missing "}" makes substring throw,
                    // which returns null too.
                    values[idx++] = fieldText.substring(valueStart + 1, valueEnd);
                    System.out.println(fieldText + ":" + values[idx - 1]);
                    // The next search starts at this closing brace. Groups beyond count are
                    // ignored.
                    offset = valueEnd;
                } while (idx < count);
                return values;
            } catch (Exception e) {
                System.out.println("出问1");
                return null;
            }
        }
        return null;
    }
}
