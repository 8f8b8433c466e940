/*
 * Orders customer lines for sorting: lines with isLocated come before those without, located pairs
 * go by distance, and two unlocated lines compare equal.
 */
package com.garsadex.pocket.customer;

import com.garsadex.pocket.customer.vo.CustomerLineVo;

import java.util.Comparator;

public class CustomerLineComparator implements Comparator {

	@Override
	public int compare(Object object1, Object object2) {
		CustomerLineVo line1 = (CustomerLineVo) object1;
		CustomerLineVo line2 = (CustomerLineVo) object2;
		return compareLines(line1, line2);
	}

	// located lines first, then by ascending distance
	public int compareLines(CustomerLineVo line1, CustomerLineVo line2) {
		if (line1.isLocated || line2.isLocated) {
			if (line1.isLocated && !line2.isLocated)
				return -1;
			else if (!line1.isLocated && line2.isLocated)
				return 1;
			else {
				// The sign of the difference decides the result, so 1.2 against 1.25 gives -1
				// instead of truncating to 0.
				double ret = line1.distance - line2.distance;
				if (ret > 0)
					return 1;
				else if (ret == 0)
					return 0;
				return -1;
			}
		}
		return 0;
	}
}
