// Stand-in for the MPAndroidChart chart library, written from the app's calls.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.List;

public class PieData {

	private final List<String> xVals;
	private final PieDataSet dataSet;

	public PieData(List<String> xVals, PieDataSet dataSet) {
		this.xVals = xVals;
		this.dataSet = dataSet;
	}

	public List<String> getXVals() {
		return xVals;
	}

	public PieDataSet getDataSet() {
		return dataSet;
	}

	/**
	 * Ignored here; the library applies these to the value labels.
	 */
	public void setValueFormatter(PercentFormatter f) {}

	public void setValueTextSize(float f) {}

	public void setValueTextColor(int c) {}

	public void setValueTypeface(Typeface tf) {}
}
