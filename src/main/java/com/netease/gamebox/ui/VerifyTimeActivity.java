/*
 * Lists four fixed verification intervals and marks the one equal to the value stored in
 * CacheStore. Tapping a row returns that label to the caller as the "verify_time" extra with
 * RESULT_OK and closes the screen. The choice itself is not written to CacheStore here.
 */
package com.netease.gamebox.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.gamebox.R;
import com.netease.gamebox.db.CacheStore;

import java.util.ArrayList;
import java.util.List;

public class VerifyTimeActivity extends BaseActivity3 {

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_verify_time;
    }

    /**
     * Filled in onCreate before the adapter is attached; each label is also the exact value
     * returned to the caller.
     */
    private List<String> timeOptions = new ArrayList<>();

    private class TimeOptionAdapter extends BaseAdapter {
        /**
         * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView titleView;
            ImageView iconView;
            View dividerView;
        }

        @Override
        public Object getItem(int position) {
            return getItemText(position);
        }

        @Override
        public int getCount() {
            return timeOptions.size();
        }

        public String getItemText(int pos) {
            return timeOptions.get(pos);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler uses only the position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view is reused only if it carries a holder tag; otherwise a new row is
            // inflated and tagged.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(VerifyTimeActivity.this).inflate(R.layout.gamebox_verify_time_item, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.txt_time);
                holder.iconView = (ImageView) convertView.findViewById(R.id.img_selected);
                holder.dividerView = convertView.findViewById(R.id.line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleView.setText(getItemText(position));
            // The check icon shows only when a stored verify time exists and equals this label
            // exactly; a stored value equal to the second label marks only the second row.
            holder.iconView.setVisibility(
                    (CacheStore.getInstance().getVerifyTime() != null &&
                    getItemText(position).equals(CacheStore.getInstance().getVerifyTime()))
                    ? View.VISIBLE : View.GONE);
            // With four options, only position 3, the last row, hides its divider.
            holder.dividerView.setVisibility(
                    position != getCount() - 1
                            ? View.VISIBLE : View.GONE);

            return convertView;
        }
    }

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = (ListView) findViewById(R.id.lv_verify);
        timeOptions.add("1分钟");
        timeOptions.add("5分钟");
        timeOptions.add("1小时");
        timeOptions.add("24小时");
        final TimeOptionAdapter adapter = new TimeOptionAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.notifyDataSetChanged();
                Intent intent = new Intent();
                // The position indexes timeOptions directly, which is valid because the adapter
                // shows that list unfiltered and in order.
                intent.putExtra("verify_time", timeOptions.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
