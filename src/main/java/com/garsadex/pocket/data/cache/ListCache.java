/*
 * Keeps the latest non-empty list of each element class in a process-wide memory cache.
 */
package com.garsadex.pocket.data.cache;

import com.garsadex.pocket.cache.MemoryCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 进程内保存最近一次加载的列表, 以元素的类名为键; 空列表或 null 不保存
 */
public class ListCache {

    private static final MemoryCache CACHE = new MemoryCache();

    public static <T> void save(List<T> list) {
        if (list == null || list.isEmpty() || list.get(0) == null) {
            return;
        }
        // Keyed by the first element's runtime class, and a new list is stored rather than the
        // caller's.
        CACHE.put(list.get(0).getClass().getName(), new ArrayList<T>(list));
    }
}
