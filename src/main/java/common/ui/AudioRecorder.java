/*
 * Records microphone audio as AMR narrowband into a file using Android's MediaRecorder.
 * startRecording first ends any running session, then picks the output file and builds,
 * configures, prepares and starts a new recorder. stopRecording stops and releases the recorder
 * and clears the field. A named file's path is built from outputDir, so setOutputDir must be
 * called first.
 */
package common.ui;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {
	private MediaRecorder recorder = null;

	private File outputDir;

	private File outputFile = null;

	public MediaRecorder getRecorder() {
		return this.recorder;
	}

	public void setOutputDir(String path) {
		this.outputDir = new File(path);
	}

	public File getOutputFile() {
		return this.outputFile;
	}

	/**
	 * start recording audio from the microphone into the output file
	 * 
	 * @return - the operation result
	 */
	public boolean startRecording(String fileName) {
		boolean success = true;
		try {
			stopRecording();

			if (fileName != null && fileName.length() > 0) {
				this.outputFile = new File(String.format("%s/%s", this.outputDir.getAbsolutePath(),
				        fileName));
			} else {
				// A null or empty name gets a unique tmp_*.amr file in outputDir.
				this.outputFile = File.createTempFile("tmp_", ".amr", this.outputDir);
			}
			this.recorder = new MediaRecorder();
			this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

			this.recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			// Caps the output at 512 * 1024 = 524288 bytes.
			this.recorder.setMaxFileSize(512 * 1024);

			this.recorder.setOutputFile(this.outputFile.getAbsolutePath());
			this.recorder.prepare();
			this.recorder.start();
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	/**
	 * stop capturing audio data and release the recorder if available
	 */
	public boolean stopRecording() {
		boolean success = false;
		try {
			if (this.recorder != null) {
				this.recorder.stop();
				this.recorder.release();
				// The field is cleared only when stop and release both succeed; otherwise it keeps
				// the old recorder.
				this.recorder = null;
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
}
