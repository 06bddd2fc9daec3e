/*
 * Shows the last screen of the permission flow, whose tutorial button starts the app's start
 * intent with the system tutorial action. The tag is static, so callers can get it without an
 * instance.
 */
package com.meldelin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelin.R;
import com.meldelin.application.ApplicationManager;
import com.crashlytics.android.Crashlytics;

public class PermissionCompleteFragment extends Fragment {
	private static final String TAG = "PermissionCompleteFragment";


	public static String getTAG() {
		return TAG;
	}


	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Crashlytics.log(Log.DEBUG, TAG, "onCreateView: Inflating layout");
		View view = inflater.inflate(R.layout.fragment_permission_end, container, false);

		View tutorial = view.findViewById(R.id.btnTakeTutorial);

		tutorial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Crashlytics.log(Log.DEBUG, TAG, "onClick: Taking Tutorial Button clicked");
				// The action is set on the intent returned by ApplicationManager's getStartIntent,
				// which is built for the current activity.
				startActivity(ApplicationManager.getInstance().getStartIntent(getActivity()).setAction(Intent.ACTION_SYSTEM_TUTORIAL));
			}
		});

		return view;
	}
}
