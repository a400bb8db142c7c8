package com.daltavio.callbot.results;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavio.callbot.MainActivity;
import com.daltavio.callbot.R;
import com.daltavio.callbot.data.DataManager;
import com.daltavio.callbot.data.model.Call;
import com.daltavio.callbot.views.groups.GroupIcon;

/**
 * The call history, newest first. A tap opens a call's results, and a long press offers to delete
 * it. It serves as its own list adapter.
 */
public class CallListFragment extends ListFragment implements ListAdapter, AdapterView.OnItemLongClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();

        View view = inflater.inflate(R.layout.results_list, container, false);
        ((ListView) view.findViewById(android.R.id.list)).setOnItemLongClickListener(this);

        setListAdapter(this);

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ResultFragment fragment = new ResultFragment();
        fragment.call = (Call) getItem(position);
        MainActivity.getInstance().showFragment(fragment);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Call call = (Call) getItem(position);

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.history_delete_title)
                .setMessage(R.string.history_delete_body)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DataManager.getInstance().deleteCall(call);
                        setListAdapter(CallListFragment.this);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        return true;
    }

    // - ListAdapter Call Implementation

    @Override
    public int getCount() {
        return DataManager.getInstance().getCalls().size();
    }

    @Override
    public Object getItem(int position) {
        return DataManager.getInstance().getCalls().get(position);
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
            view = LayoutInflater.from(getActivity()).inflate(R.layout.results_call_row, parent, false);
        }

        Call call = (Call) getItem(position);

        ((ImageView) view.findViewById(R.id.icon)).setImageBitmap(GroupIcon.getIconBitmap(call.groupIcon, call.groupColor));
        ((TextView) view.findViewById(R.id.name)).setText(call.groupName);
        ((TextView) view.findViewById(R.id.datetime)).setText(call.getFormattedDate());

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
