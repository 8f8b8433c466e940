package com.garsadex.pocket.salesopp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DistanceFormatterTest {

    /** Distances and coupons round half up to fixed digits; prices drop trailing zeros. */
    @Test
    public void roundsToDigitsAndTrimsPrices() {
        assertEquals("1.3", DistanceFormatter.formatDecimal(1.25, 1));
        assertEquals("1535", DistanceFormatter.formatDecimal(1534.5, 0));
        assertEquals("3.00", DistanceFormatter.formatDecimal(3, 2));
        assertEquals("12.5", DistanceFormatter.format(12.50));
        assertEquals("100", DistanceFormatter.format(100.0));
    }
}
