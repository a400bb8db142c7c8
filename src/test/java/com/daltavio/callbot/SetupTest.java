package com.daltavio.callbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import com.daltavio.callbot.views.groups.GroupListFragment;
import com.daltavio.callbot.views.setup.NumberFragment;
import com.daltavio.callbot.views.setup.SettingsFragment;
import com.daltavio.callbot.views.setup.ValidateFragment;
import com.facebook.appevents.AppEventsLogger;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class SetupTest extends AppHarness {

    /**
     * Types the number on the setup screen and waits for the validation code to show.
     */
    private String register() {
        start();
        TextView field = view(R.id.phone_number);
        type(field, "5552345678");
        assertEquals("(555) 234-5678", field.getText().toString());
        until(() -> screen() instanceof ValidateFragment && !text(R.id.input).equals("Loading"));
        return text(R.id.input);
    }

    @Test
    public void registeredNumberValidatesWithTheCodeShown() {
        String code = register();
        back();
        assertTrue(screen() instanceof ValidateFragment);

        server.keyIn(PHONE, code);
        until(() -> screen() instanceof GroupListFragment);
        assertEquals("fb_mobile_complete_registration", ShadowLog.getLogsForTag(AppEventsLogger.TAG).get(0).msg);
    }

    @Test
    public void numberTheServerRefusesShowsTheNumberAlert() {
        start();
        type(view(R.id.phone_number), "0551234567");
        until(() -> dialogTitle() != null);
        assertEquals(activity.getString(R.string.number_alert_title), dialogTitle());
        assertTrue(screen() instanceof NumberFragment);
    }

    @Test
    public void wrongCodeShowsTheFailAlert() {
        register();
        server.keyIn(PHONE, "0000x");
        until(() -> dialogTitle() != null);
        assertEquals(activity.getString(R.string.validation_failed_title), dialogTitle());
        assertTrue(view(R.id.button).isEnabled());
    }

    @Test
    public void buttonTappedWhileRegisteringOpensOneValidation() {
        start();
        int before = activity.getFragmentManager().getBackStackEntryCount();
        TextView field = view(R.id.phone_number);
        type(field, "555234567");
        field.append("8");
        view(R.id.button).performClick();
        until(() -> screen() instanceof ValidateFragment && !text(R.id.input).equals("Loading"));
        assertEquals(before + 1, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void validationResumedAfterAMinuteLetsTheNumberBeChanged() throws Exception {
        register();
        controller.pause();
        Field startTime = ValidateFragment.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        startTime.setLong(screen(), startTime.getLong(screen()) - 61000);
        controller.resume();
        assertEquals(activity.getString(R.string.validation_failed_title), dialogTitle());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(view(R.id.button).isEnabled());
        back();
        assertTrue(screen() instanceof NumberFragment);
    }

    @Test
    public void settingsShowTheVersionAndChangeTheNumber() {
        startValidated();
        shadowOf(activity).clickMenuItem(R.id.settings);
        idleFor(100);
        assertTrue(screen() instanceof SettingsFragment);
        assertEquals("Callbot Version: 1.4", text(R.id.version));
        assertEquals("(555) 234-5678", text(R.id.number));

        click(R.id.number);
        assertTrue(screen() instanceof NumberFragment);
        assertEquals("(555) 234-5678", text(R.id.phone_number));
    }
}
