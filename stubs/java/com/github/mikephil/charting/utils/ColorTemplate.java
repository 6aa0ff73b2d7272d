// Stand-in for the MPAndroidChart chart library, written from the app's calls.
package com.github.mikephil.charting.utils;

public class ColorTemplate {

	/**
	 * Each palette holds three colours, fewer than the library's.
	 */
	public static final int[] VORDIPLOM_COLORS = { 0xFFC0FF8C, 0xFFFFF78C, 0xFFFFD08C };
	public static final int[] JOYFUL_COLORS = { 0xFFD9508A, 0xFFFE9507, 0xFF6AA786 };
	public static final int[] COLORFUL_COLORS = { 0xFFC12E34, 0xFFE6B600, 0xFF0098D9 };
	public static final int[] LIBERTY_COLORS = { 0xFF2B821D, 0xFF005EAA, 0xFF339CA8 };
	public static final int[] PASTEL_COLORS = { 0xFFB4A7D6, 0xFFA2C4C9, 0xFFF9CB9C };

	public static int getHoloBlue() {
		return 0xFF33B5E5;
	}
}
