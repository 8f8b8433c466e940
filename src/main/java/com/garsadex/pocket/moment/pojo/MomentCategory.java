/*
 * A category label for a moment, compared and hashed by its category text alone; the hashcode
 * field plays no part in either.
 */
package com.garsadex.pocket.moment.pojo;

import com.garsadex.pocket.common.Labeled;

import java.io.Serializable;

public class MomentCategory implements Labeled, Serializable {
	public String category;
	public String hashcode;
	
	
	@Override
	public String string() {
		return category;
	}
	
	public String toString() {
		return category;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof MomentCategory) {
			if (o == this) {
				return true;
			}
			MomentCategory oCategory = (MomentCategory)o;
			// Two categories whose text is null count as equal; null against non-null is unequal.
			if (category == null && oCategory.category == null )
				return true;
			if (category != null && oCategory.category != null )
				return category.equals(oCategory.category);
		}
			
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return category == null ? 0 : category.hashCode();
	}
}
