// Stand-in for AMap search SDK's GeocodeResult (com.amap.api.services.geocoder); the app never
// geocodes forward, it only implements the listener method that receives it.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
