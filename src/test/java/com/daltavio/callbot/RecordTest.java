package com.daltavio.callbot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.daltavio.callbot.call.PurchaseFragment;
import com.daltavio.callbot.call.RecordFragment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RecordTest extends AppHarness {

    private void openRecorder() {
        openGroup("Friends", "+15552346789");
        click(R.id.call);
        assertTrue(screen() instanceof RecordFragment);
        assertEquals("Tap to Start\nRecording", text(R.id.instructions));
    }

    /**
     * The WAV's samples, after checking its header.
     */
    private byte[] recorded() throws Exception {
        byte[] file = Files.readAllBytes(wav().toPath());
        ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(file, 0, 4));
        assertEquals(file.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(file, 8, 8));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(file, 36, 4));
        assertEquals(file.length - 44, header.getInt(40));
        return Arrays.copyOfRange(file, 44, file.length);
    }

    private void leaveAndReturn() {
        controller.pause().stop();
        controller.start().resume();
        idleFor(100);
    }

    @Test
    public void messageIsRecordedPlayedAndApproved() throws Exception {
        byte[] samples = new byte[3000];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (i * 7);
        }
        openRecorder();
        record(samples);
        click(R.id.record_button);
        assertEquals("Tap to\nPlay Back", text(R.id.instructions));
        assertEquals(View.VISIBLE, view(R.id.restart).getVisibility());
        assertArrayEquals(samples, recorded());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav().getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2500, 0));
        click(R.id.record_button);
        assertEquals("Playing...\nTap to Pause", text(R.id.instructions));
        leaveAndReturn();
        click(R.id.record_button);
        assertEquals("Paused...\nTap to Start", text(R.id.instructions));
        click(R.id.instructions);
        idleFor(3000);
        assertEquals("Approve", text(R.id.instructions));

        leaveAndReturn();
        click(R.id.record_button);
        assertTrue(screen() instanceof PurchaseFragment);
        assertEquals(2.5f, ((PurchaseFragment) screen()).call.duration, 0.001f);
    }

    @Test
    public void restartRecordsAnewUntilTheTimeRunsOut() throws Exception {
        openRecorder();
        record(new byte[] {1, 2, 3, 4});
        click(R.id.record_button);
        click(R.id.restart);
        assertEquals("Tap to Start\nRecording", text(R.id.instructions));
        assertEquals(View.INVISIBLE, view(R.id.restart).getVisibility());

        record(new byte[] {9, 8});
        idleFor(46000);
        assertArrayEquals(new byte[] {9, 8}, recorded());
    }
}
