/*
 * Runs a recording session on its own thread. It starts recording to the owner's file name through
 * the owner's popup, then polls about every 60 ms, turning the recorder's peak amplitude into a
 * 0-10 level and elapsed time into whole seconds, and enqueues prompt-update actions when either
 * changes. requestStop, cancel and the time limit end the session by setting doneMode under lock.
 * The loop then stops the recorder, keeps or deletes the file, and enqueues a hide action.
 */
package common.ui.view;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

import common.apkinfo.ActionItem;

class VoiceRecordThread extends Thread {
    final VoiceRecorderView owner;
    protected boolean stopRequested = false;
    protected int doneMode = -1;            //-1 keeps recording; 1 keeps the file, any other value deletes it.
    //shared value:
    protected Object lock = new Object();

    public VoiceRecordThread(VoiceRecorderView owner) {
        this.owner = owner;
        synchronized (lock) {
            stopRequested = false;
            doneMode = -1;
        }
    }

    /**
     * Sets mode 0, so the loop stops and deletes the recorded file.
     */
    public void requestStop() {
        synchronized (lock) {
            stopRequested = true;
            doneMode = 0;
        }
    }

    /**
     * Sets mode 1, so the loop stops and keeps the file. It does not set stopRequested.
     */
    public void cancel() {
        synchronized (lock) {
            doneMode = 1;
        }
    }

    @Override
    public void run() {
        //UPDATE POPUP prompt text
        long bg = System.currentTimeMillis();
        try {
            owner.popup.setOutputDir(ViewElement.defaultText);
            boolean started = owner.popup.startRecording(owner.fileName);
            int prev_level = -1;
            boolean stop_flag = false;
            long prev_time = 0;
            while (!stop_flag) {
                // If recording never started, the loop only hides the prompt and returns.
                if (!started) {
                    ActionItem task = new ActionItem("", "Prompt.Show",
                            "VioceRecorder", "hide");
                    if (ViewElement.themeCache != null) {
                        // Each enqueued action is tagged with the owner name and element id joined
                        // by "::".
                        task.parentId = String.format("%s::%s", owner.ownerName, owner.elementId);
                        ViewElement.themeCache.enqueue(ViewElement.viewCount, task, 0);
                    }
                    return;
                }
                long curr_time = (System.currentTimeMillis() - bg) / 1000;
                MediaRecorder r = owner.popup.getRecorder();
                int curr_level;
                if (r != null) {
                    int amplitude = r.getMaxAmplitude();
                    // Converts the peak amplitude to a rough decibel figure, then maps 22..45 onto
                    // 0..10. For example, amplitude 10000 gives 40, then 18, then level 7.
                    int decibel = amplitude > 0 ? (int) (Math.log10(amplitude) * 10) : 0;
                    decibel -= 22;
                    if (decibel < 0) {
                        decibel = 0;
                    } else if (decibel > 23) {
                        decibel = 23;
                    }
                    curr_level = decibel * 10 / 23;
                    // prev_level starts at -1, so the first reading always sends an update.
                    if (prev_level != curr_level) {
                        ActionItem task = new ActionItem("", "Prompt.Update",
                                "VioceRecorder", String.format("[!attr!][!attr!][!attr!]%d", curr_level));
                        if (ViewElement.themeCache != null) {
                            task.parentId = String.format("%s::%s", owner.ownerName, owner.elementId);
                            ViewElement.themeCache.enqueue(ViewElement.viewCount, task, 0);
                        }
                    }
                } else {
                    // With no recorder, the last level is kept so no spurious change is reported.
                    curr_level = prev_level;
                }
                // Sends the elapsed-seconds text only when a new whole second is reached, starting
                // from 1.
                if (curr_time > prev_time) {
                    ActionItem task = new ActionItem("", "Prompt.Update",
                            "VioceRecorder", String.format("[!attr!]已录音%d秒[!attr!][!attr!]", curr_time));
                    if (ViewElement.themeCache != null) {
                        task.parentId = String.format("%s::%s", owner.ownerName, owner.elementId);
                        ViewElement.themeCache.enqueue(ViewElement.viewCount, task, 0);
                    }
                    if (curr_time >= owner.maxSeconds) {
                        synchronized (lock) {
                            // At the time limit, the session ends with mode 0 (delete) if the
                            // owner is cancelled, and mode 1 (keep) otherwise.
                            doneMode = owner.cancelled ? 0 : 1;
                        }
                    }
                } else {
                    curr_time = prev_time;
                }
                int mode;
                synchronized (lock) {
                    stop_flag = stopRequested;
                    mode = doneMode;
                }
                // Any mode of 0 or more ends the session. requestStop always sets one, so the stop
                // flag alone never ends the loop without this cleanup.
                if (mode >= 0) {
                    owner.popup.stopRecording();
                    Log.w("StopRecording", String.format("doneMode = %d", mode));
                    // Every mode other than 1 discards the recording.
                    if (mode != 1) {
                        try {
                            File file = owner.popup.getOutputFile();
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                        } catch (Exception ext) {
                            ext.printStackTrace();
                        }
                    }
                    ActionItem task = new ActionItem("", "Prompt.Show",
                            "VioceRecorder", "hide");
                    if (ViewElement.themeCache != null) {
                        task.parentId = String.format("%s::%s", owner.ownerName, owner.elementId);
                        ViewElement.themeCache.enqueue(ViewElement.viewCount, task, 0);
                    }
                    return;
                }
                if (!stop_flag) {
                    Thread.sleep(60);
                }
                prev_time = curr_time;
                prev_level = curr_level;
            }
        } catch (Exception ex) {
        }
    }
}
