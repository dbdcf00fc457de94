/*
 * Binds weekly per-app data savings to a list and sets a styled total in a title above it.
 * onCreateView must run first: it creates the list adapter and finds the title view that
 * updateDataSavings and updateCacheStatistics use. updateDataSavings rebuilds the list from
 * DataSavingsReporter, then derives the title from the list size and the weekly total. Subclasses
 * decide what the close button does by implementing onPageClose.
 */
package com.lanretro.android.wifisecurity.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretro.android.wifisecurity.DataSavingsReporter;
import com.lanretro.android.wifisecurity.R;
import com.lanretro.android.wifisecurity.util.AppSavingsInfo;

import java.util.ArrayList;
import java.util.Map;

abstract class DataSavingsDetailAdapter {

    private DataCacheDetailUsageListAdapter mAppsSavingsAdapter;
    private TextView mDataSavingsTitle;

    public void onCreateView(Context context, LinearLayout rootElement) {
        ListView appsList = (ListView) rootElement.findViewById(R.id.list_items);
        // The adapter starts with an empty list; it is only filled by updateAppsSavings.
        ArrayList<AppSavingsInfo> appsData = new ArrayList<>();
        mAppsSavingsAdapter = new DataCacheDetailUsageListAdapter(context, appsData);
        appsList.setAdapter(mAppsSavingsAdapter);
        // The ListView shows this empty view by itself whenever the adapter has no items.
        appsList.setEmptyView(rootElement.findViewById(R.id.empty));

        Button closeButton = (Button) rootElement.findViewById(R.id.data_saving_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPageClose();
            }
        });
        mDataSavingsTitle = (TextView) rootElement.findViewById(R.id.data_saving_guide_text);
    }

    abstract void onPageClose();

    public void updateDataSavings(Context context) {
            // The list must be reloaded first, because updateCacheStatistics hides or shows the
            // title based on the list's item count.
            mAppsSavingsAdapter.updateAppsSavings(context);
            updateCacheStatistics(context);

    }
    /**
     * Hides the title when no app has savings. Otherwise it shows the weekly total in MB when it
     * is at least 1 MB, else in KB. 3,000,000 bytes gives 3000000 / 1048576 = 2 MB (truncated).
     * 500,000 bytes gives 0 MB, so 500000 / 1024 = 488 KB.
     */
    private void updateCacheStatistics(Context context) {
        DataSavingsReporter dataSavingsReporter = new DataSavingsReporter(context);
        long dataSavings = dataSavingsReporter.getTotalDataSavings(DataSavingsReporter.DataSavingsFrequency.WEEKLY);
        if (mAppsSavingsAdapter.getCount() == 0) {
            mDataSavingsTitle.setVisibility(View.GONE);
        } else {
            mDataSavingsTitle.setVisibility(View.VISIBLE);
            long dataSavingsKB = dataSavings / 1024;
            String title;
            long dataSavingsMB = dataSavings / (1024 * 1024);
            if (dataSavingsMB != 0) {
                title = context.getString(R.string.data_smart_title_mb_template, dataSavingsMB);
            } else {
                title = context.getString(R.string.data_smart_title_kb_template, dataSavingsKB);
            }
            // Styling is applied by position, not by content. The first kbOrMbStrLength characters
            // of the title get the unit style, one character is skipped, and the rest gets the
            // number style. The title templates must keep that layout for the spans to land
            // correctly.
            int kbOrMbStrLength = context.getString(R.string.data_smart_title_kb_mb).length();
            mDataSavingsTitle.setText(title, TextView.BufferType.SPANNABLE);
            // The cast is valid because the text was just set with BufferType.SPANNABLE.
            final Spannable spanString = (Spannable) mDataSavingsTitle.getText();
            // An empty unit string would produce a zero-length span, so the unit style is then
            // skipped.
            if (kbOrMbStrLength > 0) {
                Object kbOrMbStyle = new TextAppearanceSpan(context, R.style.TextAppearance_TitleMbStyle);
                spanString.setSpan(kbOrMbStyle, 0, kbOrMbStrLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            Object numberStyle = new TextAppearanceSpan(context, R.style.TextAppearance_TitleDataSavingsStyle);
            spanString.setSpan(numberStyle, kbOrMbStrLength + 1, title.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
    }

    /**
     * Resource id 0 is passed to ArrayAdapter because getView inflates its own row layout.
     */
    public class DataCacheDetailUsageListAdapter extends ArrayAdapter<AppSavingsInfo> {

        public DataCacheDetailUsageListAdapter(Context ctx, ArrayList<AppSavingsInfo> appsData) {
            super(ctx, 0, appsData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as-is and only its fields are overwritten, which avoids
            // inflating a layout per row.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).
                        inflate(R.layout.apps_detail_list_item, parent, false);
            }
            AppSavingsInfo appSavingsInfo = getItem(position);
            ImageView appIcon = (ImageView)convertView.findViewById(R.id.apps_detail_list_item_app_icon);
            TextView appName = (TextView) convertView.findViewById(R.id.apps_detail_list_item_app_name);
            TextView appUsageText = (TextView) convertView.findViewById(R.id.apps_detail_list_item_app_usage);
            if (appSavingsInfo.getAppIcon() != null)
                appIcon.setImageDrawable(appSavingsInfo.getAppIcon());
            if (!TextUtils.isEmpty(appSavingsInfo.getAppName()))
                appName.setText(appSavingsInfo.getAppName());

            // Picks the largest unit that is at least 1. 5,000 bytes gives 4 KB and 0 MB, so the
            // KB template is used. 800 bytes gives 0 KB, so the raw byte count is shown.
            long dataCacheSavings = appSavingsInfo.getAppSavings();
            int dataSavingsInKB = (int)(dataCacheSavings/1024);
            int dataSavingsInMB = dataSavingsInKB / 1024;
            String appUsageStatisticsInText = "";
            if (dataSavingsInMB == 0) {
                if (dataSavingsInKB == 0) {
                    appUsageStatisticsInText = getContext().getString(
                            R.string.data_smart_sub_title_full_byte_template, (int) dataCacheSavings);
                } else {
                    appUsageStatisticsInText = getContext().getString(
                            R.string.data_smart_sub_title_kb_template, dataSavingsInKB);
                }
            } else {
                appUsageStatisticsInText = getContext().getString(
                        R.string.data_smart_sub_title_mb_template, dataSavingsInMB);
            }
            appUsageText.setText(appUsageStatisticsInText);
            return convertView;
        }

        /**
         * Rebuilds the list from scratch on each call. Entries with an empty package name are
         * skipped, a null savings value counts as 0, and apps for which getAppNameWithIcon returns
         * null are left out. ArrayAdapter notifies the ListView on each clear and add by default.
         */
        public void updateAppsSavings(Context ctx) {
            clear();
            DataSavingsReporter reporter = new DataSavingsReporter(ctx);
            Map<String, Long> appsPkgSavings = reporter.getDataSavings(
                    DataSavingsReporter.DataSavingsFrequency.WEEKLY);
            for (Map.Entry<String, Long> entry : appsPkgSavings.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey())) {
                    AppSavingsInfo appSavingsInfo = AppSavingsInfo.getAppNameWithIcon(ctx, entry
                            .getKey(), entry.getValue() == null ? 0 : entry.getValue().longValue());
                    if (appSavingsInfo != null) {
                        add(appSavingsInfo);
                    }
                }
            }
        }

    }
}
