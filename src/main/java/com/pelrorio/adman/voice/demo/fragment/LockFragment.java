/*
 * Screen shown while the app lacks microphone access. Each time it starts it removes itself if
 * RECORD_AUDIO is already granted; otherwise its yes button swaps the activity content for
 * PermissionFragment, which handles the request.
 */
package com.pelrorio.adman.voice.demo.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrorio.adman.voice.demo.R;

/**
 * Context.checkSelfPermission and Fragment.getContext both need API 23, hence the target
 * annotation.
 */
@TargetApi(Build.VERSION_CODES.M)
public class LockFragment extends Fragment implements View.OnClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_lock, container, false);
		v.findViewById(R.id.yes).setOnClickListener(this);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
			== PackageManager.PERMISSION_GRANTED) {
			close();
		}
	}

	public void close() {
		// Uses the activity's fragment manager to remove this fragment directly, leaving other
		// content in place.
		getActivity().getFragmentManager().beginTransaction().remove(this).commit();
	}

	public void unlock() {
		PermissionFragment fragment = new PermissionFragment();
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// Replaces whatever fragment occupies the activity's root content view with the permission
		// screen.
		transaction.replace(android.R.id.content, fragment).commit();
	}

	public void yes() {
		unlock();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.yes:
				yes();
				break;
		}
	}
}
