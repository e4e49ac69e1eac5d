/*
 * Keeps the input bar in step with the typed text. On each change, under view.lock, it sizes the
 * edit box to one to three lines, relays out the bar when the line count changes, and enables Send
 * or More depending on whether there is text.
 */
package cc.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.FrameLayout;

import common.ui.TextSize;
import common.ui.UiStyle;

class InputTextWatcher implements TextWatcher
{
	protected final InputView view;
	
	InputTextWatcher(InputView backingView)
	{
		view = backingView;
	}
	
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    	synchronized (view.lock)
    	{
	        String content = "";
	        
	        if (view.inputEdit != null)
		        content = view.inputEdit.getText().toString();
	        int num = view.inputEdit.getLineCount();
	        // Growth stops at three lines; past that the box keeps its height.
	        num = (num > 3 ? 3 : num);
	        
	        if (num != view.barCount)
	        {
	        	view.barCount = num;
	        	float theSize = UiStyle.textSizeFor(TextSize.NORMAL);
	        	// Height is 2.5 text sizes plus 1.5 per extra line: with size 20, one line gives
	        	// 50 and three give 110.
	        	view.editHeight = (int)(theSize * 2.5) + (int)(theSize * 1.5) * (view.barCount - 1);
		
	        	FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)view.inputEdit.getLayoutParams();
	        	// diff is negative when the box grows, so topMargin drops by the same amount and
	        	// the bottom edge stays fixed: going from 50 to 80 gives diff -30.
	        	int diff = layout.height - view.editHeight;  // 编辑框提高的高度.
	        	layout.height = view.editHeight;
	        	layout.topMargin += diff;
	        	view.inputEdit.setLayoutParams(layout);
	        	view.layoutItems(true, false);
	        }
			
	        // Non-empty text enables Send and disables More; empty text flips both.
	        if ((content != null) && (content.length() > 0))
	        {
	        	view.sendItem.enabled = true;
	        	view.moreItem.enabled = false;
	        }
	        else
	        {
	        	view.sendItem.enabled = false;
	        	view.moreItem.enabled = true;
	        }
	        
        	view.postSimpleMessage(10001, null, 0);
    	}
    }

	@Override
	public void afterTextChanged(Editable s) {
		}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		}
}
