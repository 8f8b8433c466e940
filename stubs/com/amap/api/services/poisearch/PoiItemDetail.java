// Stand-in for AMap search SDK's PoiItemDetail (com.amap.api.services.poisearch); the app only
// implements the listener method that would receive it.
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
