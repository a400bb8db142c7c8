/*
 * Waits for a registered phone number to be confirmed. Creation records the start time, disables
 * back, and asks ServicesManager.startValidation for a code shown in a read-only field. While the
 * fragment is resumed, a Timer triggers checkStatus every 2 s on the UI thread. After 21 s back
 * and the change button are enabled. After 60 s polling stops and an alert is shown. The outcome
 * is read from SettingsManager.validated: "success" goes home and "failed" alerts. The loading
 * flag allows one check at a time, and failAlertShown limits the alert to once per fragment.
 */
package com.daltavio.callbot.views.setup;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.daltavio.callbot.MainActivity;
import com.daltavio.callbot.R;
import com.daltavio.callbot.data.ServicesManager;
import com.daltavio.callbot.data.SettingsManager;
import com.daltavio.callbot.util.DebugUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ValidateFragment extends Fragment implements View.OnClickListener {

    private Button changeButton;
    private EditText validationCode;

    /**
     * Null whenever no polling is scheduled; startTimer and stopTimer follow onResume and onPause.
     */
    private Timer timer;
    /**
     * Set in onCreateView; both thresholds are measured from it.
     */
    private long startTime = 0;
    /**
     * Delay before the first poll. It becomes 0 after the first schedule, so a later resume polls
     * at once: pausing at 10 s and resuming at 12 s gives checks at 12 s, 14 s and onward.
     */
    private long waitTime = 14000;

    private boolean inForeground;
    private boolean loading;

    /**
     * Milliseconds after which back and the change button are re-enabled.
     */
    private static long TIME_TO_ENABLE = 21000;
    /**
     * Milliseconds after which polling gives up and the failure alert is shown.
     */
    private static long TIME_TO_ALERT = 60000;

    private boolean failAlertShown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view;
        container.removeAllViews();
        
        startTime = System.currentTimeMillis();

        MainActivity.getInstance().setBackDisabled(true);

        view = inflater.inflate(R.layout.setup_validate, container, false);

        validationCode = (EditText) view.findViewById(R.id.input);
        // A placeholder in a disabled field, replaced by the code on success; on failure it is
        // only logged and the placeholder stays.
        validationCode.setText("Loading");
        validationCode.setEnabled(false);
        
        changeButton = (Button) view.findViewById(R.id.button);
        changeButton.setEnabled(false);
        changeButton.setOnClickListener(this);
        
        ServicesManager manager = ServicesManager.getInstance();
        manager.startValidation(new ServicesManager.ServiceHandler<String>() {

            @Override
            public void onSuccess(String result) {
                validationCode.setText(result);

            }

            @Override
            public void onFailure(Throwable t) {
                DebugUtil.logError(t);
            }
        });
        
        return view;
    }
    
    private void checkStatus() {

        // The timer fires every 2 s, but a check may take longer; ticks that arrive while one is
        // pending are skipped.
        if (!loading) {
            loading = true;
            
            DebugUtil.log("checking status");
            
            // For example, a tick at 25 s elapsed enables back and the button while polling goes
            // on.
            if (System.currentTimeMillis() - startTime > TIME_TO_ENABLE) {
                MainActivity.getInstance().setBackDisabled(false);
                changeButton.setEnabled(true);
            }
            
            // Past 60 s, loading is left true, so any later call does nothing.
            if (System.currentTimeMillis() - startTime > TIME_TO_ALERT) {
                showFailAlert();
                stopTimer();
            } else {
                
                ServicesManager manager = ServicesManager.getInstance();
                manager.checkValidation(new ServicesManager.ServiceHandler<Boolean>() {

                    @Override
                    public void onSuccess() {
                        MainActivity host = MainActivity.getInstance();

                        SettingsManager settings = SettingsManager
                                .getInstance();

                        DebugUtil.log("status check result: "  + settings.validated);
                        // The result is read from SettingsManager.validated, not passed to
                        // onSuccess. Any value other than "success" or "failed" leaves polling
                        // running.
                        if ("success".equals(settings.validated)) {
                            stopTimer();
                            
                            host.setBackDisabled(false);
                            // Logs the registration event through the activity's getFBLogger
                            // before going home.
                            host.getFBLogger().logEvent("fb_mobile_complete_registration");
                            host.showHome();

                        } else if ("failed".equals(settings.validated)) {

                            host.setBackDisabled(false);
                            changeButton.setEnabled(true);
                            
                            showFailAlert();
                            stopTimer();
                        }
                        
                        // Reset after every result, which lets the next tick check again.
                        loading = false;
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // A failed request also resets the flag, so polling continues on the next
                        // tick.
                        loading = false;
                        DebugUtil.logError(t);
                    }
                });
            }
            
        }
    }

    private void startTimer() {
        // A resume after 60 s shows the alert instead of polling, and lets the number be changed.
        if (System.currentTimeMillis() - startTime > TIME_TO_ALERT) {
            MainActivity.getInstance().setBackDisabled(false);
            changeButton.setEnabled(true);
            showFailAlert();

        } else {
            // The null check keeps a second call without stopTimer from scheduling a second timer.
            if (timer == null) {
                timer = new Timer();

                timer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        // The task runs on the timer's thread, so it skips ticks while paused and
                        // moves checkStatus onto the UI thread that owns the views.
                        if (inForeground) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    checkStatus();
                                }
                            });
                        }
                    }
                }, waitTime, 2000);
                waitTime = 0;
            }
        }
    }

    private void stopTimer() {
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and startTimer
            // builds a new one.
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.button) {
            // The change button asks MainActivity to go back.
            MainActivity.getInstance().goBack();
        }
    }

    @Override
    public void onPause() {
        DebugUtil.log("validate on pause");
        // Cleared before stopping, so ticks that fire from here on do not post checks.
        inForeground = false;
        stopTimer();
        
        super.onPause();
    }
    
    @Override
    public void onResume() {
        DebugUtil.log("validate on resume");
        inForeground = true;
        startTimer();
        
        super.onResume();
    }
    
    private void showFailAlert() {
        // Both the 60 s path and the "failed" result call this; the flag keeps it to one dialog
        // per fragment.
        if (!failAlertShown) {
            failAlertShown = true;
            // The dialog is built on MainActivity.getInstance() rather than getActivity().
            new AlertDialog.Builder(MainActivity.getInstance())
                    .setTitle(R.string.validation_failed_title)
                    .setMessage(R.string.validation_failed_body)
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

}
