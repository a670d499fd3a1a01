/*
 * Shows a dialog anchored at the bottom of the screen with a grid of share targets, and hands the
 * chosen target to ShareHelper. The constructor keeps a Serializable that every later step casts
 * to TencentShareParams. onCreate builds three or four ShareItem entries depending on whether a
 * local image path is set, and ShareAdapter renders them as icon and label cells. A tap reports
 * the item id to the optional listener, builds image or webpage content from the same params,
 * dispatches by id and then dismisses. The cancel label only dismisses.
 */
package com.netease.gamebox.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gamebox.R;
import com.netease.gamebox.db.data.TencentShareParams;
import com.netease.gamebox.util.ShareHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class ShareDialog extends Dialog implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Called with the tapped item's id, from 0 to 3, before the share call runs; it is optional
	 * and set through setListener.
	 */
	public interface ShareItemListener {
		void onShareItemSelected(int actionId);
	}

	private ShareItemListener listener;

	/**
	 * params must be a TencentShareParams, because onCreate and onItemClick cast it without a
	 * check and any other type throws ClassCastException.
	 */
	public ShareDialog(Context context, Serializable params) {
		super(context, R.style.Dialog_BottomInAniTheme);
		this.context = context;
		this.params = params;
		setCanceledOnTouchOutside(true);
	}

	private Context context;
	private Serializable params;

	public void setListener(ShareItemListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setGravity(Gravity.BOTTOM);
		View container = LayoutInflater.from(context).inflate(
				R.layout.gamebox_share_dialog_content_layout, null);
		GridView grid = (GridView) container.findViewById(R.id.grid);
		ArrayList<ShareItem> items = new ArrayList<ShareItem>();
		// Each id equals the item's position in this list, and onItemClick switches on these ids;
		// the description argument is left empty for every item.
		items.add(new ShareItem(0, R.drawable.gamebox_share_wechat, "微信好友",
				""));
		items.add(new ShareItem(1, R.drawable.gamebox_share_wechat_timeline,
				"微信朋友圈", ""));
		items.add(new ShareItem(2, R.drawable.gamebox_share_qq, "QQ", ""));
		// The QQ zone option is only offered when no local image is shared
		if (TextUtils.isEmpty(((TencentShareParams) params).share_local_img_path)) {
			items.add(new ShareItem(3, R.drawable.gamebox_share_qzone, "QQ空间",
					""));
			// The column count equals the item count, so all targets fit in one row.
			grid.setNumColumns(4);
		} else {
			grid.setNumColumns(3);
		}
		ShareAdapter adapter = new ShareAdapter();

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The width is forced to the full display width in pixels, and the height wraps the
		// content.
		setContentView(container, new ViewGroup.LayoutParams(metrics.widthPixels,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		container.findViewById(R.id.txt_cancel).setOnClickListener(this);
		grid.setOnItemClickListener(this);
		grid.setAdapter(adapter);

		// Items are set after the adapter is attached, so notifyDataSetChanged refreshes the grid
		// that already holds the adapter.
		adapter.setItems(items);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.txt_cancel:
				dismiss();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (listener != null) {
			// The id comes from ShareAdapter.getItemId, which returns the ShareItem id and not the
			// position.
			listener.onShareItemSelected((int) id);
		}
		ShareHelper.ShareContent content;
		// A non-empty local image path takes precedence over url. Because the fourth target is not
		// added in that case, image content can only reach ids 0 to 2.
		if (!TextUtils.isEmpty(((TencentShareParams) params).share_local_img_path)) {
			content = new ShareHelper.ShareImageContent(
					((TencentShareParams) params).share_local_img_path);
		} else {
			content = new ShareHelper.ShareWebpageContent(
					((TencentShareParams) params).url);
		}
		switch ((int) id) {
			// Ids 0 and 1 call the same helper and differ only in the last argument; ids 2 and 3
			// do the same with shareToQq's second argument and also pass the params' listener.
			case 0:
				ShareHelper.shareWithImageUrl(context, content,
						((TencentShareParams) params).title,
						((TencentShareParams) params).description,
						((TencentShareParams) params).wechat_thumbs,
						0);
				break;
			case 1:
				ShareHelper.shareWithImageUrl(context, content,
						((TencentShareParams) params).title,
						((TencentShareParams) params).description,
						((TencentShareParams) params).wechat_thumbs,
						1);
				break;
			case 2:
				ShareHelper.shareToQq(context, 0, content,
						((TencentShareParams) params).title,
						((TencentShareParams) params).description,
						((TencentShareParams) params).qq_thumbs,
						((TencentShareParams) params).listener);
				break;
			case 3:
				ShareHelper.shareToQq(context, 1, content,
						((TencentShareParams) params).title,
						((TencentShareParams) params).description,
						((TencentShareParams) params).qq_thumbs,
						((TencentShareParams) params).listener);
				break;
			default:
				break;
		}
		// Dismissed after every item tap, whether or not a listener is set.
		dismiss();
	}

	/**
	 * Holds the data for one grid cell; id is what the adapter reports as the item id.
	 */
	public class ShareItem {
		int id, iconRes;
		String title, description;

		public ShareItem(int id, int iconRes, String title, String description) {
			this.id = id;
			this.iconRes = iconRes;
			this.title = title;
			this.description = description;
		}
	}

	/**
	 * Keeps its own list, so later changes to the list passed to setItems do not show until
	 * setItems is called again.
	 */
	class ShareAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<ShareItem> items;

		public ShareAdapter() {
			// Uses the dialog's context, which getView needs to inflate cells.
			context = getContext();
			items = new ArrayList<ShareItem>();
		}

		public void setItems(ArrayList<ShareItem> items) {
			// Null is ignored and keeps the current items, while an empty list clears the grid.
			if (items == null)
				return;
			this.items.clear();
			this.items.addAll(items);
			notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		public ShareItem getItemAt(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItemAt(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled cell is reused only if it carries a ViewHolder tag; otherwise a new cell
			// is inflated and tagged.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.gamebox_share_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.label = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			}

			ShareItem item = getItemAt(position);
			holder.icon.setImageResource(item.iconRes);
			holder.label.setText(item.title);

			return convertView;
		}

		class ViewHolder {
			public ImageView icon;
			public TextView label;
		}
	}
}
