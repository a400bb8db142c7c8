/*
 * Shows one group read-only: its name and icon, a list of its contacts, a call button and an edit
 * menu item. The fragment is its own list adapter and reads rows straight from
 * group.getContacts(), so the public group field must be set before the view is created. The call
 * button hands the group to a new RecordFragment as a Call. The edit item hands the same Group
 * object to a GroupEditFragment, so changes made there change the object shown here. Tapping a row
 * swaps its text between the contact's name and formatted phone.
 */
package com.daltavio.callbot.views.groups;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavio.callbot.MainActivity;
import com.daltavio.callbot.R;
import com.daltavio.callbot.call.RecordFragment;
import com.daltavio.callbot.data.model.Call;
import com.daltavio.callbot.data.model.Contact;
import com.daltavio.callbot.data.model.Group;
import com.daltavio.callbot.util.PhoneUtil;

import java.util.ArrayList;

public class GroupDetailFragment extends ListFragment implements ListAdapter, View.OnClickListener {

    public Group group;
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The container must be non-null; anything already in it is removed first. The new view is
		// inflated without attaching, and the framework adds the returned view.
		container.removeAllViews();
		
		setHasOptionsMenu(true);
		
		View view = inflater.inflate(R.layout.groups_detail, container, false);
		
		TextView name = (TextView) view.findViewById(R.id.name);
		name.setText(group.name);
		
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		icon.setImageBitmap(GroupIcon.getIconBitmap(group.icon, group.color));
		
		view.findViewById(R.id.call).setOnClickListener(this);
		
		// Observers passed to registerDataSetObserver are not kept, so the list reads the contacts
		// only when an adapter is set; setting this fragment here is what fills it.
		setListAdapter(this);
				
		return view;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.groups_detail, menu);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true so the edit item counts as handled; any other item gets the superclass
		// answer.
		boolean result = true;
		
		if (item.getItemId() == R.id.group_edit) {
		    GroupEditFragment fragment = new GroupEditFragment();
            fragment.group = group;
            
            MainActivity.getInstance().showFragment(fragment);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	// - Event listeners
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.call) {
			call();
		}
	}
	
	/**
	 * Triggered when the user touches the call button
	 */
	private void call() {
		// An empty group never opens the call screen; a size of 0 shows the empty-group alert
		// instead.
		if (group.size > 0) {
			RecordFragment fragment = new RecordFragment();
			fragment.call = new Call(group);
				
			MainActivity.getInstance().showFragment(fragment);
		} else {
			new AlertDialog.Builder(getActivity())
		    .setTitle(R.string.group_empty_title)
		    .setMessage(R.string.group_empty_body)
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
		        public void onClick(DialogInterface dialog, int which) { 
		        }
		     })
		    .setIcon(android.R.drawable.ic_dialog_alert)
		     .show();
		}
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
		// Ids are just positions, which is why hasStableIds reports false.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
        
        // A recycled row is reused as is. Its text is always reset below, so a row left showing a
        // phone number after a tap shows the name again when it is rebound.
        if (view == null) {
        	LayoutInflater inflater = LayoutInflater.from(getActivity());
            view = inflater.inflate(R.layout.groups_contact_row, parent, false);
        }
        
        TextView nameView = (TextView) view.findViewById(R.id.name);
        final Contact contact = (Contact)getItem(position);

        if (contact.name != null && contact.name.length() > 0) {
        	nameView.setText(contact.name);
        } else {
        	// A contact with no name shows its formatted phone, e.g. "+15551234567" becomes
        	// "5551234567" after the +1 is dropped, then "(555) 123-4567".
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
		
		Contact contact = (Contact)getItem(position);
		
		TextView textView = (TextView) v.findViewById(R.id.name);
		String currentValue = textView.getText().toString();
		
		// The toggle goes by the text on screen: showing the name switches to the phone, otherwise
		// the name is restored if there is one. A contact with a null or empty name always shows
		// its phone, so tapping it changes nothing.
		if (currentValue.equals(contact.name)) {
			textView.setText(PhoneUtil.formatNumber(contact.getPhone()));
		} else if (contact.name != null && contact.name.length() > 0) {
			textView.setText(contact.name);
		}
	}

	// UNUSED IMPLEMENTATION
    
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
}
