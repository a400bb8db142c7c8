package com.daltavio.callbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavio.callbot.data.DataManager;
import com.daltavio.callbot.data.PurchaseManager;
import com.daltavio.callbot.data.ServicesManager;
import com.daltavio.callbot.data.SettingsManager;
import com.daltavio.callbot.data.model.Contact;
import com.daltavio.callbot.data.model.Group;
import com.daltavio.callbot.purchasing.IabHelper;
import com.daltavio.callbot.stubs.CallServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app in Robolectric against the server stand-in on 127.0.0.1, and drives it as a user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static final String PHONE = "+15552345678";

    protected CallServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new CallServer(0);
        IabHelper.setStorePays(false);
        // Frames come only as the clock moves, as on a device, not all at once on every idle.
        ShadowChoreographer.setPaused(true);
        newProcess();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * What a new process starts with: no singletons, the settings pointed at the stand-in, the
     * splash sound known to the media host.
     */
    private void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[] {SettingsManager.class, DataManager.class, ServicesManager.class, PurchaseManager.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        SettingsManager settings = SettingsManager.getInstance();
        settings.servicesURL = server.url();
        settings.uploadURL = server.url() + "upload/";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.daltavio.callbot/" + R.raw.welcome),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * Starts the app and runs its splash through to the home screen.
     */
    protected void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idleFor(3000);
    }

    /**
     * Ends the app and starts it again on the same files and preferences.
     */
    protected void restart() throws Exception {
        controller.pause().stop().destroy();
        newProcess();
        start();
    }

    /**
     * Registers and validates PHONE through the services, as the setup screens do, then starts.
     */
    protected void startValidated() {
        final String[] code = new String[1];
        ServicesManager services = ServicesManager.getInstance();
        services.register(PHONE, new ServicesManager.ServiceHandler<Boolean>() {
            public void onSuccess(Boolean ok) {
                services.startValidation(new ServicesManager.ServiceHandler<String>() {
                    public void onSuccess(String result) {
                        code[0] = result;
                    }
                });
            }
        });
        until(() -> code[0] != null);
        server.keyIn(PHONE, code[0]);
        services.checkValidation(new ServicesManager.ServiceHandler<Boolean>());
        until(() -> "success".equals(SettingsManager.getInstance().validated));
        start();
    }

    protected Group saveGroup(String name, String... phones) {
        Group group = new Group();
        group.setNewIcon();
        group.name = name;
        for (String phone : phones) {
            group.addContact(contact(phone));
        }
        DataManager.getInstance().saveGroup(group);
        return group;
    }

    protected ListView list() {
        return view(android.R.id.list);
    }

    protected TextView row(int position) {
        idleFor(100);
        return list().getChildAt(position).findViewById(R.id.name);
    }

    protected void tapRow(int position) {
        idleFor(100);
        list().performItemClick(list().getChildAt(position), position, position);
        idleFor(100);
    }

    protected Group openGroup(String name, String... phones) {
        Group group = saveGroup(name, phones);
        startValidated();
        tapRow(DataManager.getInstance().getGroups().indexOf(group));
        return group;
    }

    protected File wav() {
        return new File(DataManager.getInstance().getCallDirectory(), "recording.wav");
    }

    /**
     * Taps record on the record screen and feeds the microphone these samples once.
     */
    protected void record(byte[] samples) {
        final int[] fed = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                int count = Math.min(size, samples.length - fed[0]);
                System.arraycopy(samples, fed[0], buffer, offset, count);
                fed[0] += count;
                return count;
            }
        });
        click(R.id.record_button);
        assertEquals("Recording...\nTap to Stop", text(R.id.instructions));
        until(() -> fed[0] == samples.length);
    }

    /**
     * From a group's detail screen: records a message, plays it through and approves it, then
     * waits for the price.
     */
    protected void approveMessage() {
        click(R.id.call);
        record(new byte[] {1, 2, 3, 4});
        click(R.id.record_button);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav().getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2500, 0));
        click(R.id.record_button);
        idleFor(3000);
        click(R.id.record_button);
        until(() -> view(R.id.button).isEnabled());
    }

    protected static Contact contact(String phone) {
        Contact contact = new Contact();
        contact.name = "Name " + phone;
        contact.setPhone(phone);
        return contact;
    }

    /**
     * Lets that much time pass on the main thread, a frame at a time.
     */
    protected void idleFor(long millis) {
        for (long passed = 0; passed < millis; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - passed)));
        }
    }

    /**
     * Runs the main looper, as real time passes, until the condition holds (30 s at most).
     */
    protected void until(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            idleFor(16);
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
        idleFor(100);
    }

    /**
     * Types into a field a key at a time, as a user does.
     */
    protected void type(TextView field, String text) {
        for (char key : text.toCharArray()) {
            field.append(String.valueOf(key));
        }
        idleFor(100);
    }

    /**
     * The back key. Robolectric's Activity only marks itself finishing where the framework's pops
     * the fragment back stack first, so that pop is done here.
     */
    protected void back() {
        activity.onBackPressed();
        if (activity.isFinishing()) {
            shadowOf(activity).resetIsFinishing();
            activity.getFragmentManager().popBackStackImmediate();
        }
        idleFor(100);
    }

    protected AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected String dialogTitle() {
        AlertDialog dialog = dialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    protected void clickDialog(int which) {
        dialog().getButton(which).performClick();
        idleFor(100);
    }
}
