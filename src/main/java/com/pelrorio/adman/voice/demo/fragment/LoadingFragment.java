/*
 * Supplies the loading overlay's view from one layout and keeps no state.
 */
package com.pelrorio.adman.voice.demo.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrorio.adman.voice.demo.R;

/**
 * Overlay shown while an ad loads.
 */
public class LoadingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view itself.
		return inflater.inflate(R.layout.fragment_loading, container, false);
	}
}
