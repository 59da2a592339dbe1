/**
 * 哈希节点类，用于构成哈希映射表中链表节点的数据结构。
 * <p>
 * 每个HashNode存储一个整型键、一个短整型数组值、值的数量和指向下一个节点的引用。
 * 主要用于IntShortHashMap内部的哈希冲突解决（链地址法）。
 * </p>
 */
public final class HashNode {
    /** 整型键 */
    public final int key;

    /** 短整型数组，存储键对应的所有值 */
    public short[] values;

    /** 当前values数组中有效值的数量 */
    public short valueCount;

    /** 指向下一个哈希节点的引用，用于链地址法解决哈希冲突 */
    public HashNode next;

    /**
     * 构造方法，创建哈希节点实例。
     *
     * @param key 整型键值
     * @param initialValues 初始短整型值数组
     */
    public HashNode(int key, short[] initialValues) {
        this.key = key;
        // The array is kept as given. valueCount starts at 0, and IntShortHashMap tracks how many
        // slots are in use.
        this.values = initialValues;
    }
}
