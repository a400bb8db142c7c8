/*
 * Runs the record, review and approve flow for a call's spoken message. A tap on the round button
 * or its label moves the RecordState machine from READY through RECORDING, RECORDED, PLAYING and
 * PAUSED, recording with WavAudioRecorder to the call's audio file and playing it back with
 * MediaPlayer. Reaching PLAYED comes only from the player's completion callback; the next tap
 * approves and opens PurchaseFragment. updateState pushes each new state to RecordButton, which
 * times the ring from recordTime or playTime.
 */
package com.daltavio.callbot.call;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.daltavio.callbot.MainActivity;
import com.daltavio.callbot.R;
import com.daltavio.callbot.data.model.Call;
import com.daltavio.callbot.util.DebugUtil;

public class RecordFragment extends Fragment implements View.OnClickListener, MediaPlayer.OnCompletionListener {
    private WavAudioRecorder recorder;
    private MediaPlayer player;
    private RecordState state;
    private RecordButton recordButton;
    private Button instructions;
    /**
     * Recording limit in milliseconds; RecordButton stops the recording when its ring completes
     * over this time.
     */
    private int RECORD_TIME = 45000;
    private Button restartButton;
    public Call call;
    private String audioFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();

        // A new Call is created only when no caller supplied one.
        if (call == null) {
            call = new Call();
        }

        state = RecordState.READY;
        View view = inflater.inflate(R.layout.call_record, container, false);

        recordButton = (RecordButton) view.findViewById(R.id.record_button);
        recordButton.recordTime = RECORD_TIME;
        recordButton.setFragment(this);
        recordButton.setOnClickListener(this);

        instructions = (Button) view.findViewById(R.id.instructions);
        instructions.setOnClickListener(this);

        restartButton = (Button) view.findViewById(R.id.restart);
        restartButton.setOnClickListener(this);

        // Read after call is guaranteed non-null; recording and playback both use this one path.
        audioFile = this.call.getAudioFile();

        updateState();

        return view;
    }

    private void updateState() {
        // The button is updated first, so its animation starts with the timing already set for the
        // new state.
        recordButton.setRecordState(state);
        if (state == RecordState.READY) {
            instructions.setText("Tap to Start\nRecording");
            restartButton.setVisibility(View.INVISIBLE);
        } else if (state == RecordState.RECORDING) {
            instructions.setText("Recording...\nTap to Stop");
        } else if (state == RecordState.RECORDED) {
            instructions.setText("Tap to\nPlay Back");
            restartButton.setVisibility(View.VISIBLE);
        } else if (state == RecordState.PLAYING) {
            instructions.setText("Playing...\nTap to Pause");
        } else if (state == RecordState.PAUSED) {
            instructions.setText("Paused...\nTap to Start");
        } else if (state == RecordState.PLAYED) {
            instructions.setText("Approve");
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.restart) {
            onRestartTouch();
        } else if (view.getId() == R.id.record_button || view.getId() == R.id.instructions) {
            onRecordTouch();
        }
    }

    /**
     * Drops any recording and playback objects and goes back to READY, so the next recording
     * overwrites the same file.
     */
    private void onRestartTouch() {
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        state = RecordState.READY;
        recordButton.recordTime = RECORD_TIME;
        updateState();
    }

    /**
     * The state changes before the action runs, and updateState comes last, so when play() sets
     * playTime the ring's animation already uses it.
     */
    private void onRecordTouch() {
        if (state == RecordState.READY) {
            state = RecordState.RECORDING;
            record();
        } else if (state == RecordState.RECORDING) {
            state = RecordState.RECORDED;
            DebugUtil.log("STOP RECORD from onRecordTouch");
            stopRecord();
        } else if (state == RecordState.RECORDED) {
            state = RecordState.PLAYING;
            play();
        } else if (state == RecordState.PLAYING) {
            state = RecordState.PAUSED;
            pause();
        } else if (state == RecordState.PAUSED) {
            state = RecordState.PLAYING;
            play();
        } else if (state == RecordState.PLAYED) {
            approve();
        }

        updateState();
    }

    private void record() {
        // Releases a leftover recorder so only one is writing to the file.
        if (recorder != null) {
            DebugUtil.log("RECORDER RELEASED");
            recorder.release();
            recorder = null;
        }

        recorder = new WavAudioRecorder();
        recorder.setOutputFile(audioFile);
        recorder.prepare();
        recorder.start();
    }

    /**
     * Also called by RecordButton on timeout; exceptions, including one from an already released
     * recorder, are logged rather than thrown.
     */
    public void stopRecord() {
        try {
            DebugUtil.log("STOP REcORD CALLED!");
            recorder.stop();
            recorder.release();
            recorder = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void play() {
        // The player is made only once per recording, so resuming after a pause continues from the
        // paused position.
        if (player == null) {

            try {
                DebugUtil.log("NEW PLAYER SET");
                player = new MediaPlayer();
                player.setDataSource(audioFile);
                player.prepare();
                player.setOnCompletionListener(this);
                // Hands the clip length to the button so the progress ring matches playback.
                recordButton.playTime = player.getDuration();
            } catch (Exception e) {
                DebugUtil.logError(e);
            }
        }
        player.start();
    }

    private void pause() {
        // onStop may have released the player already; the next tap then plays anew.
        if (player != null) {
            player.pause();
        }
    }

    private void approve() {
        if (player != null) {
            player.release();
        }
        DebugUtil.log("player set to null approve!");
        player = null;

        // Converts the clip length from milliseconds to seconds, so 12500 becomes 12.5.
        call.duration = recordButton.playTime / (float)1000;
        DebugUtil.log("SET duration: " + call.duration);

        PurchaseFragment fragment = new PurchaseFragment();
        fragment.call = this.call;
        // The same Call object, carrying its duration, is handed to PurchaseFragment.
        MainActivity.getInstance().showFragment(fragment);
    }

    @Override
    public void onStop() {
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder = null;
        }
        if (player != null) {
            player.release();
            DebugUtil.log("player set to null, onstop!");
            player = null;
        }

        super.onStop();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback end is the only way into PLAYED, so approval is reachable only after a full
        // playback.
        state = RecordState.PLAYED;
        updateState();
    }
}
