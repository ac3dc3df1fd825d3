/*
 * Shows the packages stored as excluded in SettingsStore and lets the user add and remove them.
 * onCreate calls loadTargets, which shows a progress dialog and runs fetchTargets on the disk
 * executor. fetchTargets calls HistoryRepository.getExcludedApps and posts the result to the
 * main-thread executor, where showTargets dismisses the dialog and builds the adapter. Until a
 * load succeeds the adapter field is null. Additions come back from the picker dialog through
 * resultListener into onTargetPicked, and removals come from a long-press confirmed in a dialog;
 * both update the stored set and the adapter.
 */
package net.raltatia.notification_organizer.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import base.BaseActivity;

import app.data.AppExecutors;
import app.data.HistoryRepository;
import app.data.Result;
import app.data.SettingsStore;

import app.dialog.RoundedAlertDialogBuilder;

import app.dialogs.ProgressDialogFragment;
import app.dialogs.TargetListDialogFragment;

import net.raltatia.notification_organizer.model.DataApp;

import app.notification.util.DialogUtils;
import app.notification.util.NotificationUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import net.raltatia.notification_organizer.R;

/**
 * Lists the excluded packages. Once the list has loaded, the stored set from SettingsStore and the
 * adapter's list are always changed together, so the screen matches the setting without a reload.
 */
public class ActivityExclude extends BaseActivity {

    /** 除外アプリ設定一覧 */
    private ListView listView;

    /** アダプタ */
    private ActivityExclude.TargetAdapter adapter;

    /** 設定 */
    private SettingsStore settings;

    /** ダイアログの結果リスナ */
    private final FragmentResultListener resultListener = (requestKey, bundle) -> onTargetPicked(requestKey, bundle);

    /**
     * 終了
     *
     * アニメーションをキャンセルし開始効果なしの設定としています
     */
    @Override
    public void finish() {

        // Overriding the transition after super.finish() drops the exit animation; onResume does
        // the same for the entry animation.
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
        setContentView(R.layout.activity_exclude);

        // コンテキストを取得
        Context context = getApplicationContext();

        // 設定を取得
        settings = new SettingsStore(context);

        // 除外アプリ設定一覧を取得しリスナを設定
        listView = (ListView) findViewById(R.id.LV_MAIN);
        // The empty view stands in whenever the list has no rows, which covers both an empty
        // setting and a load that failed and left no adapter.
        listView.setEmptyView(findViewById(R.id.TV_EMPTY));
        listView.setScrollingCacheEnabled(false);
        // The position is captured as final so the confirm handler acts on the row that was
        // long-pressed; returning true consumes the gesture so no click follows it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                RoundedAlertDialogBuilder builder = new RoundedAlertDialogBuilder(ActivityExclude.this);
                builder.setTitleRes(R.string.msg_remove_item);
                builder.setNegativeRes(android.R.string.cancel, null);
                builder.setPositiveRes(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A long-press can only fire on a row, so the adapter already exists by
                        // the time this runs.
                        DataApp item = adapter.getItem(position);
                        if (item != null) {
                            Set<String> excluded = settings.getExcludedPackages();
                            // The setting is written only if the package is still in it, but the
                            // row is removed either way so the list drops it regardless.
                            if (excluded.contains(item.getPackageName())) {
                                excluded.remove(item.getPackageName());
                                settings.setExcludedPackages(excluded);
                            }
                            adapter.removeAt(position);
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        // リストを追加ボタンのリスナを設定
        View addButton = findViewById(R.id.B_ADD);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getSupportFragmentManager();
                // onTargetPicked acts only on the request key "DIALOG_TARGET", the same string
                // used as this dialog's tag, and reads the "package_name" and "app_name" values
                // from its bundle.
                DialogUtils.showDialogWithCallbacks(manager, TargetListDialogFragment.newInstance(), "DIALOG_TARGET", ActivityExclude.this, resultListener);
            }
        });

