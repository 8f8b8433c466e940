/*
 * Turns the latitude and longitude given at construction into address text with AMap reverse
 * geocoding. Each resolve method builds a fresh GeocodeSearch, starts the asynchronous query and
 * registers a listener whose onRegeocodeSearched reshapes the result through CustomerMapUtils and
 * reports it to the caller's callback. resolveAddress yields one string, while resolveDetail and
 * resolveParts yield the full address, the getProvinceAddress and getCityAddress forms, province,
 * city and status. Of those two, only resolveDetail substitutes a coordinate string when no
 * address came back. A null callback makes each method return without querying.
 */
package com.garsadex.pocket.location;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.garsadex.pocket.map.MapHelper;

/**
 * 地址反向解析帮助类
 * 
 */
public class AddressResolver {

    /**
     * A second resolveAddress call replaces this field; each pending result still goes to the
     * listener passed with its own call.
     */
    private AddressListener listener;
    /**
     * Fixed at construction; every query and every coordinate fallback uses these two values.
     */
    private double latitude;// 纬度数据
    private double longitude;// 经度数据

    public AddressResolver(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void resolveAddress(Context ctx, final AddressListener listener) {
        if (listener == null) {
            return;
        }
        this.listener = listener;

        LatLonPoint pt = new LatLonPoint(latitude, longitude);
        // The query gets a search radius of 200 and AMap coordinates; the same three lines are
        // repeated in each resolve method.
        RegeocodeQuery query = new RegeocodeQuery(pt, 200f, GeocodeSearch.AMAP);
        GeocodeSearch search = new GeocodeSearch(ctx);

        // The listener is attached after the query is started; each call creates its own
        // GeocodeSearch, so concurrent calls do not share a listener.
        search.getFromLocationAsyn(query);
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {

                String formatAddress = "";

                // A result counts only when MapHelper accepts rCode and the result, its address
                // and its formatted address are all non-null; anything else keeps formatAddress
                // empty.
                if (MapHelper.getInstance().isSuccess(rCode) && regeocodeResult != null
                        && regeocodeResult.getRegeocodeAddress() != null
                        && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                    String province = "";
                    if (!TextUtils.isEmpty(regeocodeResult.getRegeocodeAddress().getProvince())) {
                        province = regeocodeResult.getRegeocodeAddress().getProvince();
                    }
                    // The province is passed as an empty string when the result had none.
                    formatAddress = CustomerMapUtils.getProvinceAddress(regeocodeResult.getRegeocodeAddress()
                            .getFormatAddress(), province);

                }

                // Runs on failure and also when getProvinceAddress returns an empty string, so the
                // callback gets the coordinate form in place of an empty address.
                if (TextUtils.isEmpty(formatAddress)) {
                    formatAddress = CustomerMapUtils.getCoordinateAddress(formatAddress, latitude, longitude);
                }
                listener.onResolved(formatAddress);
            }

            // Forward geocoding is never requested here, so this callback is left empty.
            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {

            }
        });
    }

    /**
     * 根据经纬度解析详细地址
     * 
     * @param ctx
     * @param listener
     */
    public void resolveDetail(Context ctx, final AddressDetailListener listener) {
        if (listener == null) {
            return;
        }

        LatLonPoint pt = new LatLonPoint(latitude, longitude);
        RegeocodeQuery query = new RegeocodeQuery(pt, 200f, GeocodeSearch.AMAP);
        GeocodeSearch search = new GeocodeSearch(ctx);

        search.getFromLocationAsyn(query);
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                String formatAddress = "";
                String shortAddress = "";
                String cityAddress = "";
                String province = "";
                String city = "";
                String errorMsg = "";
                // success starts true and turns false only in the else branch, where errorMsg
                // comes from MapHelper for the rCode.
                boolean success = true;
                if (MapHelper.getInstance().isSuccess(rCode) && regeocodeResult != null
                        && regeocodeResult.getRegeocodeAddress() != null
                        && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {

                    if (!TextUtils.isEmpty(regeocodeResult.getRegeocodeAddress().getProvince())) {
                        province = regeocodeResult.getRegeocodeAddress().getProvince();
                    }
                    if (!TextUtils.isEmpty(regeocodeResult.getRegeocodeAddress().getCity())) {
                        city = regeocodeResult.getRegeocodeAddress().getCity();
                    }

                    formatAddress = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                    // Both shortened forms derive from the same full address; a missing province
                    // or city is passed as an empty string.
                    shortAddress = CustomerMapUtils.getProvinceAddress(formatAddress, province);
                    cityAddress = CustomerMapUtils.getCityAddress(formatAddress, city);

                } else {
                    success = false;
                    errorMsg = MapHelper.getInstance().getErrorMessage(rCode);
                }
                // Worked case: a failed rCode leaves every string empty, so the full, short and
                // city forms all become the coordinate string while province and city stay empty
                // and success is false.
                if (TextUtils.isEmpty(formatAddress)) {
                    formatAddress = CustomerMapUtils.getCoordinateAddress(formatAddress, latitude, longitude);
                    shortAddress = formatAddress;
                    cityAddress = formatAddress;
                }

                // Argument order follows the interface signature: addressStr, provinceAddress,
                // cityAddress, province, city; the short form fills the provinceAddress slot.
                listener.onDetailResolved(success, rCode, errorMsg, formatAddress, shortAddress, cityAddress,
                        province, city);
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {

            }
        });
    }

    /**
     * 根据经纬度解析详细地址
     * 
     * @param ctx
     * @param listener
     */
    public void resolveParts(Context ctx, final AddressDetailListener listener) {
        if (listener == null) {
            return;
        }

        LatLonPoint pt = new LatLonPoint(latitude, longitude);
        RegeocodeQuery query = new RegeocodeQuery(pt, 200f, GeocodeSearch.AMAP);
        GeocodeSearch search = new GeocodeSearch(ctx);

        search.getFromLocationAsyn(query);
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                String shortAddress = "";
                String cityAddress = "";
                String formatAddress = "";
                String province = "";
                String city = "";
                String errorMsg = "";
                boolean success = true;
                if (MapHelper.getInstance().isSuccess(rCode) && regeocodeResult != null
                        && regeocodeResult.getRegeocodeAddress() != null
                        && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {

                    if (!TextUtils.isEmpty(regeocodeResult.getRegeocodeAddress().getProvince())) {
                        province = regeocodeResult.getRegeocodeAddress().getProvince();
                    }
                    if (!TextUtils.isEmpty(regeocodeResult.getRegeocodeAddress().getCity())) {
                        city = regeocodeResult.getRegeocodeAddress().getCity();
                    }

                    formatAddress = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                    shortAddress = CustomerMapUtils.getProvinceAddress(formatAddress, province);
                    cityAddress = CustomerMapUtils.getCityAddress(formatAddress, city);
                } else {
                    success = false;
                    errorMsg = MapHelper.getInstance().getErrorMessage(rCode);
                }

                // No coordinate fallback here: on failure every address string reaches the
                // callback empty, with success false and errorMsg set.
                if (listener != null) {
                    listener.onDetailResolved(success, rCode, errorMsg, formatAddress, shortAddress, cityAddress,
                            province, city);
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {

            }
        });
    }

    /**
     * Called once per resolveAddress query from the geocoder's listener.
     */
    public interface AddressListener {
        /**
         * 反向解析结果回调
         * 
         * @param addressStr 解析之后的地址信息
         */
        void onResolved(String addressStr);
    }

    /**
     * Implemented by callers of resolveDetail and resolveParts; in resolveParts all address
     * strings may arrive empty.
     */
    public interface AddressDetailListener {
        /**
         * 反向解析结果回调
         * 
         * @param success 成功
         * @param rCode 状态码
         * @param errorMsg 错误码信息
         * @param addressStr 解析之后的地址信息
         * @param province 省
         * @param provinceAddress 省级地址
         * @param city 市
         * @param cityAddress 市级地址
         */
        void onDetailResolved(boolean success, int rCode, String errorMsg, String addressStr, String provinceAddress,
                              String cityAddress, String province, String city);
    }

}
