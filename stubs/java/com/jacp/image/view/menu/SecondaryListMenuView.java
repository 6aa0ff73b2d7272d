// Stand-in for com.jacp.image.view.menu.SecondaryListMenuView (com.jacp.image library), written from the app's calls.
package com.jacp.image.view.menu;

import android.content.Context;
import android.view.Gravity;

// The second-level popup: bottom-left, above the main menu, hides itself after an item click.
public class SecondaryListMenuView extends MenuView {

	public SecondaryListMenuView(Context context) {
		super(context);
		mHideOnClick = true;
		mGravity = Gravity.BOTTOM | Gravity.LEFT;
		mY = (int) (90 * context.getResources().getDisplayMetrics().density);
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setMargin(int left) {
		mX = left;
	}

	public void setText(String[] texts) {
		mTexts = texts;
	}
}
