/*
 * Shows a web page in a WebView where the user browses to an .m3u playlist link, whose URL is
 * handed back to the calling activity as the "url" extra with RESULT_OK. onCreate sets up an
 * uncached WebView and posts message 0, and the handler then loads a start page chosen by device
 * model and installs the client that intercepts every navigation. A chrome client shows the
 * progress bar while a page loads. Back steps through history, or cancels with RESULT_CANCELED
 * once there is nothing left to go back to.
 */
package net.pelbetro.inettvplayer;

import android.app.Activity;
import android.content.Intent;
import android.innoapi.InnoApi;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class DownloadWebpageActivity extends Activity { 
    static final String TAG="DownloadWebpageActivity";
    static final boolean DEBUG=false;
    
    private ProgressBar webprogress;
    private WebView webview;
    private webChromeClient webchrome_client=new webChromeClient();
    private boolean mInLoad = false;
    
    /**
     * Start page used on Atlanta models, also checked by onKeyDown to cancel when Back is pressed
     * on it.
     */
    private final String ATLANTA_URL = "http://market-one.example/iptv/index.html";
    /**
     * Start page used on Korax models.
     */
    private final String KORAX_URL = "http://www.g5.vendor-two.example/iptvlist.htm";
    
    /**
     * Runs on the main thread because the handler is created there, so WebView calls in it are
     * allowed.
     */
    private Handler mLoadPageHandler = new Handler() {
        /**
         * 0 loads the start page, 1 opens the URL in msg.obj with an external viewer.
         */
        public void handleMessage(Message msg) {

            // Korax is checked first, so a device matching both loads the Korax page; when neither
            // matches nothing is loaded, but the client is still installed.
            if(msg.what==0) {
            	if (isKoraxModel())
            		webview.loadUrl(KORAX_URL);
            	else if(isAtlantaModel())
            		webview.loadUrl(ATLANTA_URL);
                webview.setWebViewClient(new TVAppWebViewClient());
            }
            else if (msg.what==1) {
            	String path = (String)msg.obj;
            	Intent intent = new Intent(Intent.ACTION_VIEW);
    			// The activity is started from the application context, which is not an activity,
    			// so Android requires FLAG_ACTIVITY_NEW_TASK.
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			intent.setData(Uri.parse(path));
    			DownloadWebpageActivity.this.getApplicationContext().startActivity(intent);
            }

            super.handleMessage(msg);
        }

    };    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_webpage);
        
        webprogress=(ProgressBar)this.findViewById(R.id.webprogress);
    	webview = (WebView)findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Caching is disabled and history, form data and cache are cleared so each session starts
        // fresh and Back cannot reach earlier sessions.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); 	
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setVisibility(WebView.VISIBLE);
        webview.setFocusable(true);
        webview.clearHistory();
        webview.clearFormData();
        webview.clearCache(true);
        webview.setWebChromeClient(webchrome_client);
        // Posting defers the first load until after onCreate returns.
        mLoadPageHandler.sendEmptyMessage(0);
    }
    
    /**
     * Shows the bar when progress first drops below 100 while hidden, then hides it at 100 and
     * gives the WebView focus so key events reach the page, e.g. 10 shows it, 60 updates it and
     * 100 hides it.
     */
    private class webChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            if (progress < 100 && webprogress.getVisibility() == ProgressBar.GONE) {
                if (!mInLoad) {
                    mInLoad = true; 
                } 	    	           	
                webprogress.setVisibility(ProgressBar.VISIBLE);
            }   
            webprogress.setProgress(progress);
            if (progress == 100) {
                if (mInLoad) {
                    mInLoad = false;
                } 
                webprogress.setVisibility(ProgressBar.GONE);           
                if (!view.hasFocus()) {
                    view.requestFocus();
                }
            }           
        }
    }
    
    private class TVAppWebViewClient extends WebViewClient {
        
    	@Override
    	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
    		return super.shouldOverrideKeyEvent(view, event);
    	}
    	
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
           
           // A playlist link is returned to the caller instead of being loaded
           if(url!=null && url.endsWith(".m3u")) {
               // Reuses the launching intent as the result, so the caller gets its own extras back
               // plus "url"; the match is case-sensitive, so ".m3u8" links are loaded as ordinary
               // pages.
               Intent resultIntent = getIntent();
               resultIntent.putExtra("url",url);
               setResult(Activity.RESULT_OK,resultIntent);
               finish();           
           }
           else {
               if (isKoraxModel()) {
            	   // On Korax models only this exact URL is opened by an external viewer through
            	   // message 1 instead of inside the WebView.
            	   if ("http://www.vendor-two.example/".equals(url)) {
            		   Message msg = mLoadPageHandler.obtainMessage(1,url);
            		   mLoadPageHandler.sendMessage(msg);
            	   } else {
            		   webview.loadUrl(url);   
            	   }
               } else
            	   webview.loadUrl(url);   
           }	    	
           // Returning true stops the WebView from navigating by itself, so every page load goes
           // through the explicit loadUrl calls above.
           return true;
	    }
    
	    @Override
	    public void onPageFinished(WebView wv, String url) {
	            super.onPageFinished(wv, url);
	    }

    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebBackForwardList mWebBackForwardList;
        WebHistoryItem mCurrentWebHistoryItem;
        int mCurrent;    	  
                	
        if (webview != null) {
            // With history available, Back first checks whether the current page is the Atlanta
            // start page at a non-zero index and, if so, cancels and finishes; goBack still runs
            // and the key is consumed.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
               mWebBackForwardList = webview.copyBackForwardList();
               mCurrent = mWebBackForwardList.getCurrentIndex();
			   if (0 != mCurrent && -1 != mCurrent) {
              		 mCurrentWebHistoryItem = mWebBackForwardList.getItemAtIndex(mCurrent);
                	 Log.d(TAG, "get URL = " + mCurrentWebHistoryItem.getUrl());
	            	 if (mCurrentWebHistoryItem.getUrl().equals(ATLANTA_URL))
					 {
	            		 setResult(Activity.RESULT_CANCELED,getIntent());
	                     finish();
					 }
               }
                
               webview.goBack();
               return true;
            }
        
            else if (keyCode == KeyEvent.KEYCODE_BACK) {
            	// Without history, Back cancels with the launching intent and then also reaches
            	// super.onKeyDown.
            	setResult(Activity.RESULT_CANCELED,getIntent());
                finish();
           }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * True only when the model property, the InnoApi model name and the InnoApi buyer code match
     * one of the four listed combinations; a missing or empty model property gives false.
     */
    private boolean isAtlantaModel() {
    	boolean bIs = false;
    	String szModelName = SystemProperties.get("ro.product.model");
    	if (null != szModelName && !szModelName.equals("")) {
    		InnoApi inno = InnoApi.getInstance();
    		if ((szModelName.equals("ITS10BR") && inno.getModelName().equals("ITS10BR") &&
    				inno.getBuyerCode().equals("23002")) ||
    			(szModelName.equals("ITH10CI") && inno.getModelName().equals("ITS40BR") &&
    					inno.getBuyerCode().equals("24006")) ||
    			(szModelName.equals("ITH10BR") && inno.getModelName().equals("ITS40BR") &&
        				inno.getBuyerCode().equals("4034")) ||
        		(szModelName.equals("G4S110E") && inno.getModelName().equals("G4S-110E") && 
        				inno.getBuyerCode().equals("24201")))
    			bIs = true;
    	}
    	return bIs;
    }

    /**
     * True only when the ro.buyer.name property is exactly "hitech".
     */
    private boolean isKoraxModel() {
    	boolean bIs = false;
    	String szBuyerName = SystemProperties.get("ro.buyer.name");
    	if (null != szBuyerName && szBuyerName.equals("hitech")) {
    		bIs = true;
    	}
    	return bIs;
    }
}
