/*
 * Holds one location tag found by RichTextParser.parseLocations: its range in the text, its
 * coordinates and its address.
 */
package com.garsadex.pocket.notify.richtext;

/**
 * 位置标签: &lt;location latitude=".." longitude=".." address=".."/&gt;
 */
public class LocationTag extends RichTextElement {
    private double latitude;
    private double longitude;
    private String address;

    public LocationTag(int start, int end, String text, double latitude, double longitude, String address) {
        super(start, end, text);
        this.latitude = latitude;
        this.longitude = longitude;
        // address is null when the tag has no address attribute.
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }
}
