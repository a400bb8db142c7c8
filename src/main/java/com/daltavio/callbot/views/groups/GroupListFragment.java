package com.daltavio.callbot.views.groups;

import android.app.ListFragment;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavio.callbot.MainActivity;
import com.daltavio.callbot.R;
import com.daltavio.callbot.data.DataManager;
import com.daltavio.callbot.data.model.Group;

/**
 * The groups home: every saved group, and a button that starts a new one. It serves as its own
 * list adapter.
 */
public class GroupListFragment extends ListFragment implements ListAdapter, View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();

        View view = inflater.inflate(R.layout.groups_list, container, false);
        view.findViewById(R.id.new_group).setOnClickListener(this);

        setListAdapter(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_group) {
            // With no group set, the edit screen creates one.
            MainActivity.getInstance().showFragment(new GroupEditFragment());
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        GroupDetailFragment fragment = new GroupDetailFragment();
        fragment.group = (Group) getItem(position);
        MainActivity.getInstance().showFragment(fragment);
    }

    // - ListAdapter Group Implementation

    @Override
    public int getCount() {
        return DataManager.getInstance().getGroups().size();
    }

    @Override
    public Object getItem(int position) {
        return DataManager.getInstance().getGroups().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.groups_group_row, parent, false);
        }

        Group group = (Group) getItem(position);

        ((ImageView) view.findViewById(R.id.icon)).setImageBitmap(GroupIcon.getIconBitmap(group.icon, group.color));
        ((TextView) view.findViewById(R.id.name)).setText(group.name);

        // getCallsForGroup also brings the group's stored callCount up to date.
        int calls = DataManager.getInstance().getCallsForGroup(group).size();
        ((TextView) view.findViewById(R.id.details)).setText(group.size + (group.size == 1 ? " contact, " : " contacts, ")
                + calls + (calls == 1 ? " call" : " calls"));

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
        return getCount() == 0;
    }

    // - UNUSED IMPLEMENTATION

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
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
