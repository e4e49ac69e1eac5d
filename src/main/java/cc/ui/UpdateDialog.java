/*
 * Offers an app update and picks install or download by checking whether the downloaded package
 * file already matches the expected checksum. setUpdateInfo must run before the dialog is shown,
 * because it also loads the installed package's info; without both infos onCreate dismisses at
 * once. onCreate collapses the standard title icon, lays out the app icon, name, message and two
 * version lines by id, then adds the install or download button. When the installed version code
 * is below the latest rank, an exit button replaces the postpone button and the dialog stops being
 * cancelable; otherwise the postpone button carries a prepared confirmation config.
 */
package cc.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import common.apkinfo.ApkInfo;
import common.apkinfo.DateTime;
import common.apkinfo.ValueParser;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.util.CrcUtil;

import icar.app.ECM.HCXY.R;

import java.io.File;

/**
 * 更新对话框
 */
public class UpdateDialog extends BaseDialog 
{

    protected String message = null;

    /**
     * These views are created only in onCreate; before then setMessage only stores the text.
     */
    protected TextView messageView = null;
    protected TextView currentVersionView = null;
    protected TextView latestVersionView = null;

    protected ActionTag installAction = null;
    protected ActionTag downloadAction = null;

    /**
     * These colors start as the inherited text color and are replaced from resources in the
     * constructor.
     */
    protected int titleColor2 = this.textColor;
    protected int textColor3 = this.textColor;
    protected int linkColor = this.textColor;

    /**
     * latestInfo comes from the caller, and currentInfo is looked up from the installed package
     * with the same package name.
     */
    protected ApkInfo latestInfo = null;
    protected ApkInfo currentInfo = null;

    /**********************************************************
     * 构造函数
     */
    public UpdateDialog(Context context, String title, boolean cancelable) 
    {
        super(context, title, cancelable);

        Resources res = context.getResources();
        titleColor2 = res.getColor(R.color.dialog_text_black);
        textColor3 = res.getColor(R.color.dialog_text);
        linkColor = res.getColor(R.color.dialog_text_blue);
    }


    /**********************************************************
     * 设置更新信息
     */
    public void setUpdateInfo(ApkInfo latest)
    {
    	latestInfo = latest;
    	// A null argument clears latestInfo but leaves currentInfo as it was.
    	if (latestInfo != null)
    		currentInfo = ApkInfo.fromInstalled(latestInfo.packageName, this.getContext());
    }

    /**********************************************************
     * 设置提示信息
     */
    public void setMessage(String message)
    {
        this.message = message;
        if (messageView != null)
        	messageView.setText(this.message);
    }

	/**********************************************************
	 * 设置安装动作
	 */
	public void setInstallAction(String tag, Object data) 
	{
		// The action is only stored; onCreate adds its button only when the file is ready to
		// install and this is set.
		installAction = new ActionTag(tag, data);
	}

	/**********************************************************
	 * 设置下载动作
	 */
	public void setDownloadAction(String tag, Object data) 
	{
		downloadAction = new ActionTag(tag, data);
	}

