/*
 * Orders objects by natural String order, casting each argument to String.
 */
package com.dorvino.neptu.util;

import java.util.Comparator;

public class StringComparator implements Comparator {
	
	public int compare(Object s, Object t) {
		return compareStrings((String) s, (String) t);
	}

	public int compareStrings( String s, String t ) {
		// Order is case-sensitive: "B" sorts before "a". A null s throws NullPointerException.
		return s.compareTo( t );
	}
}
