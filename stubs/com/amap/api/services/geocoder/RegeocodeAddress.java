// Stand-in for AMap search SDK's RegeocodeAddress (com.amap.api.services.geocoder): the named
// address of a point.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

	private final String formatAddress;
	private final String province;
	private final String city;
	private final String district;
	private final String street;
	private final String cityCode;
	private final String adCode;

	public RegeocodeAddress(String formatAddress, String province, String city, String district, String street,
			String cityCode, String adCode) {
		this.formatAddress = formatAddress;
		this.province = province;
		this.city = city;
		this.district = district;
		this.street = street;
		this.cityCode = cityCode;
		this.adCode = adCode;
	}

	public String getFormatAddress() {
		return formatAddress;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getCityCode() {
		return cityCode;
	}

	public String getAdCode() {
		return adCode;
	}
}
