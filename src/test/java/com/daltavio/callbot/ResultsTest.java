package com.daltavio.callbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavio.callbot.data.DataManager;
import com.daltavio.callbot.data.model.Call;
import com.daltavio.callbot.data.model.CallResultState;
import com.daltavio.callbot.data.model.Group;
import com.daltavio.callbot.results.CallListFragment;
import com.daltavio.callbot.results.ResultFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultsTest extends AppHarness {

    /**
     * A result row's state, after checking that it shows in that state's colours.
     */
    private String state(int position) {
        View row = list().getChildAt(position);
        TextView status = row.findViewById(R.id.status);
        CallResultState state = CallResultState.valueOf(status.getText().toString().toUpperCase().replace(' ', '_'));
        assertEquals(state.color, ((ColorDrawable) row.findViewById(R.id.layout).getBackground()).getColor());
        assertEquals(state == CallResultState.BUSY ? Color.BLACK : Color.WHITE, status.getCurrentTextColor());
        return state.key;
    }

    @Test
    public void resultsFollowTheCallUntilEveryoneIsCalled() throws Exception {
        Group group = openGroup("Team", "+15553001000", "+15553001001", "+15553001002");
        server.setOutcome("+15553001000", "busy");
        server.setOutcome("+15553001001", "no-answer");
        approveMessage();
        click(R.id.button);
        until(() -> screen() instanceof ResultFragment);
        assertEquals("Team", text(R.id.name));
        Bitmap icon = ((BitmapDrawable) ((ImageView) view(R.id.icon)).getDrawable()).getBitmap();
        assertEquals(group.color, icon.getPixel(icon.getWidth() / 2, 4));

        Call call = DataManager.getInstance().getCalls().get(0);
        until(() -> call.called == 3);
        idleFor(100);
        assertEquals("busy", state(0));
        assertEquals("no-answer", state(1));
        assertEquals("complete", state(2));
        Field timer = ResultFragment.class.getDeclaredField("timer");
        timer.setAccessible(true);
        assertNull(timer.get(screen()));

        tapRow(0);
        assertEquals("(555) 300-1000", row(0).getText().toString());
    }

    @Test
    public void pastCallOpensWithItsSavedResultsAndIsDeleted() throws Exception {
        Group group = saveGroup("Team", "+15553001000", "+15553001001");
        Call call = new Call(group);
        call.getResults().get(0).state = CallResultState.BUSY;
        call.getResults().get(1).state = CallResultState.COMPLETE;
        DataManager.getInstance().saveCall(call);
        call.date = new Date(System.currentTimeMillis() - 7 * 3600 * 1000);
        DataManager.getInstance().saveCall(call);
        startValidated();
        restart();

        shadowOf(activity).clickMenuItem(R.id.history);
        idleFor(100);
        assertTrue(screen() instanceof CallListFragment);
        assertEquals("Team", row(0).getText().toString());
        assertEquals(call.getFormattedDate(), ((TextView) list().getChildAt(0).findViewById(R.id.datetime)).getText().toString());
        tapRow(0);
        assertTrue(screen() instanceof ResultFragment);
        assertEquals("busy", state(0));
        assertEquals("complete", state(1));

        back();
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(0), 0, 0);
        assertEquals(activity.getString(R.string.history_delete_title), dialogTitle());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list().getCount());
        assertTrue(DataManager.getInstance().getCalls().isEmpty());
        assertFalse(new File(DataManager.getInstance().getCallDirectory(), call.id + ".json").exists());
    }
}
