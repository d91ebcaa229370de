package oracle.rat.tfa.tnt;

import java.util.HashMap;

/**
 * Counts occurrences of strings.
 */
public class HashCounter extends HashMap {

    public void increment(String key) {
        put(key, new Integer(getCount(key) + 1));
    }

    /**
     * 0 for a key never incremented.
     */
    public int getCount(String key) {
        Integer count = (Integer) get(key);
        return count == null ? 0 : count.intValue();
    }
}
