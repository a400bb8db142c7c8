package com.daltavio.callbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavio.callbot.call.RecordFragment;
import com.daltavio.callbot.data.DataManager;
import com.daltavio.callbot.data.SettingsManager;
import com.daltavio.callbot.data.model.Contact;
import com.daltavio.callbot.data.model.Group;
import com.daltavio.callbot.views.groups.GroupDetailFragment;
import com.daltavio.callbot.views.groups.GroupEditFragment;
import com.daltavio.callbot.views.groups.GroupIcon;
import com.daltavio.callbot.views.groups.GroupListFragment;
import com.daltavio.callbot.views.groups.IconFragment;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class GroupsTest extends AppHarness {

    /**
     * The phone's contacts, as the picker's data URIs find them: content://com.android.contacts/data/N.
     */
    public static class Contacts extends ContentProvider {
        static final String[][] ROWS = {{"555-234-6789", "Bob"}, {"555-234-6789,22", "Desk"}, {"011 44 20 7946 0958", "Abroad"}, {"2345", "Short"}, {"555-234-6790", null}};

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] fields, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {Phone.NUMBER, Phone.DISPLAY_NAME});
            cursor.addRow(ROWS[Integer.parseInt(uri.getLastPathSegment())]);
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void edit() {
        shadowOf(activity).clickMenuItem(R.id.group_edit);
        idleFor(100);
    }

    /**
     * Picks row N of the phone's contacts; false when no picker opened.
     */
    private boolean pick(int contact) {
        click(R.id.add_contact);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        if (picker == null) {
            return false;
        }
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/" + contact)));
        idleFor(100);
        return true;
    }

    private AlertDialog addNumber(String name, String digits) {
        click(R.id.add_number);
        AlertDialog add = dialog();
        type(add.findViewById(R.id.name), name);
        type(add.findViewById(R.id.phone_number), digits);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        return add;
    }

    @Test
    public void newGroupIsSavedAndListed() {
        startValidated();
        assertEquals(0, list().getCount());
        click(R.id.new_group);
        assertTrue(screen() instanceof GroupEditFragment);

        click(R.id.save);
        assertEquals(activity.getString(R.string.edit_warning_name_title), dialogTitle());
        assertTrue(DataManager.getInstance().getGroups().isEmpty());
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        type(view(R.id.name), "Team");
        click(R.id.save);
        assertTrue(screen() instanceof GroupDetailFragment);
        assertEquals("Team", text(R.id.name));

        back();
        assertTrue(screen() instanceof GroupListFragment);
        assertEquals("Team", row(0).getText().toString());
        assertEquals("0 contacts, 0 calls", ((TextView) list().getChildAt(0).findViewById(R.id.details)).getText().toString());
    }

    @Test
    public void iconAndColourChosenAreKept() throws Exception {
        startValidated();
        click(R.id.new_group);
        type(view(R.id.name), "Golfers");
        click(R.id.icon);
        assertTrue(screen() instanceof IconFragment);

        GridView grid = view(R.id.grid);
        grid.performItemClick(grid.getChildAt(12), 12, 12);
        idleFor(100);
        grid = view(R.id.grid);
        grid.performItemClick(grid.getChildAt(5), 5, 5);
        idleFor(100);
        assertTrue(screen() instanceof GroupEditFragment);
        assertEquals("Golfers", text(R.id.name));
        click(R.id.save);

        restart();
        Group group = DataManager.getInstance().getGroups().get(0);
        assertEquals("golf", group.icon);
        assertEquals(GroupIcon.COLORS[5], group.color);
    }

    @Test
    public void contactAddedByNumberOnceAndKept() throws Exception {
        openGroup("Friends");
        edit();
        AlertDialog add = addNumber("Ann", "5552346789");
        assertEquals("(555) 234-6789", ((TextView) add.findViewById(R.id.phone_number)).getText().toString());
        assertFalse(add.isShowing());
        assertEquals("Ann", row(0).getText().toString());

        add = addNumber("", "555234");
        assertEquals("Invalid Phone", dialogTitle());
        assertTrue(add.isShowing());
        add.dismiss();

        addNumber("Again", "5552346789");
        assertEquals(1, list().getCount());
        addNumber("Far", "25552346789");
        click(R.id.save);

        restart();
        Group group = DataManager.getInstance().getGroups().get(0);
        assertEquals("+15552346789", group.getContacts().get(0).getPhone());
        assertEquals("Ann", group.getContacts().get(0).name);
        assertEquals("+25552346789", group.getContacts().get(1).getPhone());
    }

    @Test
    public void contactPickedFromThePhoneIsAdded() {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        openGroup("Friends");
        edit();
        assertTrue(pick(0));
        assertEquals("Bob", row(0).getText().toString());
        assertEquals("+15552346789", ((GroupEditFragment) screen()).group.getContacts().get(0).getPhone());
    }

    @Test
    public void contactPickedWithoutANameShowsItsNumberAfterReload() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        openGroup("Friends");
        edit();
        assertTrue(pick(4));
        assertTrue(pick(0));
        assertEquals(2, list().getCount());
        click(R.id.save);

        restart();
        tapRow(0);
        assertEquals("(555) 234-6790", row(0).getText().toString());
        assertEquals("Bob", row(1).getText().toString());
    }

    @Test
    public void pickedNumbersThatCannotBeCalledAlert() {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        openGroup("Friends");
        edit();
        int[] titles = {R.string.edit_warning_extensions_title, R.string.edit_warning_international_title, R.string.edit_warning_invalid_title};
        for (int i = 0; i < titles.length; i++) {
            assertTrue(pick(i + 1));
            assertEquals(activity.getString(titles[i]), dialogTitle());
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertEquals(0, list().getCount());
        }
    }

    @Test
    public void trialWarningShowsOnceAndFullGroupOpensNoPicker() {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Group group = openGroup("Big");
        for (int i = 0; group.size < 20; i++) {
            group.addContact(contact("+1555200" + (1000 + i)));
        }
        edit();
        assertTrue(pick(0));
        assertEquals(activity.getString(R.string.edit_warning_trial_title), dialogTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("20"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pick(0));
        assertNull(dialogTitle());

        for (int i = 0; group.size < SettingsManager.getInstance().maxCalls; i++) {
            group.addContact(contact("+1555300" + (1000 + i)));
        }
        assertFalse(pick(0));
        assertEquals(activity.getString(R.string.edit_warning_max_title), dialogTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("300"));
    }

    @Test
    public void contactRemovedFromItsRow() {
        openGroup("Friends", "+15552346789", "+15552346790");
        edit();
        tapRow(0);
        list().getChildAt(0).findViewById(R.id.delete).performClick();
        idleFor(100);
        assertEquals(1, list().getCount());
        assertEquals("Name +15552346790", row(0).getText().toString());
    }

    @Test
    public void deleteOnARowReusedByScrollingRemovesTheContactItShows() {
        String[] phones = new String[20];
        for (int i = 0; i < phones.length; i++) {
            phones[i] = "+155523467" + (10 + i);
        }
        Group group = openGroup("Many", phones);
        edit();
        tapRow(0);
        for (int i = 0; i < 20; i++) {
            list().scrollListBy(24);
            idleFor(16);
        }
        View delete = null;
        for (int i = 0; delete == null && i < list().getChildCount(); i++) {
            delete = list().getChildAt(i).findViewById(R.id.delete);
        }
        String shown = ((TextView) ((View) delete.getParent()).findViewById(R.id.name)).getText().toString();
        assertFalse(shown.equals("Name +15552346710"));
        delete.performClick();
        idleFor(100);
        assertEquals(phones.length - 1, group.getContacts().size());
        for (Contact contact : group.getContacts()) {
            assertFalse(shown.equals(contact.name));
        }
    }

    @Test
    public void detailTogglesNamesEditsAndCalls() {
        Group group = openGroup("Friends", "+15552346789");
        assertTrue(screen() instanceof GroupDetailFragment);
        assertEquals("Name +15552346789", row(0).getText().toString());
        tapRow(0);
        assertEquals("(555) 234-6789", row(0).getText().toString());
        tapRow(0);
        assertEquals("Name +15552346789", row(0).getText().toString());

        edit();
        assertEquals(group, ((GroupEditFragment) screen()).group);
        back();

        click(R.id.call);
        assertTrue(screen() instanceof RecordFragment);
    }

    @Test
    public void emptyGroupCannotBeCalled() {
        openGroup("Nobody");
        click(R.id.call);
        assertEquals(activity.getString(R.string.group_empty_title), dialogTitle());
        assertTrue(screen() instanceof GroupDetailFragment);
    }

    @Test
    public void deleteAsksThenRemovesTheGroup() {
        Group group = openGroup("Old", "+15552346789");
        edit();
        click(R.id.delete);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(DataManager.getInstance().getGroups().contains(group));

        click(R.id.delete);
        assertEquals(activity.getString(R.string.edit_warning_delete_title), dialogTitle());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen() instanceof GroupListFragment);
        assertTrue(DataManager.getInstance().getGroups().isEmpty());
        assertFalse(new File(DataManager.getInstance().getGroupDirectory(), group.id + ".json").exists());
    }
}
