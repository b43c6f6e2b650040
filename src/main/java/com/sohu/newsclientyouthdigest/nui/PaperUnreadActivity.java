/*
 * Shows the inbox of downloaded papers and keeps it in step with the database and the paper
 * notifications. Each refresh goes through updateList, which reloads every paper from
 * NewsDbAdapter, switches between the list and the empty-inbox image, and passes the papers to
 * PaperNotiManager. When launched from a notification ("type" = "noti"), it may leave at once for
 * the help screen or for the only unread paper. The bottom buttons mark every paper read, open
 * push settings, or clear the inbox. Clearing deletes cache folders and database rows on a worker
 * thread and reports back through mHandler.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.NewsActivity;
import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.comm.NewsApp;
import com.sohu.newsclientyouthdigest.comm.PaperArrivedReceiver;
import com.sohu.newsclientyouthdigest.comm.PaperNotiManager;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.inter.ITableObserver;
import com.sohu.newsclientyouthdigest.util.FileUtil;
import com.sohu.newsclientyouthdigest.util.LogManager;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 报纸列表<br>
 * 当点击notification列表中内容时需跳转到此Activity<br>
 *
 */
public class PaperUnreadActivity extends ListActivity implements ITableObserver {
    static final String TAG = "PaperUnreadActivity";
    private PaperHistoryAdapter adapter = null;
    private PaperArrivedReceiver mReceiver = null;
    private Button markall = null;
    private Button clearButton = null;
    private Button pushSetting = null;
    private ImageView noPaperMessage = null;
    private RelativeLayout clearLayout = null;
    ProgressDialog mDialog = null;
    AlertDialog clearDialog = null;

