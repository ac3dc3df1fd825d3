/*
 * Shows the notification history of the one package named by the "package_name" extra. Pages are
 * fetched on the disk executor by loadHistory and applied on the main thread by onHistoryLoaded,
 * with EndlessScrollListener asking for the next page as the list scrolls. Row taps and action
 * taps send an ACTION_PENDING_INTENT_SEND broadcast carrying the row's recno; swipes and clear-all
 * send ACTION_PENDING_INTENT_DELETE and delete rows from T_HISTORY here. Every deletion path
 * updates the widgets, broadcasts ACTION_UPDATE_HISTORY and refreshes the foreground service
 * state. Two receivers keep the list current: one reloads from page 0 when this package's history
 * changes, the other removes the row whose recno a result broadcast names.
 */
package net.raltatia.notification_organizer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import ads.AdRequest;
import ads.AdView;
import ads.MobileAds;

import base.BaseActivity;

import app.data.AppExecutors;
import app.data.HistoryRepository;
import app.data.NotificationHistoryDb;
import app.data.Result;
import app.data.SettingsStore;

import app.dialogs.EndlessScrollListener;

import initialization.InitializationStatus;
import initialization.OnInitializationCompleteListener;

import app.model.HistoryItem;

import app.notification.util.NotificationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.raltatia.notification_organizer.R;

/**
 * packageName is set once in onCreate and scopes every query, deletion and reload; the receivers
 * use adapter and scrollListener, which onCreate creates before it registers them.
 */
public class ActivityHistory extends BaseActivity {

    /** リサイクラービュー用のアダプタ */
    private NotificationHistoryAdapter adapter;

    /** パッケージ名 */
    private String packageName;

    /** エンプティビュー */
    private TextView emptyView;

    /** バナー広告ビュー */
    private AdView adView;

    /** スクロールリスナ */
    private EndlessScrollListener scrollListener;

    /** 広告コンテナ */
    private LinearLayout adContainer;

