/*
 * Walks the user through a three-step introduction in one container: PermissionIntroFragment, then
 * VPNConnectionFragment, then PermissionCompleteFragment. A single Next button picks its action by
 * the type of activeFragment. Each forward step replaces the container inside a back-stack
 * transaction and must update activeFragment and the button text along with it; onBackPressed does
 * the same when it pops a step. Leaving the VPN step clears the first-launch preference, and
 * pressing the button on the last step marks the tutorial complete and starts the start intent in
 * a new task.
 */
package com.meldelin.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.meldelin.R;
import com.meldelin.application.ApplicationManager;
import com.meldelin.fragments.PermissionCompleteFragment;
import com.meldelin.fragments.PermissionIntroFragment;
import com.meldelin.fragments.VPNConnectionFragment;
import com.crashlytics.android.Crashlytics;

public class PermissionRequestActivity extends AppCompatActivity
{
    private static final String TAG = "PermissionRequestActivity";

    private FragmentManager supportFragmentManager;

    private PermissionIntroFragment permissionIntroFragment;
    private VPNConnectionFragment vpnConnectionFragment;
    private PermissionCompleteFragment permissionCompleteFragment;

    /**
     * Decides what Next does. It is only compared with instanceof, so a fragment restored by
     * Android selects the same branch as the new instances built in onCreate.
     */
    private Fragment activeFragment;

    @Override
    public boolean releaseInstance()
    {
        return super.releaseInstance();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate: Creating PermissionRequestActivity activity");

        supportFragmentManager = getSupportFragmentManager();
        permissionIntroFragment = new PermissionIntroFragment();
        vpnConnectionFragment = new VPNConnectionFragment();
        permissionCompleteFragment = new PermissionCompleteFragment();

        //Start with greeting, unless Android restored the steps after a turn
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(R.id.frameLayoutPermissionsContainer, permissionIntroFragment, permissionIntroFragment.getTag())
                    .addToBackStack(permissionIntroFragment.getTag())
                    .commit();

        // The intro is added with addToBackStack, so the back stack count is 1 on the first step;
        // onBackPressed relies on that. A restored flow goes on from the step it shows.
        activeFragment = savedInstanceState == null ? permissionIntroFragment
                : supportFragmentManager.findFragmentById(R.id.frameLayoutPermissionsContainer);

        // final because both the button handler and the dialog handler change its text.
        final Button btnNext = (Button) findViewById(R.id.btnPermissionNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Crashlytics.log(Log.DEBUG, TAG, "onClick: Button Next Permission clicked");

                // From the intro step, the move happens only in the dialog's OK handler; closing
                // the dialog any other way leaves the intro active.
                if(activeFragment instanceof PermissionIntroFragment)
                {
                    Crashlytics.log(Log.DEBUG, TAG, "onClick: Showing permission not required now message");
                    AlertDialog.Builder builder = new AlertDialog.Builder(PermissionRequestActivity.this);

                    builder.setTitle(getString(R.string.please_note))
                            .setMessage(getString(R.string.dialog_permissions_please_note))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Crashlytics.log(Log.DEBUG, TAG, "onClick: Dialog Permissions not required now " +
                                            "shown and clicked");
                                    Crashlytics.log(Log.DEBUG, TAG, "onClick: current active permission is " +
                                            "PermissionIntroFragment, going to VPNConnectionFragment");
                                    // This replace adds the second back-stack entry (count 2), so
                                    // back from the VPN step returns to the intro.
                                    supportFragmentManager.beginTransaction()
                                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                            .replace(R.id.frameLayoutPermissionsContainer, vpnConnectionFragment,
                                                    vpnConnectionFragment.getTag())
                                            .addToBackStack(permissionIntroFragment.getTag())
                                            .commit();

                                    activeFragment = vpnConnectionFragment;

                                    btnNext.setText(getString(R.string._continue));
                                }
                            });

                    builder.create().show();

                }
                else if(activeFragment instanceof VPNConnectionFragment)
                {
                    Crashlytics.log(Log.DEBUG, TAG, "onClick: Current active permission is GeneralPermissionsFragment,"
                            + " going to PermissionCompleteFragment");
                    // Third back-stack entry (count 3); back from the complete step pops to the
                    // VPN step.
                    supportFragmentManager.beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(R.id.frameLayoutPermissionsContainer, permissionCompleteFragment, permissionCompleteFragment
                                    .getTag())
                            .addToBackStack(permissionCompleteFragment.getTag())
                            .commit();

                    activeFragment = permissionCompleteFragment;

                    // On the last step the button offers to skip; its next click goes to the final
                    // branch.
                    btnNext.setText(getString(R.string.skip_tutorial));

                    //have seen tutorial now, no longer first time launching the application
                    ApplicationManager.getInstance().getDefaultSettings().getPrefFirstTimeLaunch().set(false);
                }
                else {
                    //end of workflow, set tutorial complete and go to home
                    ApplicationManager manager = ApplicationManager.getInstance();

                    // All intro slides seen now
                    manager.getDefaultSettings().getPrefTutorialComplete().set(true);

                    // Built after the tutorial flag is set, so any check getStartIntent makes on
                    // that preference already sees the tutorial as done.
                    Intent startIntent = manager.getStartIntent(PermissionRequestActivity.this);

                    // Any other value also ends the flow, including null from an empty restored
                    // container; only the log level differs.
                    if(activeFragment instanceof PermissionCompleteFragment)
                        Crashlytics.log(Log.DEBUG, TAG, "onClick: Current active permission is " +
                                "PermissionCompleteFragment. ");
                    else
                        Crashlytics.log(Log.ERROR, TAG, "onClick: Unable to determine fragment type, going to home screen");

                    // The start activity opens in a new task, and this activity is not finished
                    // here.
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Crashlytics.log(Log.DEBUG, TAG, "onClick: Finishing current activity and starting home activity");
                    startActivity(startIntent);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {

        // Worked counts: the intro alone gives 1, the VPN step 2 and the complete step 3. At 1 or
        // less back is ignored, so the intro cannot be popped out to leave an empty container and
        // back cannot close the flow.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            Crashlytics.log(Log.DEBUG, TAG, "onBackPressed: Overriding back button to prevent permissions workflow " +
                    "form closing");
            return;
        }

        // FragmentActivity's back handling pops the top back-stack transaction right away, so the
        // lookup below finds the step that is shown again.
        super.onBackPressed();
        // The step shown again becomes the active one, with its button text.
        activeFragment = supportFragmentManager.findFragmentById(R.id.frameLayoutPermissionsContainer);
        ((Button) findViewById(R.id.btnPermissionNext)).setText(activeFragment instanceof VPNConnectionFragment ? R.string._continue : R.string.next);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
