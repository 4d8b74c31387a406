/*
 * Shows the app's version on an about screen, with a back image that closes it. The base
 * activity's hooks split the work: initView inflates the layout and finds the two views,
 * initListeners wires the back image to onClick, and initValues fills in the version text. Both
 * later hooks read fields that only initView sets.
 */
package com.calmetia.bleapp.bekooc;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorravik.libs.utils.Logger;
import com.dorravik.libs.utils.MyBaseActivity;

public class AboutActivity extends MyBaseActivity implements OnClickListener {
	private static final String TAG = AboutActivity.class.getName();
	private static final boolean D = true;

	private ImageView mivBack;
	private TextView mtvVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D)
			Logger.debug(TAG, "onCreate");
	}

	@Override
	protected void initValues() {
		if (D)
			Logger.debug(TAG, "initValues");

		// Falls back to "1.0" when the package lookup throws; for example, a versionName of 2.3
		// shows as V2.3.
		String appVer = "1.0";
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			appVer = pinfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		mtvVersion.setText("V" + appVer);
	}

	@Override
	protected void initView() {
		View v = View.inflate(context, R.layout.activity_about, null);
		addViewToContainer(v);

		mivBack = (ImageView) getView(R.id.ivBack);
		mtvVersion = (TextView) getView(R.id.tvVersion);

	}

	@Override
	public void onResume() {
		if (D)
			Logger.debug(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Compares by identity, because this activity is the click listener only for mivBack.
		if (v == mivBack) {
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (D)
			Logger.debug(TAG, "onDestroy()");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Logger.debug(TAG, "onActivityResult, requestCode: " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void initListeners() {
		mivBack.setOnClickListener(this);
	}

	private void changeFragment(int iFragID) {
		
	}

}