    /** ステータスブロードキャストレシーバ */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloading is limited to this screen's package; a broadcast with no package_name,
            // like the ones clearHistory and deleteEntry send, yields null here and is ignored.
            final String updatePackage = intent.getStringExtra("package_name");
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (packageName.equals(updatePackage)) {
                        // Resetting the scroll listener before loading page 0 restarts paging, and
                        // page 0 makes onHistoryLoaded replace the rows instead of appending to
                        // them.
                        scrollListener.reset();
                        loadMore(0);
                    }
                }
            });
        }
    };

    /** レスポンスレシーバ */
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing recno reads as 0; the loop removes only the first row with a matching
            // recno, and deleteEntry also deletes it from the database.
            final int recno = intent.getIntExtra("recno", 0);
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int count = adapter.getItemCount();
                    for (int i = 0; i < count; i++) {
                        if (recno == adapter.getItem(i).getRecno()) {
                            deleteEntry(i);
                            break;
                        }
                    }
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
     * 生成
     *
     * @param savedInstanceState 状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // ツールバーを取得
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // 固定チェック
        SettingsStore settings = new SettingsStore(getApplicationContext());
        // Clearing the scroll flags keeps the toolbar in place instead of letting it scroll away
        // with the list.
        if (settings.isToolbarFixed()) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(0);
        }
        setSupportActionBar(toolbar);

        // 広告を初期化
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // パッケージ名を取得
        packageName = getIntent().getStringExtra("package_name");

        // パッケージ名が無ければ戻る
        if (TextUtils.isEmpty(packageName)) {
            // Returning here leaves both receivers unregistered and adapter null; onDestroy's
            // guarded unregister calls are what keep this path from failing at teardown.
            finish();
            return;
        }

        // アプリアイコンを設定
        PackageManager pm = getPackageManager();
        try {
            // An unknown package throws here and skips the padding loop; the title lookup below
            // fails the same way and the toolbar keeps its default title.
            toolbar.setLogo(pm.getApplicationInfo(packageName, 0).loadIcon(pm));

            // The logo set above is found by an exact class match among the toolbar's children, so
            // a subclass of AppCompatImageView would not be padded.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View view = toolbar.getChildAt(i);
                if (view != null) {
                    Class type = view.getClass();
                    if (type == androidx.appcompat.widget.AppCompatImageView.class) {
                        androidx.appcompat.widget.AppCompatImageView logoView = (androidx.appcompat.widget.AppCompatImageView) view;
                        // パディングを設定
                        int padding = (int) (5 * getResources().getDisplayMetrics().density);
                        logoView.setPadding(padding, padding, padding, padding);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // アプリ名を設定
        try {
            setTitle(pm.getApplicationInfo(packageName, 0).loadLabel(pm));
        } catch (Exception e) {
            e.printStackTrace();
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RV_MAIN);

        // 変更監視を設定
        recyclerView.setHasFixedSize(true);

        // アニメーションを設定
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // マネージャを設定
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // スクロールリスナを設定
        scrollListener = new EndlessScrollListener(layoutManager) {
            /**
             * 追加読み込みコールバック
             *
             * @param page ページ
             * @param items アイテム数
             *
             * @return イベントを処理した場合は true そうでない場合は false
             */
            @Override
            public boolean onLoadMore(int page, int items) {
                loadMore(page);
                return true;
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // アダプタを設定
        adapter = new NotificationHistoryAdapter(this, new ArrayList<HistoryItem>());
        adapter.setItemClickListener(new NotificationHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // setPackage keeps the broadcast inside this app; a row tap sends only the recno,
                // while an action tap also sends the action's index.
                Intent newIntent = new Intent("net.example_dev.notification_organizer.ACTION_PENDING_INTENT_SEND");
                newIntent.setPackage(getPackageName());
                newIntent.putExtra("recno", adapter.getItem(position).getRecno());
                sendBroadcast(newIntent);
            }
        });
        adapter.setActionListener(new NotificationHistoryAdapter.OnItemActionListener() {

            @Override
            public void onActionClick(View view, int position, int index) {
                Intent newIntent = new Intent("net.example_dev.notification_organizer.ACTION_PENDING_INTENT_SEND");
                newIntent.putExtra("recno", adapter.getItem(position).getRecno());
                newIntent.putExtra("index", index);
                newIntent.setPackage(getPackageName());
                sendBroadcast(newIntent);
            }

        });
        recyclerView.setAdapter(adapter);

        // スワイプ削除を設定
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                Intent newIntent = new Intent("net.example_dev.notification_organizer.ACTION_PENDING_INTENT_DELETE");
                // The recno is read before deleteEntry removes the row, since afterwards the same
                // position holds a different item or none.
                newIntent.putExtra("recno", adapter.getItem(viewHolder.getAdapterPosition()).getRecno());
                newIntent.setPackage(getPackageName());
                sendBroadcast(newIntent);
                deleteEntry(viewHolder.getAdapterPosition());
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // エンプティビューを設定
        emptyView = (TextView) findViewById(R.id.TV_EMPTY);

        // ロードを即時実行
        loadMore(0);

        // ステータス受信を設定
        ContextCompat.registerReceiver(this, updateReceiver, new IntentFilter("net.example_dev.notification_organizer.ACTION_UPDATE_HISTORY"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // レスポンス受信を設定
        ContextCompat.registerReceiver(this, resultReceiver, new IntentFilter("net.example_dev.notification_organizer.ACTION_PENDING_INTENT_RESULT"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // 広告コンテナを取得
        adContainer = (LinearLayout) findViewById(R.id.LL_AD);

        // バナー広告を表示
        loadAd();

    }

    /**
     * メニューを生成
     *
     * @param menu メニュー
     *
     * @return 有効な場合は true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_history, menu);

        return true;

    }

    /**
     * 破棄
     */
    @Override
    protected void onDestroy() {

        // Each unregister is guarded on its own: when onCreate returned early for a missing
        // package name neither receiver was registered, and teardown must still reach the ad view.
        try {
            unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(resultReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();

    }

    /**
     * メニューが選択
     *
     * @param menuItem アイテム
     *
     * @return 有効な場合は true
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // 全て削除をクリック
        if (menuItem.getItemId() == R.id.M_ALL_DELETE) {
            // Delete broadcasts go out only for rows already loaded into the adapter, while
            // clearHistory deletes every row of the package from the database.
            for (HistoryItem item: adapter.getItems()) {
                Intent newIntent = new Intent("net.example_dev.notification_organizer.ACTION_PENDING_INTENT_DELETE");
                newIntent.putExtra("recno", item.getRecno());
                newIntent.setPackage(getPackageName());
                sendBroadcast(newIntent);
            }
            clearHistory();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);

    }

    /**
     * 中断
     */
    @Override
    protected void onPause() {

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
     * 追加読み込み
     *
     * @param page ページ
     */
    private void loadMore(final int page) {

        // 追加読み込み
        final int position = adapter.getItemCount();
        // A page is queued only when the adapter's reported count matches the size of its backing
        // list.
        if (position == adapter.getItems().size()) {
            Executor executor = AppExecutors.getInstance().getDiskIO();
            // The loaded page's rows are appended; onHistoryLoaded takes the inserted range from
            // the list as it stands then.
            executor.execute(() -> loadHistory(page, position));
        }

    }

    /**
     * バナー広告を表示
     */
    private void loadAd() {

        try {
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            // Any earlier banner is removed so the container holds only this AdView.
            adContainer.removeAllViews();
            adContainer.addView(adView);
            adView.setAdSize(NotificationUtils.getAdSize(this));
            AdRequest.Builder builder = new AdRequest.Builder();
            adView.loadAd(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 読み込んだ履歴を表示
     *
     * @param value 読み込んだ値
     * @param page ページ
     * @param position 位置
     */
    private void onHistoryLoaded(Result<List<HistoryItem>> value, int page, int position) {

        // エラーチェック
        if (value.isError()) {
            Toast.makeText(getApplicationContext(), value.getErrorMessage(), Toast.LENGTH_SHORT).show();
        } else {
            if (value.getValue() != null) {
                // Page 0 replaces the rows, which is how the update receiver's reload avoids
                // duplicating what is already shown.
                if (page == 0) {
                    adapter.clearItems();
                }
                // Rows may have been cleared or deleted since loadMore captured its position, so
                // the range starts at the size before these rows are added.
                int start = adapter.getItemCount();
                adapter.addItems(value.getValue());
                // With 20 rows shown and a page of 10 loaded, start is 20 and rows 20 to 29 are
                // reported as inserted.
                adapter.notifyItemRangeInserted(start, adapter.getItems().size() - start);
            }
        }

        // エンプティビューの表示切替え
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

    }

    /**
     * 履歴を読み込んで表示
     *
     * @param page 読み込むページ数
     * @param position 読み込み位置
     */
    private void loadHistory(int page, int position) {

        // Runs on the disk executor; packageName was fixed in onCreate and is only read here.
        Result<List<HistoryItem>> value = HistoryRepository.getHistoryPage(getApplicationContext(), page, packageName);

        // UIスレッドに投げる
        Executor executor = AppExecutors.getInstance().getMainThread();
        executor.execute(() -> onHistoryLoaded(value, page, position));

    }

    /**
     * 履歴をクリアして終了
     */
    private void clearHistory() {

        // とりあえずデータベースから削除
        SQLiteDatabase db =  null;
        // setTransactionSuccessful is reached only when delete returns without throwing, so an
        // exception leaves the transaction unmarked when it ends in finally.
        try {
            NotificationHistoryDb dbo = NotificationHistoryDb.getInstance(getApplicationContext());
            db = dbo.getWritableDatabase();

            // トランザクションを開始
            db.beginTransactionNonExclusive();

            // 指定アプリの履歴を削除
            db.delete("T_HISTORY", "package_name = ?", new String[] { packageName });

            // コミットとトランザクションの終了
            db.setTransactionSuccessful();

        } catch (Exception ex) {
            // A failed delete is only logged; the list is still cleared and the screen still
            // closes.
            NotificationHistoryDb.logError(getApplicationContext(), ex);
        } finally {
            NotificationHistoryDb.endTransactionQuietly(db);
        }

        // アダプタをクリア
        adapter.clearItems();
        emptyView.setVisibility(View.VISIBLE);

        // ウィジェットの更新
        NotificationUtils.updateAllWidgets(getApplicationContext());

        // 後続のアクティビティのリストを更新
        Intent updateIntent = new Intent("net.example_dev.notification_organizer.ACTION_UPDATE_HISTORY");
        // This broadcast carries no package_name, so other screens listening for it reload while
        // this activity's own update receiver ignores it.
        updateIntent.setPackage(getPackageName());
        sendBroadcast(updateIntent);

        // フォアグランドサービスの状態更新
        NotificationUtils.updateForegroundState(getApplicationContext());

        // 終了を送信
        finish();

    }

    /**
     * 削除
     *
     * @param index 位置
     */
    private void deleteEntry(int index) {

        // とりあえずデータベースから削除
        SQLiteDatabase db =  null;
        try {
            NotificationHistoryDb dbo = NotificationHistoryDb.getInstance(getApplicationContext());
            // The recno comes from the adapter row at index, so the row must still be present
            // here; it leaves the adapter only after the database step.
            db = dbo.getWritableDatabase();

            // トランザクションを開始
            db.beginTransactionNonExclusive();

            // 指定レコードの履歴を削除
            db.delete("T_HISTORY", "recno = ?", new String[] { String.valueOf(adapter.getItem(index).getRecno())});

            // コミットとトランザクションの終了
            db.setTransactionSuccessful();

        } catch (Exception ex) {
            NotificationHistoryDb.logError(getApplicationContext(), ex);
        } finally {
            NotificationHistoryDb.endTransactionQuietly(db);
        }

        // アダプタ上からも削除
        adapter.removeItem(index);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

        // ウィジェットの更新
        NotificationUtils.updateAllWidgets(getApplicationContext());

        // 後続のアクティビティのリストを更新
        Intent updateIntent = new Intent("net.example_dev.notification_organizer.ACTION_UPDATE_HISTORY");
        updateIntent.setPackage(getPackageName());
        sendBroadcast(updateIntent);

        // フォアグランドサービスの状態更新
        NotificationUtils.updateForegroundState(getApplicationContext());

        // 見られるデータが無くなった場合は終了
        if (adapter.getItemCount() == 0) {
            // Removing the last row closes the screen.
            finish();
        }

    }

}
