/*
 * Loop that runs during a voice recording and polls the recorder about every 60 ms. It turns the
 * recorder's peak amplitude into a mic icon level, writes the elapsed seconds into the mic text,
 * and stops the recording once maxSeconds is reached. Shared state uses two locks: this object's
 * lock for the stop flag and counters, and micIconConfig.lock for the icon fields.
 */
package cc.view;

import android.media.MediaRecorder;

public class RecordingThread extends Thread
{
	final InputView view;
	/**
	 * Guards stopped, maxSeconds and elapsedSeconds, which other threads read or write.
	 */
	protected Object lock = new Object();
	protected boolean stopped = false;
	/**
	 * After this many seconds the recording is stopped and kept.
	 */
	protected long maxSeconds = 60;
	protected int elapsedSeconds = 0;
	
	protected RecordingThread(InputView backingView)
	{
		view = backingView;
	}
	
	public int getElapsedSeconds()
	{
		synchronized (lock)
		{
			return elapsedSeconds;
		}
	}

	// 应该同步互锁.	
	public void setStopped(boolean stopped_)
	{
		synchronized (lock)
		{
			stopped = stopped_;
		}
	}
	
	@Override
	public void run()
	{
		try
		{
			long start = System.currentTimeMillis();
			int oldLevel = -1;
			long elapsed, fitSeconds = 0;
			boolean stoped = false;
			
			while (true)
			{
				long max = 0;
				synchronized (lock)
				{
					// The flag is copied under the lock and then tested, so setStopped takes
					// effect on the next pass.
					stoped = this.stopped;
					max = this.maxSeconds;
				}
				
				if (stoped)
					return;
				boolean recording;
				int maxLevel = 0;
				synchronized (view.micIconConfig.lock)
				{
					maxLevel = view.micIconConfig.padding;
 					// padding serves as the highest icon level, and showIcon decides whether
 					// amplitude is sampled.
 					recording = view.micIconConfig.showIcon;
				}

				// 获取最大音量
				boolean refresh = false;
				int fitLevel = oldLevel;
				if (recording)
				{
					MediaRecorder mediaRecorder = view.recorder.getRecorder();
					if (mediaRecorder != null)
					{
						int soundValue = mediaRecorder.getMaxAmplitude();
						// Amplitude maps to 0..23 on a log scale, log10 times 10 minus 22, so 1000
						// gives 8 and the 32767 peak gives 23. newLevel scales that to
						// 0..maxLevel, e.g. 8*46/23 = 16.
						int level = (soundValue > 0 ? (int)(Math.log10(soundValue) * 10) : 0) - 22;
						if (level < 0) level = 0;
						else if (level > 23) level = 23;
						
						int newLevel = level * maxLevel / 23;
						
						// 音量级别改变时更新图标.
						if (oldLevel != newLevel)
						{
							synchronized (view.micIconConfig.lock)
							{
								view.micIconConfig.cornerRadius = newLevel;
							}
							fitLevel = newLevel;
							refresh = true;
						}
					}
				}
				
				// 计算持续时间.
				elapsed = (System.currentTimeMillis() - start) / 1000;
				// elapsed is in whole seconds, so the text and elapsedSeconds change at most once
				// a second.
				if (elapsed != fitSeconds) // 隔1秒取一次.
				{
					synchronized (view.micIconConfig.lock)
					{
						view.micIconConfig.text = String.format("已录音: %d 秒", elapsed);
						this.elapsedSeconds = (int)elapsed;
					}
					refresh = true;
					fitSeconds = elapsed;
				}
				
				// At the limit, the recording is stopped and kept under view.lock, and the thread
				// ends.
				if (elapsed >= max)
				{
					synchronized (view.lock)
					{
						view.stopRecording(true);
						return;
					}
				}
				if (refresh)
				{
					view.micView.requestRedraw();
				}
				
				// The 60 ms sleep paces polling; an interrupt lands in the empty catch and ends
				// the thread.
				Thread.sleep(60);
				oldLevel = fitLevel;
			}
		}
		catch (Exception e) { }
	}
}
