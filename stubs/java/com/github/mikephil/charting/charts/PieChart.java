// Stand-in for the MPAndroidChart chart library, written from the app's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;

import java.util.List;

public class PieChart extends View {

	private final Legend legend = new Legend();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PieData data;

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(PieData data) {
		this.data = data;
	}

	public PieData getData() {
		return data;
	}

	public Legend getLegend() {
		return legend;
	}

	/**
	 * Only invalidates here; MPAndroidChart animates the chart's values over the given
	 * milliseconds.
	 */
	public void animateY(int millis, Easing.EasingOption easing) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (data == null || data.getDataSet() == null)
			return;
		List<Entry> ys = data.getDataSet().getYVals();
		List<Integer> colors = data.getDataSet().getColors();
		float total = 0;
		for (Entry e : ys)
			total += e.getVal();
		if (total <= 0)
			return;
		float d = Math.min(getWidth(), getHeight());
		RectF r = new RectF(0, 0, d, d);
		float start = 0;
		for (int i = 0; i < ys.size(); i++) {
			float sweep = 360f * ys.get(i).getVal() / total;
			paint.setColor(colors == null || colors.isEmpty() ? 0xFF888888 : colors.get(i % colors.size()));
			canvas.drawArc(r, start, sweep, true, paint);
			start += sweep;
		}
	}

	/**
	 * These setters ignore their arguments here, unlike the library, which applies each to the
	 * chart.
	 */
	public void setUsePercentValues(boolean b) {}

	public void setDescription(String s) {}

	public void setExtraOffsets(float l, float t, float r, float b) {}

	public void setDragDecelerationFrictionCoef(float f) {}

	public void setCenterTextTypeface(Typeface tf) {}

	public void setCenterText(CharSequence s) {}

	public void setDrawHoleEnabled(boolean b) {}

	public void setHoleColor(int c) {}

	public void setTransparentCircleColor(int c) {}

	public void setTransparentCircleAlpha(int a) {}

	public void setHoleRadius(float f) {}

	public void setTransparentCircleRadius(float f) {}

	public void setDrawCenterText(boolean b) {}

	public void setRotationAngle(float f) {}

	public void setRotationEnabled(boolean b) {}

	public void setHighlightPerTapEnabled(boolean b) {}

	public void highlightValues(Object[] highlights) {}
}
