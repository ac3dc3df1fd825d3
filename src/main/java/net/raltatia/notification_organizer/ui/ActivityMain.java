/*
 * Shows a four-column grid of the entries HistoryRepository.getUnreadCounts returns and opens
 * ActivityHistory for the tapped entry's package. Loading runs on the disk executor and is applied
 * on the main thread by onItemsLoaded, which also toggles the empty view and the clear button. The
 * ACTION_UPDATE_HISTORY receiver reloads with initialLoad false, so a reload that finds nothing
 * closes the screen. Clear-all empties T_HISTORY in one transaction and finishes, and the settings
 * button swaps this task for ActivitySetting. At startup a banner ad is loaded and the
 * notification-listener, service and battery-optimization checks run.
 */
package net.raltatia.notification_organizer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdRequest;
import ads.AdSize;
import ads.AdView;
import ads.MobileAds;

import base.BaseActivity;

import app.data.AppExecutors;
import app.data.HistoryRepository;
import app.data.NotificationHistoryDb;
import app.data.Result;

import app.dialog.RoundedAlertDialogBuilder;

import app.model.HistoryItem;

import initialization.InitializationStatus;
import initialization.OnInitializationCompleteListener;

import app.notification.util.NotificationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.raltatia.notification_organizer.R;
import net.raltatia.notification_organizer.service.ServiceOrganizer;

/**
 * adapter, emptyView and clearButton are set in onCreate before the first load is queued, so
 * onItemsLoaded can always use them.
 */
public class ActivityMain extends BaseActivity {

    /** リサイクラービュー用のアダプタ */
    private PackageAdapter adapter;

    /** 選択アイテムの位置 */
    private int selectedPosition;

    /** エンプティビュー */
    private TextView emptyView;

    /** メッセージビュー */
    private TextView toastView;

    /** 全削除ボタン */
    private ImageButton clearButton;

    /** 設定ボタン */
    private ImageButton settingsButton;

    /** バナー広告ビュー */
    private AdView adView;

