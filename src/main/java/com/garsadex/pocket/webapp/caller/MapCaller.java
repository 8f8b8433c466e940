/*
 * Location-pick call; FetchBaseCaller serializes the MapResult fields, by name, into the JSON sent
 * to the page.
 */
package com.garsadex.pocket.webapp.caller;

/**
 * 在地图上选位置的调用
 */
public class MapCaller extends FetchBaseCaller {

    /**
     * 选中的位置
     */
    public static class MapResult {
        public double longitude;
        public double latitude;
        public String address;
        public String city;
        public String province;
    }
}