    /**
     * Created with the activity on the main thread, so it is bound to the main looper; the
     * clearing thread sends what = 0 here so that the progress dialog and the list are updated on
     * the UI thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                Utility2_1.dismissDlg(mDialog);
                updateList();
                break;

            default:
                break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra("type");
        if (type != null && type.equals("noti")) {
            initStartNewsActivity(true);
            LogManager.getInstance(getApplicationContext()).upVisitClientInfo("2");
        }
        // 设置窗口风格
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.paperunread);

        noPaperMessage = (ImageView) findViewById(R.id.no_paper_message);
        mReceiver = new PaperArrivedReceiver(this);
        initComponents();
        // updateList touches clearLayout, markall and adapter, which are set in initComponents.
        // Calling it first would throw inside its catch and leave the list empty.
        getIntentParams();
        // 此处需保证updateList在initComponents后执行
        updateList();
        NewsApp.getInstance().addActivity(PaperUnreadActivity.this);
        ExpressLog.out(TAG, "PaperUnreadActivity onCreate");
    }

    /**
     * 保存新的intent，供onResume读取
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        // onNewIntent stores a relaunch's intent with setIntent, so a second notification tap is
        // seen here as well as a first launch.
        String type = getIntent().getStringExtra("type");
        if (type != null && type.equals("noti")) {
            // This may call finish() and start another activity, but the rest of onResume still
            // runs and refreshes the list.
            initStartNewsActivity(true);
            //去除notification
            PaperNotiManager.getInstance().cancleAllNotify(this);
            PaperNotiManager.resetNotifyData(this);
            //置空，否则返回时会再次启动
            setIntent(new Intent());
        }
        updateList();
        super.onResume();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Redraws rows from the adapter's current data without reloading, e.g. a paper that
        // gotoNews marked read in memory before NewsActivity opened.
        adapter.notifyDataSetChanged();
        ExpressLog.out(TAG, "PaperUnreadActivity onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so new-paper broadcasts reach mReceiver
        // only while the screen is visible.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.action.sohu.REC_NEW_PAPER");
        registerReceiver(mReceiver, filter);
        ExpressLog.out(TAG, "PaperUnreadActivity onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // unregisterReceiver throws if the receiver is not registered, so the error is printed
        // rather than crashing onStop.
        try {
            unregisterReceiver(mReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        NewsApp.getInstance().removeActivity(this);
        super.onDestroy();
    }

    private void getIntentParams(){
    }

    /**
     * 首次启动时进入帮助页，否则只有一份未读报纸时直接打开该报纸
     */
    private void initStartNewsActivity(boolean isLocal) {
        // Worked case on the non-first-run path: if no unread paper is in the database, it returns
        // and the list stays. If PaperNotiManager reports 1 paper, the first unread paper opens in
        // NewsActivity with openNewsFromType "1" and this screen finishes. With 2 or more it stays
        // on the list. The count comes from the notification manager, not from paperArr's size.
        try {
            if (PersonalPreference.getInstance(this.getBaseContext()).getIsInitClient()) {
                Intent intent = new Intent(this, HelpActivity.class);
                // The help screen gets every extra of the launching intent, plus a flag telling it
                // that it was opened from here.
                intent.putExtras(this.getIntent());
                intent.putExtra("isfromunread", true);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, NewsActivity.class);
                int paperNum = PaperNotiManager.getInstance().getPaperNum();
                NewsDbAdapter adapter = new NewsDbAdapter(getBaseContext());
                ArrayList<PaperHistory> paperArr = adapter.getUnreadPaper();
                if (paperArr == null || paperArr.size() == 0) {
                    return;
                }
                if (paperNum == 1) {
                    PaperHistory paper = paperArr.get(0);
                    // Every call shown here passes true, so the stored local copy (termId, lpath,
                    // rurl) is opened. The false branch sends the paper's pubIds instead.
                    if (isLocal) {
                        intent.putExtra("isLocalNews", true);
                        intent.putExtra("termId", paper.getTermId());
                        intent.putExtra("lpath", paper.getLpath());
                        intent.putExtra("rurl", paper.getRurl());
                    } else {
                        intent.putExtra("isLocalNews", false);
                        NewsDbAdapter dbAdapter = new NewsDbAdapter(this);
                        String pubs = dbAdapter.getPubIds(paper.getSubId());
                        intent.putExtra("pubIds", pubs);
                    }
                    intent.putExtra("subId", paper.getSubId());
                    intent.putExtra("openNewsFromType", "1");
                    startActivity(intent);
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateList() {
        try {
            NewsDbAdapter dbAdapter = new NewsDbAdapter(getBaseContext());
            // The list is read again from the database on every refresh rather than edited in
            // place, so any change from other screens or the receiver appears here.
            ArrayList<PaperHistory> paperArr = dbAdapter.getAllPaper();
            if (paperArr != null && paperArr.size() != 0) {
                getListView().setVisibility(View.VISIBLE);
                noPaperMessage.setVisibility(View.GONE);
                // The clear icon and the mark-all text colour follow the list: shown and in the
                // menu colour when papers exist, hidden and greyed when the inbox is empty.
                clearLayout.setVisibility(View.VISIBLE);
                // mark as read
                markall.setTextColor(getResources().getColor(R.drawable.unreadPaperMenuFontColor));

            } else {
                noPaperMessage.setVisibility(View.VISIBLE);
                getListView().setVisibility(View.INVISIBLE);
                // 隐藏清空图标
                clearLayout.setVisibility(View.INVISIBLE);
                // mark as read
                markall.setTextColor(getResources().getColor(android.R.color.darker_gray));

            }
            // The adapter gets the new list and is redrawn even when the list is empty or null, so
            // old rows disappear.
            adapter.setList(paperArr);
            adapter.notifyDataSetChanged();

            // The notification is rebuilt from the same list the screen shows, keeping the two in
            // step.
            PaperNotiManager.getInstance().updatePaperNotify(this, paperArr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initComponents() {
        // Built first, because updateList, onRestart and the click handlers all use this field.
        adapter = new PaperHistoryAdapter(getBaseContext());

        // 列表底部加一个占位的footerview
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.height_layout, null);
        getListView().addFooterView(layout, null, false); // must call before
                                                          // setAdapter.
        setListAdapter(adapter);

        LinearLayout bottomBtnLayout = (LinearLayout) findViewById(R.id.paperhistory_view_bottom_btn);
        // A clickable container takes touches in the bottom bar that no button handles, so they do
        // not fall through to the list behind it.
        bottomBtnLayout.setClickable(true);

        markall = (Button) findViewById(R.id.paperhistory_button_markall);
        markall.setClickable(true);
        markall.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The decision reads the database, not the adapter, so it reflects stored papers
                // even if the list has not been refreshed yet.
                NewsDbAdapter mAdapter = new NewsDbAdapter(getBaseContext());
                ArrayList<PaperHistory> paperArr = mAdapter.getAllPaper();
                if (paperArr != null && paperArr.size() > 0) {
                    // Notifications are cleared only when there is at least one paper. An empty
                    // inbox just resets the button colour.
                    updateAllReadState();
                    PaperNotiManager.getInstance().cancleAllNotify(PaperUnreadActivity.this);
                    PaperNotiManager.resetNotifyData(PaperUnreadActivity.this);
                } else {
                    markall.setTextColor(getResources().getColor(R.drawable.unreadPaperMenuFontColor));

                }
            }
        });
        
        pushSetting = (Button) findViewById(R.id.btn_pushSetting);
        pushSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PaperUnreadActivity.this.startActivity(new Intent(PaperUnreadActivity.this, MyPushActivity.class));
            }
        });
        

        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.inboxTitle);
        
        // One listener is shared by the clear icon's layout and its button, so tapping either
        // opens the same confirmation dialog.
        View.OnClickListener onClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 弹出提示框
                showConfirmDlg();
            }
        };

        clearLayout = (RelativeLayout) findViewById(R.id.inbox_icon_layout);
        clearLayout.setVisibility(View.VISIBLE);
        clearLayout.setOnClickListener(onClick);
        clearButton = (Button) findViewById(R.id.badge_text);
        // The badge button is reused as a plain "clear" label by removing its drawables and
        // setting text and size.
        clearButton.setCompoundDrawables(null, null, null, null);
        clearButton.setText(R.string.clearpaper);
        clearButton.setTextSize(14);
        clearButton.setOnClickListener(onClick);
    }

    /**
     * 将所有报纸标记为已读
     */
    private void updateAllReadState() {
        // With an empty list there is nothing to mark, so the database is not opened.
        if (adapter.getCount() == 0) {
            return;
        }

        NewsDbAdapter dbAdapter = new NewsDbAdapter(PaperUnreadActivity.this);
        dbAdapter.open();
        int nArrCount = dbAdapter.getUnreadTotalCount();
        // The bulk update runs only when the database counts unread papers. The adapter is then
        // told every row is read so the list changes without a reload.
        if (nArrCount > 0) {
            dbAdapter.upUnreadPaperStatus();
            adapter.updateStatus(true);
            adapter.notifyDataSetChanged();
        }
        dbAdapter.close();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        gotoNews(true,position);
    }

    /**
     * 进入报纸的新闻列表
     * 
     * @param isLocal 是否打开本地存储的报纸
     */
    private void gotoNews(boolean isLocal,int position )  {
        try {
            Intent intent = new Intent(this, NewsActivity.class);
            intent.putExtra("openNewsFromType", "6");
            // The position maps straight to the adapter because the only footer is not selectable.
            // The item is marked read in memory and then in the database by termId, so the row
            // shows as read on return.
            PaperHistory curPaper = (PaperHistory) adapter.getItem(position);
            curPaper.setRead(true);
            if (isLocal) {
                intent.putExtra("isLocalNews", true);
                intent.putExtra("termId", curPaper.getTermId());
                intent.putExtra("lpath", curPaper.getLpath());
                intent.putExtra("rurl", curPaper.getRurl());

                NewsDbAdapter mAdapter = new NewsDbAdapter(this.getBaseContext());
                ExpressLog.out(TAG, mAdapter.updatePaperHistoryReaderState(null, curPaper.getTermId()));
            } else {
                intent.putExtra("isLocalNews", false);
                NewsDbAdapter dbAdapter = new NewsDbAdapter(getBaseContext());
                String pubsIds = dbAdapter.getPubIds(curPaper.getSubId());
                intent.putExtra("pubIds", pubsIds);
            }
            intent.putExtra("subId", curPaper.getSubId());
            // Launched for a result with request code 999. onActivityResult only logs the result
            // code and does not refresh anything.
            startActivityForResult(intent, 999);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ExpressLog.out(TAG, "PaperUnreadActivity onActivityResult:" + resultCode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the client-open flag is false, the back key sends the user to HomeActivity2. That
        // activity is reused through CLEAR_TOP and SINGLE_TOP, and this screen is finished.
        boolean clientFlag = PersonalPreference.getClientOpenFlag(this);
        if (!clientFlag && keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, HomeActivity2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onDataChange() {
        updateList();
    }
/**
 * 弹出窗口，确认是否清空收件箱
 */
    private void showConfirmDlg() {
        // The dialog is built once and kept, and it is shown only when not already visible, so
        // repeated taps never stack two confirmations.
        if (clearDialog == null) {
            clearDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.clearInboxTitle))
                    .setMessage(R.string.confirmClearInbox)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            mDialog = Utility2_1.initProgressDlg(PaperUnreadActivity.this,
                                    getString(R.string.onClearingInbox), false);
                            // File deletion and database wiping run off the UI thread behind a
                            // non-cancelable progress dialog. Cache files go first, then all rows,
                            // then notifications, and only after that does message 0 close the
                            // dialog and reload the now-empty list.
                            new Thread(new Runnable() {

                                public void run() {
                                    // del cached files.
                                    delAllCacheData();

                                    NewsDbAdapter dbAdapter = new NewsDbAdapter(PaperUnreadActivity.this);
                                    dbAdapter.open();
                                    dbAdapter.rmAllDBData();
                                    dbAdapter.close();
                                    PaperNotiManager.getInstance().cancleAllNotify(PaperUnreadActivity.this);
                                    PaperNotiManager.resetNotifyData(PaperUnreadActivity.this);
                                    mHandler.sendEmptyMessage(0);
                                }
                            }).start();

                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        // Left empty: the dialog closes itself on a button press and nothing is
                        // deleted.
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
        }

        if (!clearDialog.isShowing()) {
            clearDialog.show();
        }
    }

    private void delAllCacheData() {
        String sdDir = null;
        try {
            // The cache folder is deleted on external storage when a card is present, and then
            // under the app's internal files directory. Both deletions share one try, so an
            // IOException on the external copy also skips the internal one.
            if (Utility2_1.isSdcardExist(false, -1)) {
                sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                sdDir += File.separator + getString(R.string.CachePath);
                File file = new File(sdDir);
                if (file.exists()) {
                    FileUtil.forceDelete(new File(sdDir));
                }
            }
            sdDir = getFilesDir() + File.separator + getString(R.string.CachePath);
            File file = new File(sdDir);
            if (file.exists()) {
                FileUtil.forceDelete(new File(sdDir));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
