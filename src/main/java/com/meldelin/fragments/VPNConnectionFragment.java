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

/**
 * Onboarding step between intro and complete: inflates fragment_vpn_connection only, explaining
 * the VPN consent that Android asks for on the first connect.
 */
public class VPNConnectionFragment extends Fragment {
	private static final String TAG = "VPNConnectionFragment";

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Crashlytics.log(Log.DEBUG, TAG, "onCreateView: Inflating layout");

		return inflater.inflate(R.layout.fragment_vpn_connection, container, false);
	}
}
