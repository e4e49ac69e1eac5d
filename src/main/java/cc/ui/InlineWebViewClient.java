/*
 * Makes each followed link load in the same WebView; returning true marks the URL as handled so it
 * is not passed elsewhere.
 */
package cc.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class InlineWebViewClient extends WebViewClient {
	
	final ControlPanel owner;
	
	InlineWebViewClient(ControlPanel owner) {
		this.owner = owner;
	}

	@Override            
	public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	      view.loadUrl(url);                               
	      return true;       
	}

}
