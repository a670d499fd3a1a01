/*
 * Vertical icon-over-label tab whose setSelected override swaps both the icon and the text color,
 * so every state change passes through it. The label text is also the view's tag, which the strip
 * hands to its listener. clearBadge swaps the unselected icon for good.
 */
package com.netease.gamebox.view.bottomnavigation;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gamebox.R;

/**
 * 一个底部标签：图标加文字，选中时换选中图标和颜色。
 */
public class TabItem extends LinearLayout {

    private final ImageView iconView;
    private final TextView textView;
    /**
     * Not final because clearBadge replaces it.
     */
    private int iconRes;
    private final int selectedIconRes;
    /**
     * Equal to iconRes for tabs added without a badge, so clearBadge then changes nothing visible.
     */
    private final int iconAfterBadgeCleared;
    private final int selectedColor;
    private final int normalColor;

    public TabItem(Context context, int iconRes, int selectedIconRes, int iconAfterBadgeCleared, String text,
                   int selectedColor) {
        super(context);
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
        this.iconAfterBadgeCleared = iconAfterBadgeCleared;
        this.selectedColor = selectedColor;
        normalColor = context.getResources().getColor(R.color.gamebox_bottom_tab_normal);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setTag(text);

        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.gamebox_bottom_tab_icon_size);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(iconSize, iconSize));
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        textView.setText(text);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Applies the unselected icon and color, which nothing else sets initially.
        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        iconView.setImageResource(selected ? selectedIconRes : iconRes);
        textView.setTextColor(selected ? selectedColor : normalColor);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void clearBadge() {
        iconRes = iconAfterBadgeCleared;
        // Re-applies the current state: an unselected tab shows the new icon at once, while a
        // selected one keeps its selected icon.
        setSelected(isSelected());
    }
}
