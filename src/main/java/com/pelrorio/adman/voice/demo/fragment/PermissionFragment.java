package com.pelrorio.adman.voice.demo.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrorio.adman.voice.RecordAudioPermission;
import com.pelrorio.adman.voice.demo.R;

/**
 * Shown while the microphone permission is missing. It asks on its first resume; the next resume
 * comes after the system's dialog, and then it goes when granted or gives way to the lock screen.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionFragment extends Fragment {
	private boolean asked;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_permission, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (RecordAudioPermission.isGranted(getActivity())) {
			getFragmentManager().beginTransaction().remove(this).commit();
		} else if (!asked) {
			asked = true;
			RecordAudioPermission.request(getActivity(), true);
		} else {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new LockFragment()).commit();
		}
	}
}
