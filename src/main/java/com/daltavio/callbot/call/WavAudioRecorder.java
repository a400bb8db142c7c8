package com.daltavio.callbot.call;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.daltavio.callbot.util.DebugUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records mono 16-bit PCM from the microphone into a WAV file at the output path. The samples are
 * read on a thread of their own, and the RIFF header's sizes are filled in by stop().
 */
public class WavAudioRecorder {

    /**
     * The one rate that every device's AudioRecord accepts.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int HEADER_SIZE = 44;

    private String outputFile;
    private AudioRecord audioRecord;
    private RandomAccessFile output;
    private int bufferSize;
    private int dataSize;
    private Thread thread;
    private volatile boolean recording;

    public void setOutputFile(String path) {
        outputFile = path;
    }

    public void prepare() {
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            output = new RandomAccessFile(outputFile, "rw");
            output.setLength(0);
            // The sizes stay 0 until stop() knows them.
            output.write(header(0));
        } catch (IOException e) {
            DebugUtil.logError(e);
        }
    }

    public void start() {
        dataSize = 0;
        recording = true;
        audioRecord.startRecording();

        thread = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[bufferSize];
                while (recording) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        try {
                            output.write(buffer, 0, read);
                            dataSize += read;
                        } catch (IOException e) {
                            DebugUtil.logError(e);
                        }
                    }
                }
            }
        });
        thread.start();
    }

    public void stop() {
        recording = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            DebugUtil.logError(e);
        }
        audioRecord.stop();

        try {
            output.seek(0);
            output.write(header(dataSize));
            output.close();
        } catch (IOException e) {
            DebugUtil.logError(e);
        }
    }

    /**
     * Stops first when still recording.
     */
    public void release() {
        if (recording) {
            stop();
        }
        audioRecord.release();
    }

    private static byte[] header(int dataSize) {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(HEADER_SIZE - 8 + dataSize).put("WAVE".getBytes());
        // PCM, one channel, two bytes a sample
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataSize);
        return header.array();
    }
}
