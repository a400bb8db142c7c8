/*
 * Settings screen that shows the installed app version and the stored phone number. Tapping the
 * number button opens NumberFragment, where the number can be changed.
 */
package com.daltavio.callbot.views.setup;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daltavio.callbot.MainActivity;
import com.daltavio.callbot.R;
import com.daltavio.callbot.data.SettingsManager;
import com.daltavio.callbot.util.DebugUtil;
import com.daltavio.callbot.util.PhoneUtil;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view;
        container.removeAllViews();
        
        view = inflater.inflate(R.layout.setup_settings, container, false);

        SettingsManager settings = SettingsManager.getInstance();

        // "0.0" is what is shown if the package lookup throws NameNotFoundException.
        String versionName = "0.0";
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugUtil.logError(e);
        }

        TextView version = (TextView) view.findViewById(R.id.version);
        version.setText("Callbot Version: "
                + versionName);
        
        Button button = (Button) view.findViewById(R.id.number);
        
        // With no stored number, the button keeps the text from the layout.
        if (settings.phone != null) {
            button.setText(PhoneUtil.formatNumber(settings.phone));
        }
        button.setOnClickListener(this);
        
        return view;
    }

    @Override
    public void onClick(View clicked) {
        // Each tap pushes a new NumberFragment rather than reusing one.
        if (clicked.getId() == R.id.number) {
            MainActivity.getInstance().showFragment(new NumberFragment());
        }
    }

}
