/*
 * Base class for payment-flow fragments that gives each a log tag and a step number, with -1 as
 * the default.
 */
package com.meldelin.fragments;

import android.support.v4.app.Fragment;

public abstract class PaymentFragment extends Fragment {
    private final static String TAG = "PaymentFragment";

    private static final int STEP = -1;

    public String getTAG() {
        return TAG;
    }

    public int getStep() {
        return STEP;
    }
}
