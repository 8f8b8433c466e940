/*
 * Pairs a moment id with a count; a null constructor argument leaves its field at 0.
 */
package com.garsadex.pocket.moment.vo;

public class MomentIdCount {
public long key;
public int count;
public MomentIdCount() {}
public MomentIdCount(final Long momentId , final Integer count) {
    if (momentId != null) this.key = momentId;
    if (count != null) this.count = count;
}
}
