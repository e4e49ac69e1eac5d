/*
 * Turns touch events on the input bar into button actions and bar state changes. Each event
 * arrives as a TouchEvent name in cmd with the TouchDetector in obj1 and is handled under
 * view.lock. DOWN presses the hit button and may start voice recording, MOVE switches the Trigger
 * button between send and cancel feedback, and UP ends recording and resets the buttons. CLICK
 * toggles modes and panels or sends the typed text. Handlers change InputView fields, then call
 * layoutItems or invalidate.
 */
package cc.view;

import cc.sync.AppClient;
import cc.sync.MessageType;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.ui.view.TouchDetector;
import common.ui.view.TouchEvent;
import common.util2.AndroidUtils;

class InputEventHandler implements RequestSender
{
	protected final InputView view;
	
	InputEventHandler(InputView backingView)
	{
		view = backingView;
	}
	
	// 处理输入栏上的触摸事件.
	@Override
	public Result send(String cmd, int userTag, long param1, Object obj1, long param2, Object obj2)
	{
		Result res = new Result();
		try
		{
			boolean update = false;
			// obj1 must be the TouchDetector; any other object throws here, the exception is
			// printed, and a cancelled Result is returned.
			TouchDetector det = ((TouchDetector)obj1);
			int xx = det.getLastX();
			int yy = det.getLastY();
			
			// Event names are matched against the TouchEvent constants, ignoring case.
			if (cmd.equalsIgnoreCase(TouchEvent.CLICK.toString()))
			{
				synchronized (view.lock)
				{
					InputButton item = view.hitItem(xx, yy);
					
					if (item != null)
					{
						// Voice mode hides both the tool chart and the emoji panel before a full
						// relayout.
						if (item.hasTag("Voice"))
						{
							view.inputType = InputMode.VOICE;
							view.chartVisible = false;
							view.emoTabVisible = false;
							view.layoutItems(true, true);
						}
						else if (item.hasTag("Text"))
						{
							view.inputType = InputMode.TEXT;
							view.chartVisible = false;
							view.layoutItems(true, true);
						}
						else if (item.hasTag("More"))
						{
							boolean relayout = true;
							view.chartVisible = !view.chartVisible;
							if (view.chartVisible)
							{
								// Opening the chart while the emoji panel is open passes false to
								// layoutItems; otherwise the bar is fully relaid out. Opening also
								// hides the soft keyboard.
								relayout = !view.emoTabVisible; 
								// 显示工具面板的同时, 需要关闭表情面板.
								view.emoTabVisible = false;
								AndroidUtils.setSoftKeyboardVisible(view.getContext(), view.inputEdit, false);
							}
							view.layoutItems(relayout, relayout);
						}
						else if (item.hasTag("Face"))
						{
							boolean relayout = true;
							// The emoji panel forces text mode and follows the More branch with
							// the two panels swapped.
							view.inputType = InputMode.TEXT;
							view.emoTabVisible = !view.emoTabVisible;
							if (view.emoTabVisible)
							{
								relayout = !view.chartVisible;
								view.chartVisible = false;
								AndroidUtils.setSoftKeyboardVisible(view.getContext(), view.inputEdit, false);
							}
							view.layoutItems(relayout, relayout);
						}
						else if (item.hasTag("Send"))
						{
							if (view.exMessageHandler != null)
							{
								// Runs only when exMessageHandler is set. Empty text sends
								// nothing; otherwise the text is encoded as GBK and queued under a
								// key built from the TEXT type, and the box is cleared only if
								// queueMessage accepts it.
								String text = view.inputEdit.getText().toString();
								if (text.length() > 0)
								{
									String evtName = MessageType.TEXT.toString();
									String key = view.buildContentKey(evtName, String.format("type:%s", evtName));
									
									if (AppClient.syncWorker.queueMessage(0L, key, text.getBytes("GBK")))
									{
										view.inputEdit.setText("");
										view.inputType = InputMode.TEXT;
										view.layoutItems(true, true);
									}
								}
							} 
						}
						else if (item.hasTag("Trigger"))
						{
							// Clicking Trigger stops recording and keeps it only after at least
							// one whole second; with no record task the count is 0, so it is
							// discarded.
							int count = (view.recordTask != null ? view.recordTask.getElapsedSeconds() : 0);
							view.stopRecording(count >= 1);
						}
						
						view.invalidate(); 
					}
					
					// Every click ends with all buttons back in NORMAL, undoing the PRESSED state
					// set on DOWN.
					for (InputButton it : view.items)
						it.state = ButtonState.NORMAL;
				}
			}
			else if (cmd.equalsIgnoreCase(TouchEvent.LONGPRESSED.toString()))
			{
				synchronized (view.lock)
				{
				}
			}
			else if (cmd.equalsIgnoreCase(TouchEvent.DOWN.toString()))
			{
				synchronized (view.lock)
				{
					InputButton item = view.hitItem(xx, yy);
					update = true;
					if (item != null)
					{
						// The hit button stays PRESSED until UP or CLICK resets it. On Trigger,
						// recording starts unless already running, and the mic prompt is set only
						// if startRecording set recording.
						item.state = ButtonState.PRESSED; 
						if (item.hasTag("Trigger") && (!view.recording))
						{
							view.startRecording();
							if (view.recording)
							{
								synchronized (view.micIconConfig.lock)
								{
									view.micIconConfig.showText = false;
									view.micIconConfig.text = "松开 发送";
									view.micIconConfig.textColor = 0xF0F0F0F0;
								}
							}
						}
					}					
				}
				res.complete = true;
			}
			else if (cmd.equalsIgnoreCase(TouchEvent.MOVE.toString()))
			{
				synchronized (view.lock)
				{
					InputButton item = view.hitItem(xx, yy);
					update = true;
					
					// A finger still over Trigger means release will send; anywhere else the label
					// and mic prompt switch to the cancel text in a reddish color, with showText
					// on.
					if ((item != null) && item.hasTag("Trigger"))
					{
						view.triggerItem.pressedText = "松开 发送";
						synchronized (view.micIconConfig.lock)
						{
							view.micIconConfig.showText = false;
							view.micIconConfig.text = "松开 发送";
							view.micIconConfig.textColor = 0xF0F0F0F0;
						}
					}
					else
					{
						view.triggerItem.pressedText = "松开 取消录音";
						synchronized (view.micIconConfig.lock)
						{
							view.micIconConfig.showText = true;
							view.micIconConfig.text = "松开 取消录音";
							view.micIconConfig.textColor = 0xF0F06030;
						}
					}
				}
				res.complete = true;
			}
			else if (cmd.equalsIgnoreCase(TouchEvent.STROKE.toString()))
			{
				synchronized (view.lock)
				{
				}
				res.complete = true;
				update = true;
			}
			else if (cmd.equalsIgnoreCase(TouchEvent.UP.toString()))
			{
				synchronized (view.lock)
				{
					// The release point is hit-tested again: letting go on Trigger keeps the
					// recording, letting go elsewhere discards it.
					if (view.recording)
					{ 
						// 将再检测一次...
						InputButton item = view.hitItem(xx, yy);
						if ((item != null) && item.hasTag("Trigger"))
							view.stopRecording(true);
						else view.stopRecording(false);
					}
					view.triggerItem.state = ButtonState.NORMAL;
					for (InputButton it : view.items)
						it.state = ButtonState.NORMAL;
					if (view.exMessageHandler != null)
						view.exMessageHandler.enqueue(13, view.screenRect, 0L);
				}
				res.complete = true;
				update = true;
			}
			
			// Only DOWN, MOVE, STROKE and UP set update; CLICK calls invalidate in its own branch
			// when a button was hit.
			if (update)
				view.invalidate();
		} catch (Exception e) { e.printStackTrace(); }
		
		// cancelled is set on every path, including after a caught exception.
		res.cancelled = true;
		return res;
	}
}
