/*
 * Fragment that only inflates its layout, with no listeners or state.
 */
package org.talrorio.ruanzhuang.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.talrorio.ruanzhuang.R;

public class Fragment3 extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null root ignores the layout root's own layout parameters.
		return inflater.inflate(R.layout.fragment3, null);
	}

}
