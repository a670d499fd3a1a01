/*
 * A two-tab panel of emoji and popo expression icons, shown in pages of 20 plus a delete cell. A
 * static initializer reads both name lists once per process from two raw resources into static
 * maps that every instance shares. The constructor inflates the layout, gives each pager an
 * ExpressionPagerAdapter, and wires the two selector tabs so each shows its own container and
 * hides the other. Each page holds a grid backed by an ExpressionAdapter. Tapping a cell passes
 * that cell's expression name to the OnEmotionClickListener, with an empty string for the delete
 * cell.
 */
package com.netease.gamebox.view;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.util.ViewUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A panel which contains emoji and popo emotion icons
 * 
 */
public class EmotionView extends FrameLayout {
	private Context context;
	private View emojiContainer;
	private NoScrollViewPager emojiPager;
	private CirclePageIndicator emojiIndicator;
	private View popoContainer;
	private NoScrollViewPager popoPager;
	private CirclePageIndicator popoIndicator;
	private View emojiSelector;
	private View popoSelector;
	private OnEmotionClickListener onEmotionClickListener;
	/**
	 * Maps an expression name to the code written before '=' on its resource line.
	 */
	private static Map<String, String> emojiByName = new HashMap<String, String>();
	/**
	 * Keyed by the escaped string that toUnicodeEscape builds from the emoji's characters.
	 */
	private static Map<String, String> emojiByUnicode = new HashMap<String, String>();
	/**
	 * Keeps the file's line order, which decides each emoji's page and cell.
	 */
	private static List<String> emojiNames = new ArrayList<String>();
	private static Map<String, String> popoByName;
	private static List<String> popoNames;
	
	
	static {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					GameBoxApplication.getInstance().getResources()
							.openRawResource(R.raw.emotion_image), "gbk"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// The part left of '=' is the code and the part right of it is the name;
				// surrounding whitespace is trimmed first.
				String[] parts = line.trim().split("=");
				// Must come before the toEmojiChar call below, which looks this name up in
				// emojiByName.
				emojiByName.put(parts[1], parts[0]);
				emojiByUnicode.put(toUnicodeEscape(toEmojiChar(parts[1])),
						parts[0]);
				emojiNames.add(parts[1]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The popo maps are filled the same way from a second resource, but with no unicode-escape
		// map.
		popoByName = new HashMap<String, String>();
		popoNames = new ArrayList<String>();
		reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					GameBoxApplication.getInstance().getResources()
							.openRawResource(R.raw.popo_image), "gbk"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.trim().split("=");
				popoByName.put(parts[1], parts[0]);
				popoNames.add(parts[1]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public EmotionView(Context context) {
		this(context, null);
	}

	public EmotionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EmotionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		LayoutInflater.from(context)
				.inflate(R.layout.gamebox_emotion_view, this, true);
		emojiContainer = findViewById(R.id.emoji_container);
		emojiPager = (NoScrollViewPager) findViewById(R.id.emoji_viewpager);
		emojiIndicator = (CirclePageIndicator) findViewById(R.id.emoji_indicator);
		popoContainer = findViewById(R.id.popo_container);
		popoPager = (NoScrollViewPager) findViewById(R.id.popo_viewpager);
		popoIndicator = (CirclePageIndicator) findViewById(R.id.popo_indicator);
		emojiSelector = findViewById(R.id.emoji_selector);
		popoSelector = findViewById(R.id.popo_selector);

		emojiPager.setAdapter(new ExpressionPagerAdapter(context,
				ExpressionAdapter.MODE_EMOJI));
		emojiIndicator.setViewPager(emojiPager);

		popoPager.setAdapter(new ExpressionPagerAdapter(context,
				ExpressionAdapter.MODE_POPO));
		popoIndicator.setViewPager(popoPager);

		emojiSelector.setSelected(true);
		emojiSelector.setOnClickListener(new ViewUtils.DebouncedClickListener() {
			@Override
			protected void onSafeClick(View v) {
				emojiSelector.setSelected(true);
				popoSelector.setSelected(false);
				emojiContainer.setVisibility(View.VISIBLE);
				popoContainer.setVisibility(View.GONE);
			}
		});
		popoSelector.setOnClickListener(new ViewUtils.DebouncedClickListener() {
			@Override
			protected void onSafeClick(View v) {
				popoSelector.setSelected(true);
				emojiSelector.setSelected(false);
				emojiContainer.setVisibility(View.GONE);
				popoContainer.setVisibility(View.VISIBLE);
			}
		});
	}

	private class ExpressionPagerAdapter extends PagerAdapter {

		private Context context;

		private int type;

		public ExpressionPagerAdapter(Context context, int type) {
			this.context = context;
			this.type = type;
		}

		@Override
		public int getCount() {
			// Rounds up. 45 names give 45/20 = 2 pages, plus one for the remainder of 5, so 3. Any
			// other type gives 0 pages.
			int page = 0;
			switch (type) {
			case ExpressionAdapter.MODE_EMOJI:
				page = emojiNames.size() / 20;
				if (emojiNames.size() % 20 > 0) {
					page++;
				}
				break;
			case ExpressionAdapter.MODE_POPO:
				page = popoNames.size() / 20;
				if (popoNames.size() % 20 > 0) {
					page++;
				}
				break;
			default:
				break;
			}
			return page;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Works because instantiateItem returns the inflated page view itself as the key
			// object.
			return arg0 == (View) arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View layout = ViewGroup.inflate(context,
					R.layout.gamebox_expression_view_pager_item, null);
			GridViewForScrollView gridView = (GridViewForScrollView) layout
					.findViewById(R.id.grid);
			// Here position is the page index, which ExpressionAdapter turns into an offset into
			// the name list.
			gridView.setAdapter(new ExpressionAdapter(context, position, type));
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// A cell past the end of the list yields null and the delete cell yields an
					// empty string; both reach the listener unchanged.
					if (onEmotionClickListener != null) {
						// execute the onEmotionClick callback if exists
						onEmotionClickListener
								.onEmotionClick((String) adapterView
										.getAdapter().getItem(position));
					}
				}
			});
			container.addView(layout);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((NoScrollViewPager) container).removeView((View) object);
		}

	}

	private class ExpressionAdapter extends BaseAdapter {
		private Context context;
		private int mode;
		public static final int MODE_EMOJI = 0;
		public static final int MODE_POPO = 1;
		private int page;
		private List<String> items;

		public ExpressionAdapter(Context context, int page, int mode) {
			this.context = context;
			this.mode = mode;
			this.page = page;
			switch (mode) {
			case MODE_EMOJI:
				this.items = emojiNames;
				break;
			case MODE_POPO:
				this.items = popoNames;
				break;
			default:
				break;
			}
		}

		@Override
		public int getCount() {
			// 20 expressions and the delete button on every page
			return 21;
		}

		@Override
		public Object getItem(int position) {
			return getExpression(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Position 20 is the delete cell and returns an empty string. Any other position maps to
		 * index page*20+position: page 2, cell 5 gives 45. An index past the list returns null, so
		 * the spare cells on the last page stay blank.
		 */
		public String getExpression(int position) {
			if (position == 20) {
				return "";
			} else {
				int index = page * 20 + position;
				if (index >= items.size()) {
					return null;
				} else {
					return items.get(index);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled cell is reused only when it carries a ViewHolder tag; otherwise a fresh
			// cell is inflated.
			if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.gamebox_expression_grid_view_item, parent,
						false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.expression);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Clears any image a recycled cell showed before, so the blank trailing cells show no
			// leftover icon.
			holder.image.setImageDrawable(null);

			String data = getExpression(position);
			if (data != null) {
				if (data.length() > 0) {
					switch (mode) {
					case MODE_EMOJI:
						holder.image.setImageResource(getEmojiResId(
								context, data));
						break;
					case MODE_POPO:
						final String POPO_PATH = "file:///android_asset/xiyo/";
						final String GIF = ".gif";
						// Popo icons are GIF files in the app's assets, named by the code mapped
						// to the expression name, and loaded through Glide.
						String url = POPO_PATH + popoByName.get(data) + GIF;
						Glide.with(EmotionView.this.context).load(Uri.parse(url)).into(holder.image); 
						break;
					default:
						break;
					}
				} else {
					holder.image
							.setImageResource(R.drawable.gamebox_expression_delete);
				}
			} else if (data == null) {
				holder.image.setBackgroundDrawable(null);
			}

			return convertView;
		}

		private class ViewHolder {
			public ImageView image;
		}
	}

	/**
	 * Returns 0 for an unknown name. Otherwise it looks up a drawable named by the lowercased
	 * code; getIdentifier itself returns 0 when no such drawable exists.
	 */
	private int getEmojiResId(Context context, String name) {
		if (!emojiByName.containsKey(name)) {
			return 0;
		}
		String emojiCode = emojiByName.get(name);
		Resources res = GameBoxApplication.getInstance().getResources();
		return res.getIdentifier(emojiCode.toLowerCase(), "drawable",
				context.getPackageName());
	}
	
	/**
	 * Returns the name unchanged when emojiByName doesn't hold it. Otherwise it decodes the code
	 * after its first six characters with Integer.decode, which reads decimal, 0x or # hex, or
	 * leading-zero octal. It then turns that code point into a string of one or two chars.
	 */
	private static String toEmojiChar(String name) {
		String result = name;
		if (emojiByName.containsKey(result)) {
			int unicodeValue = Integer
					.decode(emojiByName.get(name).substring(6));
			result = new String(Character.toChars(unicodeValue));
			return result;
		} else {
			return result;
		}
	}

	public static String toUnicodeEscape(String emojiChar) {
		StringBuffer escapedStringBuffer = new StringBuffer();
		for (int i = 0; i < emojiChar.length(); i++) {
			escapedStringBuffer.append("\\u"
					+ Integer.toHexString(emojiChar.charAt(i)));
		}
		return escapedStringBuffer.toString();
	}

	public void setOnEmotionClickListener(OnEmotionClickListener listener) {
		this.onEmotionClickListener = listener;
	}

	public interface OnEmotionClickListener {
		void onEmotionClick(String emotion);
	}

}
