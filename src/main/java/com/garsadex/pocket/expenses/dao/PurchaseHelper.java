/*
 * Converts a purchase's image list to and from its single json_images text column. beforeSave must
 * run before a write and afterLoad after a read.
 */
package com.garsadex.pocket.expenses.dao;

import com.garsadex.pocket.expenses.pojo.Purchase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchase 存取前后的字段转换：图片列表与 json_images 列
 */
public class PurchaseHelper {
    private static final Gson GSON = new Gson();

    public static void beforeSave(Purchase t) {
        // Both a null list and an empty list store null, so empty lists are never written as "[]".
        // For example, ["a.jpg"] is stored as its JSON array text.
        t.jsonImages = (t.images == null || t.images.isEmpty()) ? null : GSON.toJson(t.images);
    }

    public static void afterLoad(Purchase t) {
        List<String> images = null;
        if (t.jsonImages != null && !t.jsonImages.isEmpty()) {
            images = GSON.fromJson(t.jsonImages, new TypeToken<List<String>>() {
            }.getType());
        }
        // After loading, images is never null: a null or empty column, or JSON that parses to
        // null, becomes an empty list.
        t.images = images == null ? new ArrayList<String>() : images;
    }
}
