/*
 * Runs the "more" settings screen, which shows the app version and the current language and routes
 * taps to the device, alarm and about screens, a feedback email, or a language picker. Language
 * positions are shared with LocaleManager: the stored index selects a label from
 * mLanguageStringArray, and the wheel's selected position is written back. After a language is
 * chosen, the popup closes and the application's startHomeActivity is called.
 */
package com.calmetia.bleapp.bekooc;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.Logger;
import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.view.CycleWheelView;
import com.calmetia.bleapp.bekooc.utils.LocaleManager;

import java.util.ArrayList;
import java.util.List;

public class MoreActivity extends MyBaseActivity implements View.OnClickListener {

    private static final String TAG = MoreActivity.class.getName();
    private static final boolean D = true;

    private View mActivityView;
    private ImageView mivBack;
    private RelativeLayout mrlDevice;
    private RelativeLayout mrlAlarm;
    private RelativeLayout mrlLanguage;
    private TextView mtvLanguage;
    private TextView mtvVersion;
    private RelativeLayout mrlAbout;
    private RelativeLayout mrlFeedback;

    /**
     * An entry's position is the index read from and passed to LocaleManager, so reordering
     * entries changes which language each label selects; the index stored there must stay within 0
     * to 7.
     */
    private String[] mLanguageStringArray;
    /**
     * Rebuilt on each open of the language picker and read by the confirm button at click time.
     */
    PopupWindow mLanguagePopupWindow;


    @Override
    protected void initView() {
        View activityMainView = View.inflate(context, R.layout.activity_more, null);
        addViewToContainer(activityMainView);
        // Kept as the anchor view for showing the language popup at the bottom of the screen.
        mActivityView = activityMainView;

        mivBack = (ImageView) getView(R.id.ivBack);
        mrlDevice = (RelativeLayout) getView(R.id.rlDevice);
        mrlAlarm = (RelativeLayout) getView(R.id.rlAlarm);
        mrlLanguage = (RelativeLayout) getView(R.id.rlLanguage);
        mrlAbout = (RelativeLayout) getView(R.id.rlAbout);
        mrlFeedback = (RelativeLayout) getView(R.id.rlFeedback);

        mtvLanguage = (TextView) getView(R.id.tvLanguage);
        mtvVersion = (TextView) getView(R.id.tvVersion);

        mLanguageStringArray = new String[]{getString(R.string.auto), getString(R.string.english), getString(R.string.german)
                , getString(R.string.french), getString(R.string.italian)
                , getString(R.string.spanish), getString(R.string.dutch), getString(R.string.japanese)};
    }

    @Override
    protected void initValues() {
        Logger.info(TAG, "initValues");

        // Falls back to "1.0" when the package lookup throws; the feedback email subject later
        // reuses whatever text ends up here.
        String versionName = "1.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mtvVersion.setText(versionName);

        int languageIndex = LocaleManager.getInstance().getLanguageIndex(context);
        mtvLanguage.setText(mLanguageStringArray[languageIndex]);
    }

    @Override
    protected void initListeners() {
        mivBack.setOnClickListener(this);
        mrlDevice.setOnClickListener(this);
        mrlAlarm.setOnClickListener(this);
        mrlLanguage.setOnClickListener(this);
        mrlAbout.setOnClickListener(this);
        mrlFeedback.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate");

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (D) Logger.info(TAG, "onActivityResult, requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onClick(View v) {
        if (v == mivBack) {
            finish();
        } else if (v == mrlDevice) {
            startActivity(new Intent(context, DeviceInfoActivity.class));
        } else if (v == mrlAlarm) {
            startActivity(new Intent(context, AlarmListActivity.class));
        } else if (v == mrlLanguage) {
            showLanguagePopupWindow();
        } else if (v == mrlAbout) {
            startActivity(new Intent(context, AboutActivity.class));
        } else if (v == mrlFeedback) {
            exportSendEmail();
        }
    }

    @Override
    public void onResume() {
        if (D) Logger.info(TAG, "onResume");
        super.onResume();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (D) Logger.info(TAG, "onDestroy()");

    }


    /**
     * 发送邮件
     */
    private void exportSendEmail() {
        //发送评论邮件
        Intent i = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array of recipients, here the single address from resources.
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email)});
        // Bundles app name, displayed version, device brand, model and Android release into the
        // subject so feedback identifies its source.
        String emailSubject = getString(R.string.ui_email_subject) + ": "
                + getResources().getString(R.string.app_name)
                + " V" + mtvVersion.getText() + " " + Build.BRAND + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE
                + " ";
        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.ui_email_text));
        i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        // The message/rfc822 type asks for apps that handle email, and createChooser lets the user
        // pick one each time.
        i.setType("message/rfc822");

        startActivity(Intent.createChooser(i, getString(R.string.ui_email_select_mail_client)));

    }


    // 语言选择pop;
    public void showLanguagePopupWindow() {

        // Inflated without a parent because the PopupWindow, not the activity layout, hosts this
        // view.
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_rare, null, false);

        final CycleWheelView cwvValue = (CycleWheelView) contentView
                .findViewById(R.id.cwvValue);

        TextView tvSure = (TextView) contentView.findViewById(R.id.tvSure);
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wheel position is the language index saved through LocaleManager, matching
                // the label order of mLanguageStringArray.
                int realPosition = cwvValue.getSelection();
                LocaleManager.getInstance().setLanguage(context, realPosition);

                // The popup is dismissed before startHomeActivity is called on the application.
                mLanguagePopupWindow.dismiss();
                ((MyApplication) getApplication()).startHomeActivity();
            }
        });

        // Copies the labels into a list because setLabels takes a List rather than the array.
        List<String> labels = new ArrayList<String>();
        for (String str : mLanguageStringArray) {
            labels.add(str);
        }
        cwvValue.setLabels(labels);

        int languageIndex = LocaleManager.getInstance().getLanguageIndex(context);
        // Preselects the stored language so confirming without scrolling keeps the current choice.
        cwvValue.setSelection(languageIndex);

        // The last argument makes the popup focusable, so it takes touch and key input while it is
        // shown.
        mLanguagePopupWindow = new PopupWindow(contentView,
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);

        // 设置动画效果
        mLanguagePopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);

        // Anchored at the bottom of the activity view with no offset, filling the width and sized
        // to its content.
        mLanguagePopupWindow.showAtLocation(mActivityView, Gravity.BOTTOM, 0, 0);

    }
}
