/**
 * 整型到短整型的哈希映射表。
 * <p>
 * 实现键为int类型、值为short数组的哈希映射数据结构。
 * 支持自动扩容（当负载因子超过阈值时），每个键可对应多个值（动态扩容的短整型数组）。
 * 内部使用链地址法解决哈希冲突。
 * </p>
 */
public final class IntShortHashMap {
    /** 负载因子，当元素个数/表长 > 负载因子时触发扩容 */
    private final int loadFactor;

    /** 哈希表数组，每个节点是一个HashNode链表头 */
    private HashNode[] table;

    /** 表长是否为2的幂，影响哈希索引计算方式 */
    private final boolean powerOfTwo;

    /** 当前存储的键值对数量 */
    private int count;

    /**
     * 构造方法，创建哈希映射表。
     * 初始容量固定为2048，负载因子为75%。
     *
     * @param initialCapacity 未使用
     */
    public IntShortHashMap(int initialCapacity) {
        // Always builds a 2730-slot table at 75 percent: 2048 * 100 / 75 = 204800 / 75 = 2730 in
        // integer division, and whatever is passed in is ignored.
        this(2048, 75);
    }

    /**
     * 内部构造方法，创建哈希映射表实例。
     * 计算合适的表长，并初始化哈希表数组。
     *
     * @param initialCapacity 初始容量
     * @param loadFactor 负载因子（百分比）
     */
    private IntShortHashMap(int initialCapacity, int loadFactor) {
        // Gives the table room for initialCapacity keys at the load factor; with 2048 and 75 the
        // result is 2730.
        int tableSize = initialCapacity * 100 / loadFactor;

        // 计算 >= tableSize 的最小2的幂
        int newCapacity;
        // newCapacity only decides powerOfTwo; the table itself is sized to tableSize.
        for (newCapacity = 1; tableSize > newCapacity; newCapacity <<= 1) {
        }

        // powerOfTwo is true only when tableSize is exactly a power of two; for 2730 the loop
        // stops at 4096, so this map indexes by modulo.
        this.powerOfTwo = newCapacity == tableSize;
        this.table = new HashNode[tableSize];
        this.loadFactor = loadFactor;
    }

    /**
     * 向哈希映射表中添加键值对。
     * 如果当前负载因子超过阈值，触发扩容并重新分配所有元素。
     * 如果键已存在，将值追加到已有的值数组中；否则创建新的键节点。
     *
     * @param key 整型键值
     * @param value 短整型值
     * @return 始终返回true，表示添加成功
     */
    public final boolean put(int key, short value) {
        // 检查是否需要扩容
        if (this.count * 100 / this.table.length > this.loadFactor) {
            // Growth is checked on every put, including appends to an existing key. count holds
            // distinct keys, so at 2730 slots the table grows when count reaches 2075 (207500 /
            // 2730 = 76 > 75). A power-of-two size doubles and stays a power of two, so the mask
            // still works; any other size becomes 2n - 1, for example 2730 to 5459, and keeps
            // using modulo.
            int newTableSize = this.powerOfTwo ? this.table.length << 1 : (this.table.length << 1) - 1;
            HashNode[] newTable = new HashNode[newTableSize];

            // 重新分配所有节点到新表
            for (int i = 0; i < this.table.length; i++) {
                HashNode node = this.table[i];
                HashNode nextNode;
                while (node != null) {
                    int newIndex;
                    if (this.powerOfTwo) {
                        // 2的幂表长：用位运算计算索引
                        newIndex = (node.key & 0x7fffffff) & (newTableSize - 1);
                    } else {
                        // 普通表长：用取模运算
                        newIndex = (node.key & 0x7fffffff) % newTableSize;
                    }

                    // 插入到新表对应桶的链表末尾
                    HashNode tail = newTable[newIndex];
                    // Walks to the bucket's tail so moved nodes keep their old relative order
                    // within the new bucket.
                    if (tail != null) {
                        while (tail.next != null) {
                            tail = tail.next;
                        }
                        tail.next = node;
                    } else {
                        newTable[newIndex] = node;
                    }

                    // The next node is saved before the link is cut. Clearing next is required
                    // because the moved node is now the tail of its new bucket; otherwise it would
                    // drag the rest of its old chain along.
                    nextNode = node.next;
                    node.next = null;
                    node = nextNode;
                }
            }
            // The new table is installed only after every node has moved, because the index
            // arithmetic above relies on the old length until then.
            this.table = newTable;
        }

        // 计算当前键在表中的索引
        int index;
        // Dropping the sign bit keeps the index non-negative for negative keys. Keys that differ
        // only in the sign bit share a bucket but are still told apart by the key comparison.
        if (this.powerOfTwo) {
            index = (key & 0x7fffffff) & (this.table.length - 1);
        } else {
            index = (key & 0x7fffffff) % this.table.length;
        }

        HashNode head = this.table[index];
        HashNode prev = null;

        if (head == null) {
            // 空桶，创建新节点并放入
            HashNode newNode = new HashNode(key, new short[3]);
            newNode.values[0] = value;
            newNode.valueCount++;
            this.table[index] = newNode;
            this.count++;
            return true;
        }

        // 遍历链表查找是否已存在相同的键
        HashNode existing = head;
        while (existing != null) {
            if (existing.key == key) {
                // 找到已存在的键，追加值到值数组
                existing.valueCount++;
                // valueCount is raised before the capacity check, so the array grows one value
                // early. With 3 slots, the third value triggers doubling to 6 and is stored at
                // index 2.
                if (existing.valueCount == existing.values.length) {
                    // 值数组已满，扩容（翻倍）
                    short[] newValues = new short[existing.values.length << 1];
                    System.arraycopy(existing.values, 0, newValues, 0, existing.values.length);
                    existing.values = newValues;
                }
                existing.values[existing.valueCount - 1] = value;
                return true;
            }
            prev = existing;
            existing = existing.next;
        }

        // 未找到相同的键，创建新节点并插入链表末尾
        HashNode newNode = new HashNode(key, new short[3]);
        newNode.values[0] = value;
        newNode.valueCount++;
        this.count++;
        // prev is non-null here because head was non-null and the loop visited it. Only a new key
        // increases count.
        prev.next = newNode;
        return true;
    }

    /**
     * 按整型键值查找哈希映射表中的节点。
     *
     * @param key 要查找的整型键值
     * @return 找到的HashNode节点引用，未找到返回null
     */
    public final HashNode find(int key) {
        // Must use the same index formula as put, or stored keys would be looked for in the wrong
        // bucket.
        int index;
        if (this.powerOfTwo) {
            index = (key & 0x7fffffff) & (this.table.length - 1);
        } else {
            index = (key & 0x7fffffff) % this.table.length;
        }

        // 遍历链表匹配键值
        HashNode current = this.table[index];
        while (current != null) {
            if (current.key == key) {
                return current;
            }
            current = current.next;
        }
        return null;
    }

    /**
     * 清空哈希映射表中的所有元素。
     */
    public final void clear() {
        // The table keeps its grown length; only the chains and the key count are reset.
        for (int i = 0; i < this.table.length; i++) {
            this.table[i] = null;
        }
        this.count = 0;
    }
}
