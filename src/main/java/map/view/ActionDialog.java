/*
 * Shows a list of records in a borderless, semi-transparent dialog and reports the one the user
 * picks. The constructor sets up the window, and onCreate wires the viewList to a DialogHandler.
 * When that handler receives a selection it stores it in selected and calls fireCallback.
 * fireCallback hands the data given to setListener to the listener, then closes the dialog.
 */
package map.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.ui.TextSize;
import common.ui.UiStyle;

import icar.app.ECM.HCXY.R;

import java.util.ArrayList;

public class ActionDialog extends Dialog {
        private ArrayList items = null;
        private viewList listView = null;
        private TextView tipView = null;
    
        //绘制
        private String title = null;
        //回调
        private CallbackListener listener = null;
    /**
     * Passed unchanged to the listener's onAdded; it is set together with the listener in
     * setListener.
     */
    private Object data = null;
    //事件
    common.apkinfo.Record selected = null;

        //配色
        private int backgroundColor = common.ui.UiStyle.defaultStyle.background;
        private int textColor = common.ui.UiStyle.defaultColor;
        protected int accentColor = common.ui.UiStyle.defaultStyle.textSelected;
        
        //同步
        private DialogHandler handler = new DialogHandler(this);
    
        public ActionDialog(Context context, String title) {
            super(context,R.style.dialog);
        
            this.setup(title);
        }
    
        
    public common.apkinfo.Record getSelected() {
        return selected;
    }
    
    /**
     * Runs after DialogHandler has stored the selection, so getSelected is meaningful from here
     * on. The dialog is dismissed even when no listener is registered.
     */
    final void fireCallback(){
        //通知
        if (this.listener != null){
            this.listener.onAdded(this.data);
        }
        
        this.dismiss();
    }
        
        public void setup(String title){
            // Must come before setContentView, because Android throws if a window feature is
            // requested once content is set; calling setup a second time would therefore fail.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
            this.setContentView(R.layout.dlg_action);
            
            Window window = this.getWindow();
            // Dimming of the screen behind is turned off and the dialog itself is drawn at 90%
            // opacity instead.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);  
            WindowManager.LayoutParams lp = window.getAttributes();  
            lp.alpha = 0.9f;
            
            window.setAttributes(lp);
            
            this.setCanceledOnTouchOutside(true);
            this.title = title;  
        }
    
        /**
         * May be called before or after onCreate. Before, the list is only held and applied when
         * the view is built; after, it is pushed straight to the existing list view.
         */
        public void setItems(ArrayList items){
        this.items = items;
        
        if (this.listView != null) {
            this.listView.setItems(items);
        }
    }
        
        public void setListener(CallbackListener listener, Object data){
            this.listener = listener;
            this.data = data;
        }
    
    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            LinearLayout panel = (LinearLayout)findViewById(R.id.dlg_action_view); 
            panel.setBackgroundColor(backgroundColor);
            
            // Example: if the normal text size is 20 px, textSize is 40 and margin 20, so the list
            // margin becomes (20, 5, 20, 5, 10, 40).
            float textSize = 2.0f * common.ui.UiStyle.textSizeFor(TextSize.NORMAL);
            int margin = (int)textSize / 2;
            
            tipView = (TextView)findViewById(R.id.dlg_action_tip);
            // size in raw pixels
            tipView.setTextSize(0, common.ui.UiStyle.textSizeFor(TextSize.MEDIUM));
            tipView.setText(this.title);
            tipView.setTextColor(this.textColor);
            
            listView = (viewList)findViewById(R.id.dlg_action_list);
            listView.setListBackground(backgroundColor);
            listView.setItemColors(UiStyle.defaultStyle.background, UiStyle.defaultStyle.backgroundSelected);
            listView.setTextColors(textColor, accentColor);
            listView.setDividerColor(UiStyle.defaultStyle.menuBorder);
            listView.setMargin(new common.ui.Margin(margin, margin/4, margin, margin/4, margin/2, (int)textSize));
            listView.setItems(items);
            // Gives the list the DialogHandler, whose message 100 is what sets selected and fires
            // the callback.
            listView.setHandler(handler);
            
            // With no items the list is taken out of the panel, leaving only the title text.
            if (items == null || items.size() == 0){
                panel.removeView(listView);
            }
        }

}