    /**********************************************************
     * 建立
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        try 
        {
        	// Both infos are required; dismiss followed by return stops any views from being
        	// built.
        	if (latestInfo == null || currentInfo == null)
        	{
        		this.dismiss();
        		return;
        	}
        	
        	// 是否安装
        	boolean isInstall = false;
        	// The file counts as ready to install only if it exists and its CRC equals
        	// latestInfo.checksum. In every other case the download path is used.
        	File file = new File(latestInfo.path);
        	if (file.exists())
        	{
        		long crc = CrcUtil.checksumFile(file);
        		isInstall = (crc == latestInfo.checksum);
        	}

        	//设置应用标题
        	this.title = String.format("更新: %s", (isInstall ? "安装" : "下载"));
        	// The title names the chosen path, install or download.
        	this.titleLabel.setText(this.title);

        	// 清除标题图标
            int arg = ((int)UiStyle.textSizeFor(TextSize.NORMAL)) / 8;
            // The standard title icon is collapsed to zero size and cleared, and the app icon is
            // shown in the content area instead.
            LayoutParams tlayout = (LayoutParams)titleIcon.getLayoutParams();
            tlayout.width = 0;
            tlayout.height = 0;
            titleIcon.setLayoutParams(tlayout);
            titleIcon.setImageDrawable(null);
            
            // 应用图标
            ImageView appIcon = new ImageView(this.getContext());
            // Ids 98 to 102 tie the layout together: the name sits right of the icon, the message
            // below the icon, the installed version below the message, and the latest version
            // below that.
            appIcon.setId(98);
            // The icon side is 2.5 big text sizes, so 40 px gives 100 px. Margins use arg, an
            // eighth of the normal size, so 32 px gives 4 px.
            int wh = (int)(UiStyle.textSizeFor(TextSize.BIG) * 2.5);
            LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layout.width = wh;
            layout.height = wh;
            layout.setMargins(arg, arg, arg, arg);
            layout.addRule(RelativeLayout.ALIGN_LEFT);
            appIcon.setLayoutParams(layout);
            // The installed app's icon is used when the latest info has no icon.
            appIcon.setImageDrawable(latestInfo.icon != null ? latestInfo.icon : currentInfo.icon);
            contentBar.addView(appIcon);
            
            // 应用名称
            TextView appName = new TextView(this.getContext());
            float aSize = UiStyle.textSizeFor(TextSize.BIG);
            appName.setId(99);
            appName.setText(String.format("%s %s", latestInfo.label, latestInfo.versionName));
            appName.setTextSize(TypedValue.COMPLEX_UNIT_PX, aSize);
            appName.setTextColor(this.titleColor);
            layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The name takes the icon's height and is centered vertically, so it lines up with the
            // icon.
            layout.height = wh;
            layout.setMargins(arg, arg, arg, arg);
            layout.addRule(RelativeLayout.RIGHT_OF, 98);
            appName.setLayoutParams(layout);
            appName.setGravity(Gravity.CENTER_VERTICAL);
            contentBar.addView(appName);
            
        	//设置提示消息
            float msgSize = UiStyle.textSizeFor(TextSize.MEDIUM);
            messageView = new TextView(this.getContext());
            messageView.setId(100);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, msgSize);
            messageView.setTextColor(textColor);
            messageView.setText(this.message);
            layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layout.setMargins(arg, arg, arg, arg);
            layout.addRule(RelativeLayout.BELOW, 98);
            messageView.setLayoutParams(layout);
            contentBar.addView(messageView);
            

        	//设置已安装版本
            float cvSize = UiStyle.textSizeFor(TextSize.SMALL);
            currentVersionView = new TextView(this.getContext());
            currentVersionView.setId(101);
            currentVersionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cvSize);
            currentVersionView.setTextColor(textColor3);
            layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layout.addRule(RelativeLayout.BELOW, 100);
            currentVersionView.setLayoutParams(layout);
            contentBar.addView(currentVersionView);

        	//设置最新版本
            float lvSize = UiStyle.textSizeFor(TextSize.SMALL);
            latestVersionView = new TextView(this.getContext());
            latestVersionView.setId(102);
            latestVersionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lvSize);
            latestVersionView.setTextColor(linkColor);
            layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layout.addRule(RelativeLayout.BELOW, 101);
            latestVersionView.setLayoutParams(layout);
            contentBar.addView(latestVersionView);
            
            // 设置动作按钮
            int width = (int)Math.min((UiStyle.screenWidth / 3), UiStyle.textSizeFor(TextSize.BIG) * 4);
            
            // The installed line shows the version name and the size formatted by ValueParser.
            String version = String.format("已装版本:%s  大小:%s", 
            		currentInfo.versionName,
            		ValueParser.formatSize(currentInfo.size),
            		new DateTime(currentInfo.lastModified).formatDateIso());
    		currentVersionView.setText(version);

            version = String.format("最新版本:%s  大小:%s", latestInfo.versionName,
            		ValueParser.formatSize(latestInfo.size));
            latestVersionView.setText(version);
            
            // The button width is the smaller of a third of the screen and four big text sizes, so
            // 1080 px and 40 px give 160. If the chosen path has no action, no primary button is
            // added.
            if (isInstall)
            {
            	if (installAction != null)
                    addButton("这就安装", width, LayoutParams.WRAP_CONTENT, installAction.tag, installAction.data);
            }
            else
            {
            	if (downloadAction != null)
                    addButton("马上下载", width, LayoutParams.WRAP_CONTENT, downloadAction.tag, downloadAction.data);
            }
            
            // A rank of 0 or less turns off the forced path. Rank 12 with installed code 10 shows
            // an exit button and makes the dialog non-cancelable.
            if (latestInfo.rank > 0 && currentInfo.versionCode < latestInfo.rank)
            {
            	addButton("退出应用", width, LayoutParams.WRAP_CONTENT, "System.Exit", null);
            	// setCancelable(false) on an Android dialog stops the back key from dismissing it.
            	this.setCancelable(false);
            }
            else
            {
            	// The postpone button's data is this DialogConfig. Its positive action carries the
            	// "Dialog.Close" tag with this dialog as its data.
            	DialogConfig dlg = new ConfigFactory().newDialogConfig();
            	dlg.title = "取消确认";
            	dlg.subMessage = String.format("确认现在不%s吗？", (isInstall ? "安装" : "下载"));
            	dlg.message = String.format("%s最新版本为%s。\n安装最新版本有助于使用最新的功能和感受更好的用户体验！",
                		latestInfo.label,
               		 latestInfo.versionCode);
            	dlg.positiveAction = new ActionTag("Dialog.Close", this);
            	dlg.positiveText = "是的";
            	dlg.negativeText = "回去再看看";
            	// The "Dialog.Confirm" tag is passed with the prepared config as the button's
            	// data.
            	addButton("以后再说", width, LayoutParams.WRAP_CONTENT, "Dialog.Confirm", dlg);
            }
        }
        catch (Exception e) 
        {
            // An exception is only printed, and views added before it stay in place.
            e.printStackTrace();
        }
    }
}
