// Stand-in for com.jacp.image.view.menu.OnMenuClickListener (com.jacp.image library), written from the app's calls.
package com.jacp.image.view.menu;

import android.view.View;
import android.widget.AdapterView;

public interface OnMenuClickListener {

	void onMenuItemClick(AdapterView<?> parent, View view, int position);

	void hideMenu();
}
