// Stand-in for the MPAndroidChart chart library, written from the app's calls.
package com.github.mikephil.charting.formatter;

public class PercentFormatter {
}
