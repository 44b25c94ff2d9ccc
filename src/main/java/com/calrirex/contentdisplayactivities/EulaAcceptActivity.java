/*
 * Shows the licence text bundled in the app's assets in a WebView. When the user taps accept or
 * decline, it stores that choice through UpgradeUtils and closes. onDestroy detaches and destroys
 * the WebView before the activity goes away.
 */
package com.calrirex.contentdisplayactivities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.calrirex.main.R;
import com.calrirex.util.UpgradeUtils;

public class EulaAcceptActivity extends Activity {

	private WebView mBrowser;
	private RelativeLayout mBrowserLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.eula_accept);

		mBrowser = (WebView) findViewById(R.id.webkit);
		mBrowserLayout = (RelativeLayout) findViewById(R.id.eulalayout);

		mBrowser.loadUrl("file:///android_asset/eula.html");

		Button acceptButton = (Button) findViewById(R.id.accept);
		Button declineButton = (Button) findViewById(R.id.decline);

		acceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Both buttons return RESULT_OK, so the choice itself is recorded only by the
				// saved accept or decline status.
				setResult(RESULT_OK);
				UpgradeUtils.saveEulaAcceptStatus(getApplicationContext());
				finish();
			}
		});

		declineButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(RESULT_OK);
				UpgradeUtils.saveEulaDeclineStatus(getApplicationContext());
				finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		if (mBrowser != null) {
			// Detach and destroy the WebView to avoid leaking it
			mBrowserLayout.removeView(mBrowser);
			mBrowser.setFocusable(true);
			mBrowser.removeAllViews();
			mBrowser.clearHistory();
			mBrowser.destroy();
		}

		super.onDestroy();
	}
}
