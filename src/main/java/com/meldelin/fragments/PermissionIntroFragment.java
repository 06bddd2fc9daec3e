/*
 * Shows the opening screen of the permission flow by inflating its layout, with no listeners or
 * state.
 */
package com.meldelin.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelin.R;
import com.crashlytics.android.Crashlytics;

public class PermissionIntroFragment extends Fragment {
	private static final String TAG = "PermissionIntroFragment";

	/**
	 * Static, so the tag can be read without creating the fragment.
	 */
	public static String getTAG() {
		return TAG;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Crashlytics.log(Log.DEBUG, TAG, "onCreateView: Inflating layout");

		return inflater.inflate(R.layout.fragment_permissions_intro, container, false);
	}
}
