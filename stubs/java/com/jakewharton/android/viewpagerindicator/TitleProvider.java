/*
 * Stand-in for the ViewPagerIndicator library's TitleProvider (com.jakewharton.android.viewpagerindicator),
 * written from its callers: a ViewPager adapter that names its pages for TitlePageIndicator.
 */
package com.jakewharton.android.viewpagerindicator;

public interface TitleProvider {
	/**
	 * The title shown for the page at this position.
	 */
	String getTitle(int position);
}
