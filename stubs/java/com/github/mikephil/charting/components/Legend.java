// Stand-in for the MPAndroidChart chart library, written from the app's calls.
package com.github.mikephil.charting.components;

public class Legend {

	public enum LegendPosition { RIGHT_OF_CHART }

	public void setPosition(LegendPosition p) {}

	public void setXEntrySpace(float f) {}

	public void setYEntrySpace(float f) {}

	public void setYOffset(float f) {}
}
