/*
 * Shows a call's group header and one coloured row per CallResult, with the fragment serving as
 * its own ListAdapter. While the screen is resumed, a timer asks ServicesManager to sync the call
 * every five seconds on the UI thread. Each successful sync re-sets the adapter to redraw the
 * rows, and the timer stops once called reaches toCall. The loading flag prevents overlapping
 * requests. onPause stops the timer and onResume starts it again.
 */
package com.daltavio.callbot.results;

import android.app.ListFragment;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavio.callbot.R;
import com.daltavio.callbot.data.ServicesManager;
import com.daltavio.callbot.data.model.Call;
import com.daltavio.callbot.data.model.CallResult;
import com.daltavio.callbot.data.model.CallResultState;
import com.daltavio.callbot.util.DebugUtil;
import com.daltavio.callbot.util.PhoneUtil;
import com.daltavio.callbot.views.groups.GroupIcon;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ResultFragment extends ListFragment implements ListAdapter {

    /**
     * Interval between sync attempts: 5000 ms.
     */
    private static int REFRESH_TIME = 1000 * 5;

    /**
     * Must be set before the view is created, because onCreateView and every adapter method
     * dereference it.
     */
    public Call call;
    /**
     * 0 means no timer is running; startTimer checks it so that a second timer is never scheduled.
     */
    private long timeStarted;
    /**
     * True while a sync request is outstanding.
     */
    private boolean loading;
    private Timer timer;
    /**
     * Checked by the timer task so that ticks arriving after a pause do nothing.
     */
    private boolean inForeground;

    public ResultFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Empties the container so that earlier views do not stay beside this one.
        container.removeAllViews();
        View view = inflater.inflate(R.layout.results_result, container, false);
        TextView name = (TextView) view.findViewById(R.id.name);
        if (this.call.groupName != null) {
            name.setText(this.call.groupName);
        } else {
            name.setText("Unnamed Group");
        }
        String iconName = GroupIcon.getDefaultIcon();
        int color = this.getActivity().getResources().getColor(R.color.primary_color);
        if (this.call.groupIcon != null) {
            iconName = this.call.groupIcon;
        }
        // A colour of 0 is treated as unset and falls back to the primary colour.
        if (this.call.groupColor != 0) {
            color = this.call.groupColor;
        }
        ((ImageView) view.findViewById(R.id.icon)).setImageBitmap(GroupIcon.getIconBitmap(iconName, color));
        if (this.call.date != null) {
            TextView datetime = (TextView) view.findViewById(R.id.datetime);
            datetime.setText(this.call.getFormattedDate());
        }
        // The fragment supplies the list's rows itself.
        this.setListAdapter(this);
        return view;
    }

    private void startTimer() {
        int since = 0;
        if (this.call.date != null) {
            // Seconds from now to the call date, negative for past calls; with no date it stays 0
            // and syncing starts.
            since = (int) ((this.call.date.getTime() - new Date().getTime()) / 1000);
        }

        // A call from 2 hours ago gives -7200, which is above -21600, so syncing starts; at 7
        // hours ago (-25200) it starts only if lastSync is nonzero.
        if (timeStarted == 0 && (call.lastSync != 0 || since > -3600 * 6)) {
            // Start syncing call results.
            timeStarted = System.currentTimeMillis();
            timer = new Timer();
            // The first run happens immediately; the task runs on the timer's thread, so syncCall
            // is posted to the UI thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (inForeground) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                syncCall();
                            }
                        });
                    }
                }
            }, 0, REFRESH_TIME);
        }
    }

    private void stopTimer() {
        if (timer != null) {
            // Resetting timeStarted lets startTimer schedule a new timer on the next resume.
            timer.cancel();
            timer = null;
            this.timeStarted = 0;
        }
    }

    private void syncCall() {
        // A tick that arrives while a request is still pending is simply dropped.
        if (!loading) {
            loading = true;
            DebugUtil.log("syncing with server");
            ServicesManager.getInstance().syncCall(call, new ServicesManager.ServiceHandler<Call>() {

                @Override
                public void onSuccess(Call call) {
                    DebugUtil.log("updating results...");
                    resultsUpdated();
                    // Uses the synced call passed to the callback; with toCall 10 and called 10,
                    // polling ends.
                    if (call.called >= call.toCall) {
                        stopTimer();
                    }
                    loading = false;
                }

                @Override
                public void onFailure(Throwable error) {
                    // The timer keeps running, so the next tick retries.
                    loading = false;
                    DebugUtil.logError(error);
                }
            });
        }
    }

    private void resultsUpdated() {
        // Setting the adapter again makes the ListView re-query the count and rebuild every row.
        this.setListAdapter(this);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public int getCount() {
        // getResults may trigger the lazy load of results here.
        return this.call.getResults().size();
    }

    @Override
    public Object getItem(int i) {
        ArrayList<CallResult> results = this.call.getResults();
        return results.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, which is why hasStableIds returns false.
        return i;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflates a row only when there is no recycled view to reuse.
            view = LayoutInflater.from(getActivity()).inflate(R.layout.results_result_row, parent, false);
        }

        TextView nameView = (TextView) view.findViewById(R.id.name);

        CallResult result = (CallResult) this.getItem(position);
        // Falls back to the formatted phone number when the name is null or empty.
        if (result.name != null && result.name.length() > 0) {
            nameView.setText(result.name);
        } else {
            nameView.setText(PhoneUtil.formatNumber(result.phone));
        }

        TextView statusView = (TextView) view.findViewById(R.id.status);
        statusView.setText(result.state.description);
        // BUSY rows get black text; every other state uses white text over its state colour.
        if (result.state == CallResultState.BUSY) {
            statusView.setTextColor(Color.BLACK);
            nameView.setTextColor(Color.BLACK);
        } else {
            statusView.setTextColor(Color.WHITE);
            nameView.setTextColor(Color.WHITE);
        }

        view.findViewById(R.id.layout).setBackgroundColor(result.state.color);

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
        return this.call.getResults().size() == 0;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Toggles the row between the name and the phone. A row with no name already shows the
        // phone, and nothing changes.
        CallResult result = (CallResult) this.getItem(position);
        TextView textView = (TextView) v.findViewById(R.id.name);
        String value = textView.getText().toString();
        if (value.equals(result.name)) {
            textView.setText(PhoneUtil.formatNumber(result.phone));
        } else if (result.name != null && result.name.length() > 0) {
            textView.setText(result.name);
        }
    }

    @Override
    public void onPause() {
        DebugUtil.log("result on pause");
        // The flag is cleared first so that a tick already queued becomes a no-op.
        this.inForeground = false;
        stopTimer();
        super.onPause();
    }

    @Override
    public void onResume() {
        DebugUtil.log("result on resume");
        this.inForeground = true;
        // Starts the timer only if the call qualifies and no timer is already running.
        startTimer();
        super.onResume();
    }
}
