/*
 * Lets the user pick a temperature preset for one probe from a grid of meat models, then apply it
 * to that probe or clear the probe. initView reads the probe index and the current model (sent as
 * JSON) from the intent extras. initValues then loads the stored meat list into the grid adapter
 * and marks the incoming model. Adding and editing presets happen in other activities started for
 * a result, and onActivityResult feeds the returned model back into the adapter. Set and remove go
 * through the temp manager held by TempMonitorManager and then close the screen.
 */
package com.calmetia.bleapp.bekooc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.JsonUtils;
import com.dorravik.libs.utils.Logger;
import com.dorravik.libs.utils.MyBaseActivity;
import com.calmetia.bleapp.bekooc.adapter.TemperatureSetGridAdapter;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;

import java.util.ArrayList;

public class DesiredTempManagerActivity extends MyBaseActivity implements View.OnClickListener {
    private final static String TAG = DesiredTempManagerActivity.class.getName();
    private final static boolean D = true;

    private View mActivityView;
    // 创建活动
    public static final int REQUEST_ADD_MEAT = 220;
    // 编辑活动
    public static final int REQUEST_MODIFY_MEAT = 221;

    // Request Enable Bluetooth
    public static final int REQUEST_ENABLE_BT = 1;

    /**
     * Message code handled by mHandler; its case currently takes no action.
     */
    private static final int TIMER_FIRE = 2;

    private static final int LIMIT_SECOND = 3;

    // 传入参数
    public static final String EXTRA_SELECT_MODEL = "EXTRA_SELECT_MODEL";
    /**
     * The key string differs from the constant name. initView reads it with getInt, which gives 0
     * when the key is absent, so a missing extra selects the first probe.
     */
    public static final String EXTRA_SELECT_PROBE = "SELECT_PROBE";
    /**
     * Zero-based probe index; the title shows it plus one, so index 0 is shown as probe 1.
     */
    private int mSelectProbe;
    /**
     * Stays null when the intent carries no extras; it is passed as-is to the adapter's initial
     * selection.
     */
    private MeatModel mSelectModel;

    private ImageView mivBack;
    private ImageView mivEdit;
    private TextView mtvDesiredTitle;
    private GridView mgvList;
    private TemperatureSetGridAdapter mTemperatureSetListAdapter;
    private TextView mtvRemovePreset;
    private TextView mtvSetPreset;

    /**
     * Inflated in initView with no parent; a click on it opens the create-meat screen, the same as
     * a grid click past the last preset.
     */
    private View mListFootView;

    // 新增弹窗
    PopupWindow mAddPopupWindow;
    // 修改弹窗
    PopupWindow mModifyPopupWindow;

    /**
     * Created with no looper argument during activity construction, so it is bound to the thread
     * that builds the activity; it only logs the message code.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Log.i(TAG, "handleMessage, msg.what: " + msg.what);
            switch (msg.what) {
                case TIMER_FIRE:
                    break;
            }
        }
    };

    /**
     * -1 for arg1 or arg2 and null for obj mean "leave unset", so those fields keep
     * Message.obtain's defaults. For example, SendMessage(TIMER_FIRE, null, -1, -1) posts what=2
     * with arg1=arg2=0.
     */
    private void SendMessage(int what, Object obj, int arg1, int arg2){
        if(mHandler != null){
            Message msg = Message.obtain();
            msg.what = what;
            if(arg1 != -1)
                msg.arg1 = arg1;
            if(arg2 != -1)
                msg.arg2 = arg2;
            if(obj != null)
                msg.obj = obj;
            mHandler.sendMessage(msg);
        }else {
            Log.e(TAG, "handler is null, can't send message");
        }
    }

    private void initialSelect(MeatModel meatModel) {
        mTemperatureSetListAdapter.initialItemSelect(meatModel);
    }

    /**
     * Called from the modify popup with the index of the tapped option row, so the adapter records
     * which variant of the model was chosen.
     */
    private void selectSubItem(MeatModel meatModel, int selectSubIndex) {
        mTemperatureSetListAdapter.setSelectSubItem(meatModel, selectSubIndex);
    }

