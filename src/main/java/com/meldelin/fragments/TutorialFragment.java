package com.meldelin.fragments;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.meldelin.R;
import com.meldelin.application.ApplicationManager;
import com.crashlytics.android.Crashlytics;

/**
 * Tutorial fragment inflating a given layout as one tutorial page
 */

public class TutorialFragment extends Fragment {
    private static final String TAG = "TutorialFragment";
    private AppCompatActivity parentActivity;
    //layout resource table
    private int layout_resource_id;
    //id of root view in which fragment will be replaced
    private int root_id;
    private String id;
    //set false by default because we want to add fragment by default
    private boolean replace = false;
    private View.OnClickListener onNextClickListener;
    /**
     * The default skip action stores the tutorial-complete preference before starting the intent
     * from getStartIntent. It needs a parent activity set through setParentActivity.
     */
    private View.OnClickListener onSkipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ApplicationManager manager = ApplicationManager.getInstance();
            manager.getDefaultSettings().getPrefTutorialComplete().set(true);
            Crashlytics.log(Log.DEBUG, TAG, "onClick: Skipping tutorial");
            startActivity(manager.getStartIntent(getParentActivity()));
        }
    };

    /**
     * Set parent that will launch this fragment for callbacks
     *
     * @param activity activity
     * @return this for chaining
     */
    public TutorialFragment setParentActivity(AppCompatActivity activity) {
        Crashlytics.log(Log.DEBUG, TAG, "setParentActivity: Saved Parent Activity");
        parentActivity = activity;
        return this;
    }

    /**
     * Set on next click listener in order to perform on next click action
     *
     * @param onNextClickListener listener
     * @return instance of this
     */
    public TutorialFragment setOnNextClickListener(View.OnClickListener onNextClickListener) {
        Crashlytics.log(Log.DEBUG, TAG, "setOnNextClickListener: Saved Onclick Listener");
        this.onNextClickListener = onNextClickListener;
        return this;
    }

    /**
     * Set the on skip click listener in order to skip this tutorial
     *
     * @param onSkipClickListener listener
     * @return this
     */
    public TutorialFragment setOnSkipClickListener(View.OnClickListener onSkipClickListener) {
        Crashlytics.log(Log.DEBUG, TAG, "setOnSkipClickListener: Saved Onclick Listener");
        this.onSkipClickListener = onSkipClickListener;
        return this;
    }

    /**
     * For tutorial fragments, tell which root view to replace
     *
     * @param id root view id
     * @return instance of this
     */
    public TutorialFragment setRootToReplacement(int id) {
        root_id = id;
        return this;
    }

    /**
     * For tutorial fragments, tell which layout to inflate
     *
     * @param id layout id
     * @return instance of this
     */
    public TutorialFragment setLayout(int id) {
        layout_resource_id = id;
        return this;
    }

    /**
     * Set an identifier for this tutorial fragment, used in logging
     *
     * @param id fragment identifier
     * @return this
     */
    public TutorialFragment setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * Retrieve or create a view as current fragment. Inflate appropriately and register any listeners
     *
     * @param inflater           layout inflater
     * @param container          parent container
     * @param savedInstanceState saving instance state
     * @return view inflater per fragment tutorial
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Crashlytics.log(Log.DEBUG, TAG, "onCreateView: Inflating layout");
        // A value of 0 means setLayout was never called, as in a page that Android recreated
        // after a turn or restore; it shows nothing. The id from setId is logged so the page can
        // be identified.
        if (layout_resource_id == 0) {
            Crashlytics.log(Log.ERROR, TAG, "Resource layout is 0 - ID " + id);
            return null;
        }
        View view = inflater.inflate(layout_resource_id, container, false);

        //not every tutorial layout contains these buttons
        Button button = (Button) view.findViewById(R.id.button);
        // A null listener leaves the button with no click action.
        if (button != null)
            button.setOnClickListener(onNextClickListener);

        Button skipButton = (Button) view.findViewById(R.id.skipButton);
        if (skipButton != null)
            skipButton.setOnClickListener(onSkipClickListener);

        return view;
    }

    @Override
    public void onDestroy() {
        Crashlytics.log(Log.DEBUG, TAG, "onDestroy: Clearing stored callbacks and references");
        // Clears the references so a destroyed fragment holds neither the activity nor the
        // listeners. After this, getParentActivity returns null and the default skip action is
        // gone.
        parentActivity = null;
        onNextClickListener = null;
        onSkipClickListener = null;

        Crashlytics.log(Log.DEBUG, TAG, "onDestroy: Destroying Activity");
        super.onDestroy();
    }

    /**
     * Get parent activity reference
     *
     * @return parent activity
     */
    @MainThread
    @Nullable
    public AppCompatActivity getParentActivity() {
        return parentActivity;
    }

    /**
     * Replace or add a new fragment to root view
     *
     * @param replace what to do with current view
     */
    public TutorialFragment replaceFragment(boolean replace) {
        this.replace = replace;
        return this;
    }

    /**
     * Go to next fragment in tutorial:
     * Replace or add another fragment view to the root id view
     */
    @MainThread
    public void nextFragment() {
        Crashlytics.log(Log.DEBUG, TAG, "replaceFragment: Going to next fragment");

        // Shows this fragment itself in root_id, so it is called on the instance that should
        // appear next. Precondition: setParentActivity and setRootToReplacement must have been
        // called first.
        FragmentTransaction transaction = parentActivity.getSupportFragmentManager().beginTransaction();

        if (replace) {
            Crashlytics.log(Log.DEBUG, TAG, "nextFragment: Replacing current fragment");
            // Replace removes every fragment currently in root_id. Add places this one on top of
            // them.
            transaction.replace(root_id, this);
        } else {
            Crashlytics.log(Log.DEBUG, TAG, "nextFragment: Adding new fragment");
            transaction.add(root_id, this);
        }
        // commit only schedules the transaction. It throws IllegalStateException if called after
        // the activity has saved its state.
        transaction.commit();
    }
}
