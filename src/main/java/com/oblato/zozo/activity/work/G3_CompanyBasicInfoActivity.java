/*
 * Shows a company's basic information page. On creation it asks the server for that company's
 * HTML, wraps the returned text with WebContentMgr's company pattern and renders the result in the
 * web view.
 */
package com.oblato.zozo.activity.work;

import android.os.Bundle;
import android.webkit.WebView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.interf.WebMgrTextCompletion;
import com.oblato.zozo.manager.WebContentMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.g3_activity_company_basic_info)
public class G3_CompanyBasicInfoActivity extends BackActivity {
    
    @ViewById WebView webview;
    
    /**
     * The company to show; 0 or a negative value means no request is sent and the web view stays
     * empty.
     */
    @Extra long comid;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        webFetchHtml();
    }
    
    private void webFetchHtml() {
        if (comid > 0) {
            
            showProgressBar(true);
            
            RequestParams params = new RequestParams();
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("comid", comid);
            
            WebMgr.instance().request_CompanyHtml(params, new WebMgrTextCompletion() {
                
                @Override
                public void parseText(String str, int error) {
                    
                    // The progress bar is hidden on every reply, including one with no text.
                    showProgressBar(false);
                    
                    // A null or empty reply leaves the page blank, and no error message is shown.
                    if (str != null && str.length() > 0) {
                        // A null base URL and UTF-8 encoding load the wrapped HTML as a standalone
                        // page.
                        webview.loadDataWithBaseURL(null, WebContentMgr.instance().comBasicPatternedWithContent(G3_CompanyBasicInfoActivity.this, str), "text/html", "UTF-8",null);
                    }
                }
                
                @Override
                public void done() {
                    
                }
            });
        }
    }
    
}
