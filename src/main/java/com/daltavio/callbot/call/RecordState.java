/*
 * States of the record button, shared by RecordFragment and RecordButton.
 */
package com.daltavio.callbot.call;

public enum RecordState {
    READY,
    RECORDING,
    RECORDED,
    PLAYING,
    PAUSED,
    PLAYED
}
