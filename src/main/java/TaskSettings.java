/**
 * 任务配置实体类。
 * <p>
 * 封装任务的输入路径、输出路径、处理方案和处理模式等配置信息。
 * 提供toString方法将配置序列化为字符串格式。
 * </p>
 */
public final class TaskSettings {
    /** 输入文件路径 */
    public String inputPath;

    /** 输出文件路径 */
    public String outputPath;

    /** 处理方案各字段的值数组 */
    public String[][] schemes;

    /** 输出模式序号 */
    public int mode;
    public static String openBrace = "{";
    public static String closeBrace = "}";
    public static String[] labels = {
        "输入:",
        "输出:",
        "方案:",
        "模式:"
    };
    /**
     * Static initializers run in textual order, so labels and the braces must be declared above.
     */
    public static String[] samples = {
        labels[0] + "1" + openBrace + "输入文件路径" + closeBrace,
        labels[1] + "1" + openBrace + "输出文件路径" + closeBrace,
        labels[2] + "1" + openBrace + "处理方案序号" + closeBrace,
        labels[3] + "1" + openBrace + "输出模式序号" + closeBrace
    };

    /**
     * 默认构造方法，创建空的任务配置对象。
     */
    public TaskSettings() {
    }

    /**
     * 构造方法，创建任务配置对象。
     * 初始化输入路径、输出路径、处理方案和处理模式。
     *
     * @param inputPath 输入文件路径
     * @param outputPath 输出文件路径
     * @param scheme 处理方案配置
     * @param mode 输出模式序号
     */
    public TaskSettings(String inputPath, String outputPath, SchemeConfig scheme, int mode) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        // scheme must be non-null; rows for absent fields are null.
        this.schemes = scheme.getValues();
        this.mode = mode;
    }

    /**
     * 将任务配置转换为字符串格式。
     * 格式为：输入路径\n输出路径\n模式序号。
     * 注意：schemes字段未包含在输出中。
     *
     * @return 格式化的配置字符串
     */
    public final String toString() {
        return inputPath + "\n" + outputPath + "\n" + mode;
    }
}
