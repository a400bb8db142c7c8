/*
 * Phone-number step of setup. The field is prefilled from SettingsManager and reformatted through
 * PhoneUtil on each edit. afterTextChanged and the button both lead to validateNumber. For a valid
 * number with no registration pending, that method shows the spinner and registers the unformatted
 * number through ServicesManager. Success opens ValidateFragment and failure shows an alert. The
 * text watcher is attached in onResume, removed in onPause, and detached briefly inside
 * afterTextChanged so its own setText does not call it again.
 */
package com.daltavio.callbot.views.setup;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.daltavio.callbot.MainActivity;
import com.daltavio.callbot.R;
import com.daltavio.callbot.data.ServicesManager;
import com.daltavio.callbot.data.SettingsManager;
import com.daltavio.callbot.util.PhoneUtil;

public class NumberFragment extends Fragment implements TextWatcher,
        View.OnClickListener {

    /**
     * Set in onCreateView; onResume, onPause and the watcher methods all rely on it.
     */
    private EditText phoneInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view;
        container.removeAllViews();

        view = inflater.inflate(R.layout.setup_number, container, false);

        ProgressBar spinner = (ProgressBar) view.findViewById(R.id.spinner);
        // Starts hidden. validateNumber treats anything but VISIBLE as "no registration pending",
        // and the callbacks later set it to GONE.
        spinner.setVisibility(View.INVISIBLE);

        Button button = (Button) view.findViewById(R.id.button);
        button.setOnClickListener(this);

        phoneInput = (EditText) view.findViewById(R.id.phone_number);

        SettingsManager manager = SettingsManager.getInstance();
        // The button is enabled only if a stored number exists and PhoneUtil accepts it.
        if (manager.phone != null) {
            phoneInput.setText(PhoneUtil.formatNumber(manager.phone));

            if (PhoneUtil.isValidNumber(manager.phone)) {
                button.setEnabled(true);
            } else {
                button.setEnabled(false);
            }
        } else {
            button.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The phone input type is set on each resume, before the keyboard is shown.
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        MainActivity.getInstance().showSoftKeyboard(phoneInput);
        // Removing before adding keeps repeated resumes from attaching the watcher twice.
        phoneInput.removeTextChangedListener(this);
        phoneInput.addTextChangedListener(this);
    }

    /**
     * Invalid input does nothing. afterTextChanged calls this on every edit, as does the button,
     * so each edit that leaves a valid number starts a registration, unless one is still under way
     * (its spinner shows).
     */
    public void validateNumber() {
        String number = phoneInput.getText().toString();
        if (PhoneUtil.isValidNumber(number) && getView().findViewById(R.id.spinner).getVisibility() != View.VISIBLE) {
            // The service receives the number without the display formatting that afterTextChanged
            // adds.
            number = PhoneUtil.unformatNumber(number);

            getView().findViewById(R.id.button).setEnabled(true);

            final ProgressBar spinner = (ProgressBar) getView().findViewById(
                    R.id.spinner);

            // A visible spinner marks the registration as pending, which blocks the guard above
            // until a callback hides it.
            spinner.setVisibility(View.VISIBLE);

            ServicesManager manager = ServicesManager.getInstance();
            manager.register(number, new ServicesManager.ServiceHandler<Boolean>() {

                @Override
                public void onSuccess() {
                    // GONE clears the pending state, so a later edit or click may register again.
                    spinner.setVisibility(View.GONE);
                    nextActivity();
                }

                @Override
                public void onFailure(Throwable t) {
                    spinner.setVisibility(View.GONE);
                    showAlert();
                }

            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity host = MainActivity.getInstance();
        host.hideSoftKeyboard();
        phoneInput.removeTextChangedListener(this);
    }

    public void nextActivity() {
        ValidateFragment fragment = new ValidateFragment();
        MainActivity.getInstance().showFragment(fragment);
    }

    public void showAlert() {
        // The OK listener is empty, so the button only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.number_alert_title)
                .setMessage(R.string.number_alert_body)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    @Override
    public void afterTextChanged(Editable s) {

        // The whole text is reformatted each time, not just the changed part.
        String number = PhoneUtil.formatNumber(s.toString());
        // The watcher is detached so that the setText below does not re-enter this method.
        phoneInput.removeTextChangedListener(this);

        phoneInput.setText(number);

        Log.i("poop", number);
        // setText replaces the content, so the cursor is moved to the end, where typing continues.
        phoneInput.setSelection(number.length());

        // Validation runs before the watcher is reattached, while text changes cannot trigger it.
        this.validateNumber();
        phoneInput.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onClick(View view) {
        // The button repeats the same check that edits run, so it registers only if the number is
        // valid and nothing is pending.
        if (view.getId() == R.id.button) {
            validateNumber();
        }
    }
}
