/*
 * Edits a group, or creates one when no group was set before the view is built, and saves or
 * deletes it through DataManager. The fragment is its own list adapter over group.getContacts();
 * because it keeps no data-set observers, each change calls setListAdapter(this) again to redraw
 * the list. Contacts arrive from the system contact picker through onActivityResult and from
 * ContactAddDialog calling addContact, and row delete views call removeContact. SettingsManager
 * limits how many contacts may be picked and drives a trial warning. Saving requires a name and
 * shows a GroupDetailFragment for the same Group object.
 */
package com.daltavio.callbot.views.groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltavio.callbot.MainActivity;
import com.daltavio.callbot.R;
import com.daltavio.callbot.data.DataManager;
import com.daltavio.callbot.data.SettingsManager;
import com.daltavio.callbot.data.model.Contact;
import com.daltavio.callbot.data.model.Group;
import com.daltavio.callbot.util.PhoneUtil;
import com.daltavio.callbot.util.ScreenUtil;

import java.util.ArrayList;

public class GroupEditFragment extends ListFragment implements ListAdapter, View.OnClickListener {

	/**
	 * Request code for the contact picker; onActivityResult ignores results with any other code.
	 */
	private static final int SELECT_CONTACT = 1;
	
    public Group group;
	
	private EditText nameInput;
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Anything already in the container is removed first; the returned view is attached by the
		// framework.
		container.removeAllViews();
		
		// If no group was set we are creating a new group
		if (group == null) {
			// A new group has no id, which hides the delete button below and makes onResume show
			// the keyboard.
			group = new Group();
			group.setNewIcon();
		}
		
		View view = inflater.inflate(R.layout.groups_edit, container, false);
		
		// Add click listeners
		view.findViewById(R.id.add_contact).setOnClickListener(this);
		view.findViewById(R.id.add_number).setOnClickListener(this);
		view.findViewById(R.id.save).setOnClickListener(this);
		
		nameInput = (EditText) view.findViewById(R.id.name);
		nameInput.setImeActionLabel("Done", KeyEvent.KEYCODE_ENTER);
		if (group.name != null) {
		    nameInput.setText(group.name);
		}
		
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		icon.setImageBitmap(GroupIcon.getIconBitmap(group.icon, group.color));
		icon.setOnClickListener(this);
		
		// Handle delete button
		Button delete = (Button) view.findViewById(R.id.delete);
		if (group.id == null) {
			// INVISIBLE, unlike GONE, keeps the button's space in the layout.
			delete.setVisibility(View.INVISIBLE);
		} else {
			delete.setOnClickListener(this);
		}
		
		setListAdapter(this);
				
