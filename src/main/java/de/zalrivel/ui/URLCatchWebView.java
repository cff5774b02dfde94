/*
 * WebView that hands any URL containing the text openExternal=1 to the system through an
 * ACTION_VIEW intent instead of loading it. Both loadUrl overloads and postUrl apply the same
 * check before delegating to WebView. For postUrl, the post data is dropped when the URL is handed
 * off.
 */
package de.zalrivel.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import java.util.Map;

public class URLCatchWebView extends WebView {

    public URLCatchWebView(Context context) {
        super(context);
    }

    public URLCatchWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public URLCatchWebView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {

        // A null URL is ignored here rather than passed on to WebView.
        if (url != null) {
	        if (checkIfModalURL(url)) {
	        	openModal(url);
	        } else {
	            super.loadUrl(url, additionalHttpHeaders);
	        }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.webkit.WebView#loadUrl(java.lang.String)
     */
    @Override
    public void loadUrl(String url) {
    	if (checkIfModalURL(url)) {
    		openModal(url);
    	} else {
    		super.loadUrl(url);
    	}
	}

    @Override
    public void postUrl(String url, byte[] postData) {
    	if (url != null) {
	    	if (checkIfModalURL(url)) {
	    		openModal(url);
	    	} else {
		        super.postUrl(url, postData);
	    	}
        }
    }
   
    private boolean checkIfModalURL(String url) {
    	// Plain substring test anywhere in the URL, in the path or the query alike.
    	return url.contains("openExternal=1");
	}
    
    /**
     * Starts the intent from the view's own context, so another app that handles the URI opens it.
     */
    private void openModal(String urlString) {     
    	Log.d("openModal", "d"+urlString);
    	Intent i = new Intent(Intent.ACTION_VIEW);
    	i.setData(Uri.parse(urlString));
    	getContext().startActivity(i);
    } 

}
