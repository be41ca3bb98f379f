/*
 * Displays a web page in its own activity, with a title bar and a back button that closes it. The
 * page URL and the title come from the starting intent's extras.
 */
package net.pririlor.infzmreader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows the page of extra URL under the title of extra TITLE.
 */
public class BrowserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cynerel_web);

		TextView mTvTitle = (TextView) findViewById(R.id.web_title);
		mTvTitle.setText(getIntent().getStringExtra("TITLE"));
		findViewById(R.id.web_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebView mWV = (WebView) findViewById(R.id.web_view);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another browser app.
		mWV.setWebViewClient(new WebViewClient());
		mWV.loadUrl(getIntent().getStringExtra("URL"));
	}
}