		return view;
	}
	
	/* (non-Javadoc)
	 * @see android.app.ListFragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// If we have no id, we are creating a new group. So, show the keyboard.
		if (group.id == null) {
			MainActivity.getInstance().showSoftKeyboard(nameInput);
		}
	}

	/**
	 * Adds the specified contact to the list of group contacts
	 * @param contact Contact to add to this group
	 */
	public void addContact(Contact contact) {
		// Group.addContact reports whether the list changed; only then is the adapter set again so
		// the new row appears.
		if (group.addContact(contact)) {
			setListAdapter(this);
		}
	}
	
	/**
	 * Removes the specified contact from the list of group contacts
	 * @param contact Contact to remove
	 */
	public void removeContact(Contact contact) {
		group.removeContact(contact);
		// Setting the adapter again is how the list learns a row is gone, since no observer is
		// notified.
		setListAdapter(this);
	}
	
	// - Event listeners
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_contact) {
			selectContact();
		} else if (v.getId() == R.id.add_number) {
			ContactAddDialog dialog = new ContactAddDialog();
			// The dialog calls back into addContact through this reference once its number passes
			// PhoneUtil.isValidNumber.
			dialog.editFragment = this;
			dialog.show(getFragmentManager(), "ContactAddDialog");
		} else if (v.getId() == R.id.save) {
			save();
		} else if (v.getId() == R.id.delete) {
			delete();
		} else if (v.getId() == R.id.icon) {
			// The icon screen gets the current icon and color plus this fragment; setIcon below
			// takes a chosen icon and color.
			IconFragment fragment = new IconFragment();
			fragment.color = group.color;
			fragment.icon = group.icon;
			fragment.editFragment = this;
			MainActivity.getInstance().showFragment(fragment, true, "icon_select");
		}
	}
	
	/**
	 * Sets the icon for this group
	 */
	public void setIcon(String icon, int color) {
		this.group.icon = icon;
		this.group.color = color;
		// getView() is null when this fragment's view does not exist. The group fields still
		// change, and onCreateView draws the icon from them when the view is built.
		if (this.getView() != null) {
		    ImageView iconView = (ImageView) this.getView().findViewById(R.id.icon);
		    iconView.setImageBitmap(GroupIcon.getIconBitmap(group.icon, group.color));
		}
	}
	
	/**
	 * Triggered when the user touches the save button
	 */
	private void save() {
		// Get the name from the edit text input
		String name = nameInput.getText().toString();
		// getText().toString() does not return null, so the length check is what decides; an empty
		// name leaves the group unsaved and shows a warning.
		if (name != null && name.length() > 0) {
			group.name = name;
			
			// Clear any focus/keyboard from the edit text
			MainActivity.getInstance().hideSoftKeyboard();
			
			// Save the group
			DataManager.getInstance().saveGroup(group);
			
			// And show the detail screen
			GroupDetailFragment fragment = new GroupDetailFragment();
			// The detail screen gets this same Group object, not a copy, so it shows the name and
			// contacts just saved.
			fragment.group = this.group;
			MainActivity.getInstance().clearStack();
			MainActivity.getInstance().showFragment(fragment, true, null);
		} else {
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.edit_warning_name_title)
			.setMessage(R.string.edit_warning_name_body)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
		}
	}

	private void delete() {
		// Asks before deleting. Only the Delete button removes the group and returns to the home
		// screen; Cancel just closes the dialog.
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.edit_warning_delete_title)
		.setMessage(R.string.edit_warning_delete_body)
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
			}
		})
		.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				DataManager.getInstance().deleteGroup(group);
				MainActivity.getInstance().showHome();
			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}
	
	/**
	 * Starts the select contact process
	 */
	private void selectContact() {
		// The limit is checked before the picker opens: with maxCalls 10, a group with 10 contacts
		// gets the max alert and no picker.
		if (group.size >= SettingsManager.getInstance().maxCalls) {
			displayMaxAlert();
		} else {
			// Any trial warning that is due is shown before the picker activity starts.
			checkTrial();
			
			Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			// Intent.setType clears the data URI given to the constructor, so the picker is chosen
			// by the phone item type and returns a URI for one phone row, which onActivityResult
			// queries.
			pickContactIntent.setType(Phone.CONTENT_TYPE); // Show user only contacts w/ phone numbers
			startActivityForResult(pickContactIntent, SELECT_CONTACT);
		}
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
	    // Only results for SELECT_CONTACT with RESULT_OK are used; a cancelled pick changes
	    // nothing.
	    if (reqCode == SELECT_CONTACT) {
	        if (resultCode == Activity.RESULT_OK) {
	        	
	            Uri contactData = data.getData();
	            String[] fields = {
	            		Phone.NUMBER,
	            		Phone.DISPLAY_NAME };
	            
	            // Only the first row of the returned URI is read, for its number and display name,
	            // and the cursor is closed before the values are used.
	            Cursor c =  getActivity().getContentResolver().query(contactData, fields, null, null, null);
	            c.moveToFirst();
	            int column = c.getColumnIndex(Phone.NUMBER);
	            String num = c.getString(column);
	            column = c.getColumnIndex(Phone.DISPLAY_NAME);
	            String name = c.getString(column);
	            c.close();
	            
	            Log.i("callbot", "PHONE: " + num + " NAME: " + name);
	            
	            Contact contact = new Contact();
	            contact.name = name;
	            contact.setPhone(num);

	            // The contact is built first but added only if its number passes checkValidPhone;
	            // a rejected number just shows the matching alert.
	            if (checkValidPhone(num)) {
	            	 addContact(contact);
	            }
	        }
	    }
	}

	/**
	 * Checks if the select contact phone is valid
	 * @param phone Phone number to check
	 */
	private boolean checkValidPhone(String phone) {
		boolean valid = false;
		
		// Checks run in order and the first match shows its alert: a comma counts as an extension,
		// a leading "011" as an international number, and anything else must pass isValidNumber.
		// For example "555-123-4567" unformats to "+15551234567", 12 characters with a value above
		// zero, so it is valid; "555-1234" keeps only 7 digits and fails.
		if (phone != null && phone.contains(",")) {
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.edit_warning_extensions_title)
			.setMessage(R.string.edit_warning_extensions_body)
			.setPositiveButton(android.R.string.ok, null)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
		} else if (phone != null && phone.startsWith("011")) {
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.edit_warning_international_title)
			.setMessage(R.string.edit_warning_international_body)
			.setPositiveButton(android.R.string.ok, null)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
		} else if (phone != null && !PhoneUtil.isValidNumber(phone)) {
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.edit_warning_invalid_title)
			.setMessage(R.string.edit_warning_invalid_body)
			.setPositiveButton(android.R.string.ok, null)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
		} else {
			valid = true;
		}
		
		return valid;
	}

	/**
	 * Checks if the trial is in use and alerts the user about trials
	 */
	private void checkTrial() {
		SettingsManager settings = SettingsManager.getInstance();
		// Runs only while the trial is unused and the warning has not been shown. With freeCalls
		// 3, picking a contact for a group that already has 3 shows the warning. trialWarning is
		// then set and saved, so later calls skip it.
		if (!settings.trialUsed && !settings.trialWarning) {
			if (group.size >= settings.freeCalls) {
				
				// Show alert and let the user know that this is a trial call
				String body = getResources().getString(R.string.edit_warning_trial_body);
				// replaceFirst reads "@" as a regular expression, which matches the literal
				// character, so only the first @ in the text becomes the number.
				body = body.replaceFirst("@", "" + settings.freeCalls);
				
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.edit_warning_trial_title)
				.setMessage(body)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
				
				// Set warning to true so that we do not warn more than once
				settings.trialWarning = true;
				settings.save();
			}
		}
		
	}

	/**
	 * Displays max number of calls alert
	 */
	private void displayMaxAlert() {
		String body = getResources().getString(R.string.edit_warning_max_body);
		// Same substitution as the trial text, with maxCalls as the number.
		body = body.replaceFirst("@", "" + SettingsManager.getInstance().maxCalls);
		
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.edit_warning_max_title)
		.setMessage(body)
		.setPositiveButton(android.R.string.ok, null)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}
	
	// - ListAdapter Contact Implementation
	
	@Override
	public int getCount() {
		return group.getContacts().size();
	}

	@Override
	public Object getItem(int position) {
		ArrayList<Contact> contacts = group.getContacts();
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions and not stable, so rows are matched by position only.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
        
        // Recycled rows are reused. Their name text is reset below, but a delete view added by
        // onListItemClick stays in the row with whatever visibility it had.
        if (view == null) {
        	LayoutInflater inflater = LayoutInflater.from(getActivity());
            view = inflater.inflate(R.layout.groups_contact_row, parent, false);
        }
        
        TextView nameView = (TextView) view.findViewById(R.id.name);
        final Contact contact = (Contact)getItem(position);
        // The row's delete view, once built, removes whichever contact the row shows now.
        view.setTag(contact);

        if (contact.name != null && contact.name.length() > 0) {
        	nameView.setText(contact.name);
        } else {
        	nameView.setText(PhoneUtil.formatNumber(contact.getPhone()));
        }

        return view;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return group.getContacts().size() == 0;
	}
	
	// - ListView Implementation
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		final Contact contact = (Contact)getItem(position);
		
		TextView textView = (TextView) v.findViewById(R.id.name);
		String currentValue = textView.getText().toString();
		
		// Same name/phone toggle as the detail screen, driven by the text currently shown.
		if (currentValue.equals(contact.name)) {
			textView.setText(PhoneUtil.formatNumber(contact.getPhone()));
		} else if (contact.name != null && contact.name.length() > 0) {
			textView.setText(contact.name);
		}
		
		TextView deleteTV = (TextView) v.findViewById(R.id.delete);
		
		// The delete view is built on the first tap of a row and found by its id afterwards;
		// giving it R.id.delete is what stops a second tap from adding another one.
		if (deleteTV == null) {
			RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.layout);

			// Configure the delete view
			deleteTV = new TextView(getActivity());
			deleteTV.setText("Delete");
			// Kept unfocusable so the row itself keeps receiving list item clicks.
			deleteTV.setFocusable(false);
			deleteTV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View deleteView) {	
					// The contact is read from the parent view's tag when clicked, not from the
					// contact captured above, so the removal follows what getView last bound to
					// the row.
					removeContact((Contact) ((View) deleteView.getParent()).getTag());
				}
				
			});
			// 10 dp is scaled by the screen density, e.g. at density 2.0 it is (int)(20 + 0.5) =
			// 20 pixels.
			int padding = ScreenUtil.dotsToPixels(10);
			deleteTV.setPadding(padding, 0, padding, 0);
			deleteTV.setGravity(Gravity.CENTER);
			deleteTV.setBackgroundColor(this.getResources().getColor(R.color.red_color));
			deleteTV.setTextColor(Color.WHITE);
			deleteTV.setId(R.id.delete);
			
			// Add the view to the layout
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layout.addView(deleteTV, lp);
		} else {
			// The delete button has been initialized, just toggle it
			if (deleteTV.getVisibility() == View.GONE) {
				// Later taps show or hide the existing view instead of building a new one.
				deleteTV.setVisibility(View.VISIBLE);
			} else {
				deleteTV.setVisibility(View.GONE);
			}
		}
	}

	// - UNUSED IMPLEMENTATION
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Not implemented
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Not implemented
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	// - Standard Event Handling
	
	@Override
	public void onPause() {
		// The keyboard, which onResume opens for a new group, is closed whenever this fragment
		// pauses.
		super.onPause();
		
		// Hide the keyboard when the fragment goes away
		MainActivity.getInstance().hideSoftKeyboard();
	}
}
