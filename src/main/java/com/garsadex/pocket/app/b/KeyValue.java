/*
 * Pair of two public strings, key and value, with no behaviour.
 */
package com.garsadex.pocket.app.b;

public class KeyValue {

    /**
     * 键
     */
    public String key;
    /**
     * 值
     */
    public String value;

}