        // ロードを即時実行
        loadTargets();

    }

    /**
     * 開始
     */
    @Override
    protected void onResume() {

        super.onResume();
        overridePendingTransition(0, 0);

    }

    /**
     * 設定を読み込んで表示
     */
    private void loadTargets() {

        // ロード中ダイアログを表示
        DialogUtils.showDialog(getSupportFragmentManager(), ProgressDialogFragment.newInstance("Loading...", true), "DIALOG_PROGRESS");

        // 非同期で読み込み
        Executor executor = AppExecutors.getInstance().getDiskIO();
        // fetchTargets runs off the UI thread and hands its result to the main-thread executor, so
        // showTargets and all view changes run on the UI thread.
        executor.execute(() -> fetchTargets());

    }

    /**
     * 読み込んだ設定を表示
     *
     * @param value 読み込んだ値
     */
    private void showTargets(Result<List<DataApp>> value) {

        // ロード中ダイアログを閉じる
        DialogUtils.dismissDialogByTag(getSupportFragmentManager(), "DIALOG_PROGRESS");

        // エラーチェック
        if (value.isError()) {
            // On error the adapter stays null: the list shows its empty view, and later picks are
            // saved but not shown until the next load.
            Toast.makeText(getApplicationContext(), value.getErrorMessage(), Toast.LENGTH_SHORT).show();
        } else {
            // The adapter keeps the loaded list itself, so addTarget and removeAt change the same
            // list that ArrayAdapter and getCount read.
            adapter = new ActivityExclude.TargetAdapter(getApplicationContext(), R.layout.item_target, value.getValue());
            listView.setAdapter(adapter);
        }

    }

    /**
     * 除外アプリを読み込み
     */
    private void fetchTargets() {

        // 除外アプリを取得
        Result<List<DataApp>> value = HistoryRepository.getExcludedApps(getApplicationContext());

        // UIスレッドに投げる
        Executor executor = AppExecutors.getInstance().getMainThread();
        executor.execute(() -> showTargets(value));

    }

    /**
     * リスト選択ダイアログからの追加
     *
     * @param requestKey キー
     * @param bundle     データ
     */
    private void onTargetPicked(String requestKey, Bundle bundle) {

        if (requestKey.equals("DIALOG_TARGET")) {

            String packageName = bundle.getString("package_name");
            String appName = bundle.getString("app_name");
            // The icon is looked up on the UI thread from the picked package name.
            Drawable icon = NotificationUtils.getAppIcon(getApplicationContext(), packageName);

            // 設定に追加して保存
            Set<String> set = settings.getExcludedPackages();
            // A package already in the set is ignored entirely, so picking it twice neither
            // rewrites the setting nor adds a second row.
            if (!set.contains(packageName)) {
                set.add(packageName);
                settings.setExcludedPackages(set);

                // アダプタに追加
                DataApp item = new DataApp();
                item.setPackageName(packageName);
                item.setAppName(appName);
                item.setIcon(icon);
                // The adapter is null while the list is loading or after the load failed; the
                // saved setting shows on the next load.
                if (adapter != null) {
                    adapter.addTarget(item);
                }

            }
        }

    }

    /**
     * 設定一覧用のアダプタ
     *
     */
    private static class TargetAdapter extends ArrayAdapter<DataApp> {

        /** リソースID */
        private final int layoutId;

        /** インフレータ */
        private final LayoutInflater inflater;

        /** アイテム */
        private final List<DataApp> items;

        /**
         * コンストラクタ
         *
         * @param context  コンテキスト
         * @param layoutId レイアウト
         * @param items    アイテム
         */
        public TargetAdapter(Context context, int layoutId, List<DataApp> items) {
            // The same list goes to ArrayAdapter and to items, so both readings of the data stay
            // in step.
            super(context, layoutId, items);
            this.layoutId = layoutId;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
        }

        /**
         * 追加
         *
         * @param item アイテム
         */
        public void addTarget(DataApp item) {
            this.items.add(item);
            // Each addition re-sorts the whole list with AppListComparator, so a new row lands in
            // its sorted place rather than at the end, and rows after it shift down by one.
            Collections.sort(items, new DataApp.AppListComparator());
            notifyDataSetChanged();
        }

        /**
         * アイテム
         *
         * @param index 位置
         *
         * @return アイテム
         */
        @Override
        public DataApp getItem(int index) {
            // Reads the shared list directly; an index past the end throws instead of returning
            // null.
            return this.items.get(index);
        }

        /**
         * 削除
         *
         * @param index 位置
         */
        public void removeAt(int index) {
            // Removing by index shifts every later row up one; removing index 2 of five rows
            // leaves four, and the old index 3 becomes 2.
            this.items.remove(index);
            notifyDataSetChanged();
        }

        /**
         * アイテム数を取得
         *
         * @return アイテム数
         */
        @Override
        public int getCount() {

            // A null list, such as a successful load that carried no value would give, counts as
            // zero rows.
            if (items == null) {
                return 0;
            } else {
                return items.size();
            }

        }

        /**
         * ビューを取得
         *
         * @param position    位置
         * @param convertView ビュー
         * @param parent      親
         *
         * @return ビュー
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ActivityExclude.TargetAdapter.ViewHolder holder;

            // ビューを生成
            if (convertView == null) {
                // Only new rows look up their child views; the holder stored as the tag lets
                // recycled rows skip findViewById.
                convertView = inflater.inflate(layoutId, null);
                holder = new ActivityExclude.TargetAdapter.ViewHolder();
                holder.icon = convertView.findViewById(R.id.IV_ICON);
                holder.nameView = convertView.findViewById(R.id.TV_APP_NAME);
                holder.packageView = convertView.findViewById(R.id.TV_PACKAGE_NAME);
                convertView.setTag(holder);
            }
            else {
                holder = (ActivityExclude.TargetAdapter.ViewHolder) convertView.getTag();
            }

            // アイテムを取得
            DataApp item = getItem(position);

            // With a null item the row's views are left as they were.
            if (item != null) {

                // アイコンを設定
                holder.icon.setImageDrawable(item.getIcon());

                // アプリ名を設定
                holder.nameView.setText(item.getAppName());

                // パッケージ名を設定
                holder.packageView.setText(item.getPackageName());

            }

            return convertView;

        }

        /**
         * ビューホルダ
         *
         */
        private static class ViewHolder {

            /** アイコン */
            ImageView icon;

            /** アプリ名 */
            TextView nameView;

            /** パッケージ名 */
            TextView packageView;

        }

    }

}
