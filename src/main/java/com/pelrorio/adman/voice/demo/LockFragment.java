/*
 * Shows a lock screen until the app may record audio. On each start it removes itself if
 * RECORD_AUDIO is already granted. Otherwise it waits for the yes button, whose click passes
 * through yes() and unlock() to replace the activity's content area with a PermissionFragment.
 */
package com.pelrorio.adman.voice.demo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrorio.adman.voice.demo.fragment.PermissionFragment;

@TargetApi(Build.VERSION_CODES.M)
public class LockFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock, container, false);
        view.findViewById(R.id.yes).setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so coming back from the permission screen with the grant in place
        // dismisses the lock without another tap. checkSelfPermission on Context needs API 23,
        // hence the TargetApi annotation.
        if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            close();
        }
    }

    public void close() {
        getActivity().getFragmentManager()
                .beginTransaction()
                .remove(this)
                .commit();
    }

    public void unlock() {
        PermissionFragment requestPermission = new PermissionFragment();

        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, requestPermission)
                .commit();
    }

    public void yes() {
        unlock();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.yes: yes(); break;
        }
    }
}
