/*
 * Checks the parsing of labelled value lines: counted braced values, the inputs that give null,
 * and how body lines are assigned to fields by label.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * 方案文本解析的边界情况。
 */
public class SchemeConfigTest {
    @Test
    public void parseValuesReadsCountedBracedValuesOrGivesNull() {
        // A count of 2 keeps only the first two groups, and empty braces give an empty string.
        assertArrayEquals(new String[] { "a", "" }, SchemeConfig.parseValues("搜取:2{a}{}{c}", "搜取:"));
        assertNull(SchemeConfig.parseValues("查找:1{a}", "搜取:"));
        assertNull(SchemeConfig.parseValues("搜取:0{a}", "搜取:"));
        assertNull(SchemeConfig.parseValues("搜取:x{a}", "搜取:"));
        assertNull(SchemeConfig.parseValues("搜取:{a}", "搜取:"));
        assertNull(SchemeConfig.parseValues("搜取:1{a", "搜取:"));
        assertNull(SchemeConfig.parseValues("搜取:2{a}{b", "搜取:"));
    }

    @Test
    public void parseFieldsKeepsEachLabelledLine() {
        // Lines may come in any order and a trailing space is dropped; each line lands in the
        // field of its label, and a field with no line stays null.
        SchemeConfig scheme = new SchemeConfig("s", "查找:1{a} \n搜取:1{b}\n替换:1{c}", true);
        assertEquals("搜取:1{b}", scheme.values[0]);
        assertEquals("查找:1{a}", scheme.values[1]);
        assertEquals("替换:1{c}", scheme.values[2]);
        assertNull(scheme.values[3]);
        assertArrayEquals(new String[] { "b" }, scheme.getValues()[0]);
        assertNull(scheme.getValues()[3]);
    }
}
