/**
 * 文件条目类，用于表示单个文件的路径及相关属性。
 * <p>
 * 路径中的反斜杠统一替换为正斜杠，并保存路径的字节形式。
 * </p>
 */
public final class FileEntry {
    /** 路径的字节形式 */
    private byte[] data = null;

    /** 路径的字节长度 */
    public int size;

    public int offset;

    public int capacity;

    public int limit;

    public int lastModified;

    public int attributes;

    public short type;

    /** 文件路径 */
    public String path;

    public int index;

    /**
     * 构造方法，创建文件条目实例。
     * 初始化文件路径并将反斜杠替换为正斜杠。
     *
     * @param filePath 文件路径
     */
    public FileEntry(String filePath) {
        // A null path leaves path and data null and size 0. isDirectory then throws
        // NullPointerException.
        if (filePath != null) {
            // 将Windows格式的反斜杠路径替换为统一的正斜杠
            this.path = filePath.replace('\\', '/');
            // getBytes uses the platform default encoding, so size is a byte count, not a
            // character count.
            this.data = this.path.getBytes();
            this.size = this.data.length;
        }
    }

    /**
     * 从字节缓冲区中读取路径，同时更新路径的字节形式和长度。
     *
     * @param buffer 包含路径的字节数组
     * @param startPos 路径在buffer中的起始位置
     * @param contentSize 路径的字节数
     */
    public final void setContent(byte[] buffer, int startPos, int contentSize) {
        // size keeps contentSize from the buffer, while data is re-encoded from the decoded
        // string. The two lengths can differ when decoding changes the byte length.
        this.size = contentSize;
        this.path = new String(buffer, startPos, contentSize).replace('\\', '/');
        this.data = this.path.getBytes();
    }

    /**
     * 获取路径的字节形式。
     *
     * @return 路径的字节数组
     */
    public final byte[] getData() {
        return this.data;
    }

    /**
     * 判断当前条目是否为目录。
     * 通过检查路径是否以"/"结尾来判断。
     *
     * @return 如果是目录返回true，否则返回false
     */
    public final boolean isDirectory() {
        return this.path.endsWith("/");
    }

    /**
     * 返回文件条目的字符串表示。
     *
     * @return 文件路径字符串
     */
    public final String toString() {
        return this.path;
    }
}
