/*
 * Converts a subscription's logo and picture list to and from JSON text with one shared Gson:
 * beforeSave fills the JSON fields before storing, and afterLoad rebuilds the objects after
 * reading.
 */
package com.garsadex.pocket.subscribe.model;

import com.garsadex.pocket.common.pojo.Attachment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 订阅号入库前把 logo 与图片写成 JSON 列, 出库后再还原
 */
public class SubscribeFiller {

    private static final Gson GSON = new Gson();

    public static void beforeSave(Subscribe subscribe) {
        // A null logo or picture list leaves its JSON field as it was instead of clearing it.
        if (subscribe.logo != null) {
            subscribe.jsonLogo = GSON.toJson(subscribe.logo);
        }
        if (subscribe.pictures != null) {
            subscribe.jsonPictures = GSON.toJson(subscribe.pictures);
        }
    }

    public static void afterLoad(Subscribe subscribe) {
        // Unlike beforeSave, a null subscription is accepted here and ignored.
        if (subscribe == null) {
            return;
        }
        if (subscribe.jsonLogo != null) {
            subscribe.logo = GSON.fromJson(subscribe.jsonLogo, Attachment.class);
        }
        if (subscribe.jsonPictures != null) {
            subscribe.pictures = GSON.fromJson(subscribe.jsonPictures, new TypeToken<List<Attachment>>() {}.getType());
        }
    }
}
