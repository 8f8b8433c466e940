/*
 * Splits a list into chunks of batchSize, 40 by default, and hands each chunk in order to the
 * subclass's processBatch. Processing stops at the first chunk for which processBatch returns
 * false.
 */
package com.garsadex.pocket.common.service;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量优化处理类
 */
public abstract class BatchTaskOptimizer<T> {
    /**
     * 名字
     */
    private final String name;
    /**
     * 一次处理的数量
     */
    protected int batchSize = 40;

    /**
     * 提交失败的回调
     */
    public void onBatchFailed(List<T> objList){}

    public BatchTaskOptimizer() {
        name = "BatchTaskOptimize";
    }

    /**
     * 批量处理
     *
     * @see  #processBatch(List)
     */
    public boolean processAll(List<T> objList) {
        // A null list returns false without calling processBatch. A list no longer than batchSize,
        // including an empty one, is passed whole.
        boolean result = false;
        if (objList == null) {
            return result;
        }

        int size = objList.size();
        // The size is read once into a local, so a setBatchSize call made during the loop cannot
        // shift the chunk bounds.
        int batchSize = this.batchSize;
        // Splits when size > batchSize. With 40, 79 items go as 40 and 39, and 100 items go as
        // 40, 40 and 20.
        if (size > batchSize) {
            final int maxIndex = size / batchSize + 1;
            for (int i = 1; i <= maxIndex; i++) {
                List<T> objs = new ArrayList<T>();
                // Chunk i covers indexes from (i-1)*batchSize up to, but not including,
                // i*batchSize, cut off at size.
                int start = (i - 1) * batchSize;

                for (int j = start; j < (i * batchSize) && j < size; j++) {
                    objs.add(objList.get(j));
                }

                result = processBatch(objs);
                // On the first failure the whole input list goes to onBatchFailed. Earlier chunks
                // are not undone, and later chunks are never sent.
                if (result == false) {
                    onBatchFailed(objList);
                    break;
                }
            }
        } else {
            result = processBatch(objList);
        }
        return result;
    }

    /**
     * 自定义批量处理
     */
    public abstract boolean processBatch(List<T> subList);

    public void setBatchSize(int size){
        batchSize = size;
    }
}