    /** ステータスブロードキャストレシーバ */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reloads with initialLoad false, so if a deletion elsewhere left no entries
                    // this screen finishes.
                    loadItems(false);
                }
            });
        }
    };

    /**
     * 終了
     *
     * アニメーションをキャンセルし開始効果なしの設定としています
     */
    @Override
    public void finish() {

        super.finish();
        overridePendingTransition(0, 0);

    }

    /**
     * アプリが生成
     *
     * @param savedInstanceState 状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 広告を初期化
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RV_MAIN);

        // 変更監視を設定
        recyclerView.setHasFixedSize(true);

        // アニメーションを設定
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // マネージャを設定
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));

        // アダプタを設定
        adapter = new PackageAdapter(this, new ArrayList<>());
        adapter.setItemClickListener(new PackageAdapter.OnPackageClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // selectedPosition is only written and read here, to pick the tapped entry's
                // package name for the intent.
                selectedPosition = position;
                Intent intent = new Intent(getApplicationContext(), ActivityHistory.class);
                intent.putExtra("package_name", adapter.getItem(selectedPosition).getPackageName());
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        recyclerView.setAdapter(adapter);

        // メッセージビューを取得
        toastView = (TextView) findViewById(R.id.TV_TOAST);

        // エンプティビューを取得
        emptyView = (TextView) findViewById(R.id.TV_EMPTY);

        // 全削除ボタンを取得しリスナを設定
        clearButton = (ImageButton) findViewById(R.id.IB_ALL_DELETE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RoundedAlertDialogBuilder builder = new RoundedAlertDialogBuilder(ActivityMain.this);
                builder.setTitleRes(R.string.msg_all_delete);
                builder.setNegativeRes(android.R.string.cancel, null);
                builder.setPositiveRes(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearAll();
                    }
                });
                builder.show();
            }
        });

        // 設定ボタンを取得しリスナを設定
        settingsButton = (ImageButton) findViewById(R.id.IB_SETTING);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(getApplicationContext(), ActivitySetting.class);
                    // NEW_TASK with CLEAR_TASK starts ActivitySetting as the only activity of a
                    // fresh task; finish then closes this one, and any failure is only printed.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // ロードを即時実行
        loadItems(true);

        // ステータス受信を設定
        ContextCompat.registerReceiver(this, updateReceiver, new IntentFilter("net.example_dev.notification_organizer.ACTION_UPDATE_HISTORY"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // 広告を表示
        loadAd();

        // 権限を確認
        updatePermissionWarning();

    }

    /**
     * 破棄
     */
    @Override
    protected void onDestroy() {

        // unregisterReceiver throws for a receiver that isn't registered; the catch keeps teardown
        // going so the ad view is still destroyed.
        try {
            unregisterReceiver(updateReceiver);
        } catch(Exception e) {
            e.printStackTrace();
        }

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();

    }

    /**
     * 中断
     */
    @Override
    public void onPause() {

        if (adView != null) {
            adView.pause();
        }

        super.onPause();

    }

    /**
     * 開始
     */
    @Override
    protected void onResume() {

        super.onResume();
        overridePendingTransition(0, 0);

        // 広告リソースの再開
        if (adView != null) {
            adView.resume();
        }

    }

    /**
     * 権限に問題があった場合の警告表示
     */
    private void updatePermissionWarning() {

        boolean error = false;

        Context context = getApplicationContext();
        // Only the first failing check matters: the service is checked only when listener access
        // is on, and battery optimization only when both of those pass.
        if (!NotificationUtils.isNotificationListenerEnabled(context)) {
            error = true;
        } else {
            if (!NotificationUtils.isServiceRunning(context, ServiceOrganizer.class)) {
                error = true;
            }
        }

        if (!error) {
            if (!NotificationUtils.isBatteryOptimizationIgnored(context)) {
                error = true;
            }
        }

        // Any failure shows the permissions message in toastView and shakes the settings button to
        // draw attention to it.
        if (error) {
            toastView.setText(R.string.msg_permissions_error);
            NotificationUtils.showThenFadeOut(toastView, 1000L);
            NotificationUtils.shakeView(settingsButton);
        }

    }

    /**
     * 履歴をクリアしてクリアボタンを隠す
     */
    private void clearAll() {

        // とりあえずデータベースから削除
        SQLiteDatabase db =  null;
        try {
            NotificationHistoryDb dbo = NotificationHistoryDb.getInstance(getApplicationContext());
            // The row delete and the sequence reset share one transaction;
            // setTransactionSuccessful is reached only if both statements run without throwing.
            db = dbo.getWritableDatabase();

            // トランザクションを開始
            db.beginTransactionNonExclusive();

            // 全ての履歴を削除
            db.execSQL("DELETE FROM T_HISTORY");

            // シーケンスをリセット
            db.execSQL("DELETE FROM sqlite_sequence WHERE name='T_HISTORY'");

            // コミットとトランザクションの終了
            db.setTransactionSuccessful();

        } catch (Exception ex) {
            // Failures are only logged; the grid is still cleared and the activity still finishes.
            NotificationHistoryDb.logError(getApplicationContext(), ex);
        } finally {
            NotificationHistoryDb.endTransactionQuietly(db);
        }

        // アダプタをクリア
        adapter.clearPackages();
        emptyView.setVisibility(View.VISIBLE);
        // The clear button is hidden whenever there is nothing to clear, the same rule
        // onItemsLoaded applies after each load.
        clearButton.setVisibility(View.GONE);

        // ウィジェットの更新
        NotificationUtils.updateAllWidgets(getApplicationContext());

        // フォアグランドサービスの状態更新
        NotificationUtils.updateForegroundState(getApplicationContext());

        // 終了を送信
        finish();

    }

    /**
     * 履歴を読み込みクリアボタンの表示を判定する
     *
     * @param initialLoad 初回読み込みの場合は true そうでない場合は false
     */
    private void loadItems(final boolean initialLoad) {

        Executor executor = AppExecutors.getInstance().getDiskIO();
        executor.execute(() -> loadItemsAsync(initialLoad));

    }

    /**
     * 読み込んだ履歴を表示
     *
     * @param value 読み込んだ値
     * @param initialLoad 初回読み込みの場合は true そうでない場合は false
     */
    private void onItemsLoaded(Result<List<HistoryItem>> value, boolean initialLoad) {

        // エラーチェック
        if (value.isError()) {
            Toast.makeText(getApplicationContext(), value.getErrorMessage(), Toast.LENGTH_SHORT).show();
        } else {
            // An error leaves the previous entries in place; only a successful load replaces them.
            adapter.setPackages(value.getValue());
        }

        // Viewの表示切替え
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        clearButton.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);

        // 閲覧データが無い場合は終了
        if (!initialLoad && adapter.getItemCount() == 0) {
            // After a reload triggered by a deletion, such as ActivityHistory removing the last
            // entry, an empty result closes this screen; the first load never does, so it shows
            // the empty view instead.
            finish();
        }

    }

    /**
     * パッケージ別の履歴を取得してクリアボタンの表示を判定する
     *
     * @param initialLoad 初回読み込みの場合は true そうでない場合は false
     */
    private void loadItemsAsync(boolean initialLoad) {

        // Runs on the disk executor and hands the result to the main-thread executor, so
        // onItemsLoaded touches views only on the UI thread.
        Result<List<HistoryItem>> value = HistoryRepository.getUnreadCounts(getApplicationContext());

        // UIスレッドに投げる
        Executor executor = AppExecutors.getInstance().getMainThread();
        executor.execute(() -> onItemsLoaded(value, initialLoad));

    }

    /**
     * 広告バナーを表示
     *
     */
    private void loadAd() {

        try {
            adView = new AdView(this);
            // This banner uses the fixed BANNER size, while the history screen takes its size from
            // NotificationUtils.getAdSize.
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            LinearLayout container = (LinearLayout) findViewById(R.id.LL_AD);
            container.addView(adView);
            AdRequest.Builder builder = new AdRequest.Builder();
            adView.loadAd(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
