/*
 * A two-step icon picker that is both the fragment and the adapter of its own grid. In icon mode
 * the grid shows every ICONS entry drawn in the current colour. Tapping one pushes a new
 * IconFragment in colour mode that carries the chosen icon, the colour and the edit fragment, and
 * that grid shows the chosen icon in every COLORS entry. Tapping a colour passes icon and colour
 * to GroupEditFragment.setIcon and asks MainActivity to pop entries matching "icon_select". The
 * public fields must be set by whoever creates the fragment before it is shown.
 */
package com.daltavio.callbot.views.groups;

import android.app.Fragment;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.daltavio.callbot.MainActivity;
import com.daltavio.callbot.R;
import com.daltavio.callbot.util.ScreenUtil;

public class IconFragment extends Fragment implements ListAdapter,
        AdapterView.OnItemClickListener {

    /**
     * Chooses which array backs getCount, getItem and getView: ICONS when true, COLORS when false.
     */
    public boolean modeIcon = true;

    /**
     * Read only in colour mode, where every cell draws this icon.
     */
    public String icon;
    /**
     * Read only in icon mode, where every cell is drawn in this colour.
     */
    public int color;

    /**
     * Receiver of the final pick; it is passed on to the colour-step fragment and cleared in
     * onDestroy.
     */
    public GroupEditFragment editFragment;

    @Override
    public Object getItem(int index) {
        Object item;
        if (modeIcon) {
            item = GroupIcon.ICONS[index];
        } else {
            item = GroupIcon.COLORS[index];
        }
        return item;
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the id, which is why hasStableIds reports false.
        return index;
    }

    @Override
    public int getItemViewType(int index) {
        return 0;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        // Recycled views already carry their layout params; only a new ImageView needs them, but
        // the bitmap is set on every call.
        if (convertView == null) {
            convertView = new ImageView(getActivity());
            
            // Converted size gives each cell the same width and height.
            int pixels = ScreenUtil.dotsToPixels(GroupIcon.SIZE);
            
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    pixels, pixels);
            convertView.setLayoutParams(params);
        }

        // Every call reads and draws a fresh bitmap from assets. For example, icon mode at index 2
        // draws "doctor" in the current colour, while colour mode at index 2 draws this.icon in
        // COLORS[2].
        if (modeIcon) {
            ((ImageView) convertView).setImageBitmap(GroupIcon.getIconBitmap(GroupIcon.ICONS[index],
                    color));
        } else {
            ((ImageView) convertView).setImageBitmap(GroupIcon.getIconBitmap(this.icon, GroupIcon.COLORS[index]));
        }
        return convertView;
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
        // Both arrays are non-empty, so the grid is never empty.
        return false;
    }

    /**
     * Observers are ignored; the adapter never reports changes, so the grid relies on the arrays
     * staying as they are.
     */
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
    public boolean isEnabled(int index) {
        return true;
    }

    @Override
    public int getCount() {
        int count;
        if (modeIcon) {
            count = GroupIcon.ICONS.length;
        } else {
            count = GroupIcon.COLORS.length;
        }
        return count;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clicked, int index, long id) {
        // The first tap stores the icon and opens the colour step; the second tap stores the
        // colour and returns the result.
        if (modeIcon) {
            icon = GroupIcon.ICONS[index];
            IconFragment fragment = new IconFragment();
            fragment.color = color;
            fragment.icon = icon;
            // The new fragment inherits colour and editFragment, so the colour step both previews
            // and reports back with the same values.
            fragment.modeIcon = false;
            fragment.editFragment = editFragment;
            MainActivity.getInstance().showFragment(fragment);
        } else {
            color = GroupIcon.COLORS[index];
            editFragment.setIcon(icon, color);
            // Leaves the picker through MainActivity.popAllMatching with the tag "icon_select".
            MainActivity.getInstance().popAllMatching("icon_select");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view;
        // Anything left in the container is removed so only this layout is shown in it.
        container.removeAllViews();

        view = inflater.inflate(R.layout.groups_icon, container, false);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.icon_title);

        GridView grid = (GridView) view.findViewById(R.id.grid);
        // The fragment serves as its own adapter and click listener, so the mode fields drive both
        // drawing and taps.
        grid.setAdapter(this);
        grid.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the reference to the edit fragment once this fragment is gone.
        editFragment = null;
    }
}
