/*
 * Plain holder of two long ids, with no behavior.
 */
package com.garsadex.pocket.IM.activity.refact;

public class IdPair {

    public long firstId;
    public long secondId;
}
