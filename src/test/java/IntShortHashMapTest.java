/*
 * Checks that IntShortHashMap keeps every value stored under each key, whether keys share a
 * bucket, are negative, repeat or make the table grow, and that clear empties it. Also checks that
 * FileEntry stores paths with forward slashes and takes a new name from content bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 条目名索引所依赖的哈希映射表和文件条目。
 */
public class IntShortHashMapTest {
    @Test
    public void mapKeepsEveryValueOfEveryKey() {
        IntShortHashMap map = new IntShortHashMap(0);
        // 1 and 2731 share a bucket of the first 2730; 5000 more keys make the table grow twice.
        map.put(1, (short) 10);
        map.put(2731, (short) 11);
        map.put(-1, (short) 12);
        // Seven puts under one key are kept as seven values in put order, not replaced.
        for (short i = 0; i < 7; i++) {
            map.put(5, i);
        }
        for (int key = 3000; key < 8000; key++) {
            map.put(key, (short) key);
        }
        assertEquals(10, map.find(1).values[0]);
        assertEquals(11, map.find(2731).values[0]);
        assertEquals(12, map.find(-1).values[0]);
        assertEquals(7, map.find(5).valueCount);
        for (short i = 0; i < 7; i++) {
            assertEquals(i, map.find(5).values[i]);
        }
        for (int key = 3000; key < 8000; key++) {
            assertEquals(1, map.find(key).valueCount);
            assertEquals((short) key, map.find(key).values[0]);
        }
        // A key that was never put gives null.
        assertNull(map.find(2));
        map.clear();
        assertNull(map.find(1));
        // After clear, a key starts again with a single value.
        map.put(1, (short) 3);
        assertEquals(1, map.find(1).valueCount);
    }

    @Test
    public void fileEntryUsesForwardSlashes() {
        FileEntry file = new FileEntry("a\\b\\");
        assertEquals("a/b/", file.path);
        assertTrue(file.isDirectory());
        // Offset 2 and length 9 take a\c.class after the two x bytes; the entry then reports that
        // name, slash turned, as its text and data, and is no longer a directory.
        file.setContent("xxa\\c.class".getBytes(), 2, 9);
        assertEquals("a/c.class", file.toString());
        assertArrayEquals("a/c.class".getBytes(), file.getData());
        assertFalse(file.isDirectory());
    }
}
