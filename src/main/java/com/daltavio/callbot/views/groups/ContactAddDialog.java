package com.daltavio.callbot.views.groups;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.daltavio.callbot.MainActivity;
import com.daltavio.callbot.R;
import com.daltavio.callbot.data.model.Contact;
import com.daltavio.callbot.util.PhoneUtil;

/**
 * Collects a name and a number and hands a valid contact to editFragment, which must be set before
 * the dialog is shown.
 */
public class ContactAddDialog extends DialogFragment implements TextWatcher {

	/**
	 * Parent fragment who initiated this dialog
	 */
	public GroupEditFragment editFragment;
	
	private EditText nameInput;
	private EditText phoneInput;
	
	/* (non-Javadoc)
	 * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Retrieve the view from the inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();		
		View view = inflater.inflate(R.layout.groups_add_contact, null);
		
		// Initialize the name and phone views
		nameInput = (EditText) view.findViewById(R.id.name);
		phoneInput = (EditText) view.findViewById(R.id.phone_number);
		// The number is reformatted on every edit; see afterTextChanged.
		phoneInput.addTextChangedListener(this);
		
		// Create the alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
			.setTitle(R.string.add_contact_title)
			.setView(view)
			.setPositiveButton(R.string.add_contact_ok, null)
			.setNegativeButton(R.string.add_contact_cancel, null); // The positive listener is set in onStart() to suppress auto close
		
		return builder.create();
	}
	
	/* (non-Javadoc)
	 * @see android.app.DialogFragment#onStart()
	 */
	@Override
	public void onStart() {
	    // super.onStart must run first because it shows the dialog, and getButton only returns the
	    // button after that.
	    super.onStart();

	    AlertDialog d = (AlertDialog) getDialog();
	    if (d != null) {
	        Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
	        // Because this listener replaces the default one, the dialog closes only when onAdd
	        // succeeds. An invalid number leaves it open.
	        positiveButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                if (onAdd()) {
	                	dismiss();
	                }
	            }
	        });
	    }
	    
	    // Manually show keyboard so its ready for the name field
	    MainActivity.getInstance().showSoftKeyboard(nameInput);
	}
	
	/**
	 * Triggered when the user clicks the add button on the dialog, adds
	 * this contact to the group.
	 * @return true if this contact was valid and added to the group, false otherwise
	 */
	public boolean onAdd() {
		boolean dismiss = false;
		
		String number = phoneInput.getText().toString();
		
		if (PhoneUtil.isValidNumber(number)) {
			dismiss = true;
			Contact contact = new Contact();
			// The number is stored as typed, display formatting included.
			contact.setPhone(number);
			contact.name = nameInput.getText().toString();
			
			editFragment.addContact(contact);
			
			// We're done with the keyboard, hide it here
			MainActivity.getInstance().hideSoftKeyboard();
		} else {			
			new AlertDialog.Builder(getActivity())
		    .setTitle("Invalid Phone")
		    .setMessage("You must provide a valid phone number.")
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        }
		     })
		    .setIcon(android.R.drawable.ic_dialog_alert)
		     .show();
		}
		
		return dismiss;
	}

	// - TextWatcher Implementation 
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Do nothing
	}

	@Override
	public void afterTextChanged(Editable s) {
		String number = PhoneUtil.formatNumber(s.toString());
		
		// The listener is detached during the write-back. Otherwise setText would fire
		// afterTextChanged again without end.
		phoneInput.removeTextChangedListener(this);
		phoneInput.setText(number);
		// setText moves the cursor to the start, so it is put back at the end.
		phoneInput.setSelection(number.length());
		phoneInput.addTextChangedListener(this);
	}
	
}
