// Stand-in for the MPAndroidChart chart library, written from the app's calls.
package com.github.mikephil.charting.animation;

public class Easing {

	public enum EasingOption { EaseInOutQuad }
}
