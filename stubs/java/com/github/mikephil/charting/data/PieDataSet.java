// Stand-in for the MPAndroidChart chart library, written from the app's calls.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet {

	private final List<Entry> yVals;
	private final String label;
	private List<Integer> colors;

	public PieDataSet(List<Entry> yVals, String label) {
		this.yVals = yVals;
		this.label = label;
	}

	public List<Entry> getYVals() {
		return yVals;
	}

	public String getLabel() {
		return label;
	}

	public void setColors(List<Integer> colors) {
		this.colors = colors;
	}

	public List<Integer> getColors() {
		return colors;
	}

	/**
	 * Ignored here, unlike the library's slice spacing and selection.
	 */
	public void setSliceSpace(float f) {}

	public void setSelectionShift(float f) {}
}