    /**
     * Replaces the adapter's data with a fresh read from AppSettings, dropping any unsaved
     * in-memory changes, then redraws the grid.
     */
    private void updateList() {
        ArrayList<MeatModel> meatModelArrayList = AppSettings.getMeatList(context);
        mTemperatureSetListAdapter.setList(meatModelArrayList);
        mTemperatureSetListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initListeners() {
        mivBack.setOnClickListener(this);
        mivEdit.setOnClickListener(this);
        mtvRemovePreset.setOnClickListener(this);
        mtvSetPreset.setOnClickListener(this);

        mListFootView.setOnClickListener(this);
        mgvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Positions below the adapter's getSize select that preset. Any other position
                // opens the create screen instead of selecting anything.
                if (position < mTemperatureSetListAdapter.getSize()) {
                    mTemperatureSetListAdapter.setSelectItem(position);
                    mTemperatureSetListAdapter.notifyDataSetChanged();
                } else {
                    showAddMeatNormalActivity();
                }
            }
        });
    }

    @Override
    protected void initValues() {
        Logger.info(TAG, "initValues");
        ArrayList<MeatModel> list = AppSettings.getMeatList(context);
        // Uses mgvList, mSelectProbe and mSelectModel, so initView must already have run.
        mTemperatureSetListAdapter = new TemperatureSetGridAdapter(context, list);
        mgvList.setAdapter(mTemperatureSetListAdapter);

        mtvDesiredTitle.setText("(" + getString(R.string.probe) + " " + (mSelectProbe + 1) + ")");
        initialSelect(mSelectModel);
    }

    @Override
    protected void initView() {
        // The root view is kept in mActivityView because each popup in this class is anchored to
        // it.
        View view = View.inflate(context, R.layout.activity_desired_temp, null);
        addViewToContainer(view);
        mActivityView = view;

        Bundle bundleExtra = getIntent().getExtras();
        if (bundleExtra != null) {
            mSelectProbe = bundleExtra.getInt(EXTRA_SELECT_PROBE);
            String json = bundleExtra.getString(EXTRA_SELECT_MODEL);
            mSelectModel = JsonUtils.fromJson(json, MeatModel.class);
        }

        mivBack = (ImageView)getView(R.id.ivBack);
        mivEdit = (ImageView)getView(R.id.ivEdit);
        mtvDesiredTitle = (TextView)getView(R.id.tvDesiredTitle);
        mgvList = (GridView)getView(R.id.gvList);

        mtvRemovePreset = (TextView)getView(R.id.tvRemovePreset);
        mtvSetPreset = (TextView)getView(R.id.tvSetPreset);

        mListFootView = View.inflate(context, R.layout.gray_footer, null);
    }

    /**
     * Activity return
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(TAG, "onActivityResult, requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Add result: a non-empty JSON model under CreateMeatActivity's key is appended to the
        // adapter. A missing bundle or empty string leaves the list unchanged.
        switch (requestCode) {
            case REQUEST_ADD_MEAT:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String json = bundle.getString(CreateMeatActivity.RETURN_DATA_ADD_MODEL);
                        if (!TextUtils.isEmpty(json)) {
                            MeatModel model = JsonUtils.fromJson(json, MeatModel.class);
                            mTemperatureSetListAdapter.addToList(model);
                        }
                    }
                }
                break;
            // Modify result: ACTION_SAVE replaces the matching item in place. Any other action
            // value removes the model from the list. The keys are EditMeatSpecialActivity's for
            // both edit screens.
            case REQUEST_MODIFY_MEAT:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        int action = bundle.getInt(EditMeatSpecialActivity.RETURN_DATA_ACTION);
                        String json = bundle.getString(EditMeatSpecialActivity.RETURN_DATA_MODEL);
                        if (!TextUtils.isEmpty(json)) {
                            MeatModel model = JsonUtils.fromJson(json, MeatModel.class);
                            // 0: modify
                            if (action == EditMeatSpecialActivity.ACTION_SAVE) {
                                mTemperatureSetListAdapter.editItemFromList(model);
                            }else {
                                // Such as remove.
                                mTemperatureSetListAdapter.removeFromList(model);
                            }
                        }
                    }
                    // Leaves the switch right after an OK result is handled; the break below
                    // covers a non-OK result.
                    break;
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mivBack) {
            finish();
        }else if (v == mivEdit) {
            // Sends whatever item the adapter currently reports as selected to the normal edit
            // screen.
            MeatModel meatModel = mTemperatureSetListAdapter.getSelectItem();
            showEditMeatNormalActivity(meatModel);
        }else if (v == mtvRemovePreset) {
            // Clears the probe's settings and closes the screen. No result is returned to the
            // caller.
            TempMonitorManager.getInstance().getTempManager().clearProbe(mSelectProbe);
            finish();
        }else if (v == mtvSetPreset) {
            // Applies the selected preset to the probe chosen by the intent extra, then closes the
            // screen.
            MeatModel meatModel = mTemperatureSetListAdapter.getSelectItem();
            TempMonitorManager.getInstance().getTempManager().applyProbeSettings(mSelectProbe, meatModel);
            finish();
        }else if (v == mListFootView) {
            showAddMeatNormalActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy()");
    }

    @Override
    public void onResume() {
        Logger.info(TAG, "onResume");
        super.onResume();
    }

    public void showAddMeatNormalActivity() {
        Intent intent = new Intent(context, CreateMeatActivity.class);
        // Uses REQUEST_ADD_MEAT, so the created model comes back through the add branch of
        // onActivityResult.
        startActivityForResult(intent, REQUEST_ADD_MEAT);
    }

    /**
     * Both option rows open AddMeatActivity with EXTRA_SELECT_KEY 0 or 1, under the same request
     * code, so both results go through the same add path. Every row dismisses mAddPopupWindow,
     * which is assigned below before the window is shown and can be tapped.
     */
    public void showAddPopupWindow() {
        View view = LayoutInflater.from(context).inflate(R.layout.pop_select,null,false);
        RelativeLayout rlSub0 = (RelativeLayout)view.findViewById(R.id.rlSub0);
        rlSub0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddMeatActivity.class);
                intent.putExtra(AddMeatActivity.EXTRA_SELECT_KEY, 0);
                startActivityForResult(intent, REQUEST_ADD_MEAT);
                mAddPopupWindow.dismiss();
            }
        });

        RelativeLayout rlSub1 = (RelativeLayout)view.findViewById(R.id.rlSub1);
        rlSub1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddMeatActivity.class);
                intent.putExtra(AddMeatActivity.EXTRA_SELECT_KEY, 1);
                startActivityForResult(intent, REQUEST_ADD_MEAT);
                mAddPopupWindow.dismiss();
            }
        });

        Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAddPopupWindow.dismiss();
            }
        });

        // The true flag makes the popup focusable. It spans the full width and is pinned to the
        // bottom of the activity view.
        mAddPopupWindow = new PopupWindow(
                view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        //设置弹出窗体的动画
        mAddPopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        mAddPopupWindow.showAtLocation(mActivityView, Gravity.BOTTOM, 0, 0);
    }

    public void showModifyPopupWindow(final MeatModel model) {
        View view = LayoutInflater.from(context).inflate(R.layout.pop_temp_select,null,false);
        LinearLayout llContain = (LinearLayout)view.findViewById(R.id.llContain);

        // Expects every child of llContain to be a TextView. The child whose index equals the
        // model's selected index is drawn in main_color and the rest in grey.
        for (int i = 0; i < llContain.getChildCount(); i++) {
            TextView textView = (TextView) llContain.getChildAt(i);
            textView.setTextColor(getResources().getColor(model.getSelectedIndex() == i ? R.color.main_color : R.color.color_999999));

            // A final copy of the loop index is needed so each anonymous listener captures its own
            // row index.
            final int subIndex = i;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the chosen option index on the model through the adapter, then
                    // closes the popup.
                    selectSubItem(model, subIndex);
                    mModifyPopupWindow.dismiss();
                }
            });
        }

        mModifyPopupWindow = new PopupWindow(
                view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        //设置弹出窗体的动画
        mModifyPopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        mModifyPopupWindow.showAtLocation(mActivityView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * The model travels as JSON under EXTRA_SELECT_MODEL. The result comes back under
     * REQUEST_MODIFY_MEAT and is handled by the save/remove branch.
     */
    public void showEditMeatNormalActivity(MeatModel meatModel) {
        Intent intent = new Intent(context, EditMeatNormalActivity.class);
        intent.putExtra(EXTRA_SELECT_MODEL, JsonUtils.toJson(meatModel));
        startActivityForResult(intent, REQUEST_MODIFY_MEAT);
    }

    /**
     * Same contract as the normal edit screen: same extra key and same request code, so both
     * editors share one result path.
     */
    public void showEditMeatSpecialActivity(MeatModel meatModel) {
        Intent intent = new Intent(context, EditMeatSpecialActivity.class);
        intent.putExtra(EXTRA_SELECT_MODEL, JsonUtils.toJson(meatModel));
        startActivityForResult(intent, REQUEST_MODIFY_MEAT);
    }

}
