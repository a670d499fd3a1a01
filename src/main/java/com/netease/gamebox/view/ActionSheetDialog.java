/*
 * Shows a bottom-anchored list of string choices and reports the tapped one to a listener. A
 * caller fills the nested Builder, and its build method returns either a dialog or null. The
 * dialog copies the builder's context, items and listener. When the dialog is created, it inflates
 * its layout and hands the items to an inner RecyclerView adapter. Each row's debounced click
 * reports the item and its position to the listener, then dismisses the dialog. The cancel view
 * only dismisses.
 */
package com.netease.gamebox.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.gamebox.R;
import com.netease.gamebox.util.ViewUtils;

public final class ActionSheetDialog extends Dialog implements View.OnClickListener {
    private String[] items;
    private Context context;
    private OnItemClickListener listener;

    public ActionSheetDialog(Builder builder) {
        // The theme named for a bottom-in animation is passed here, so it applies to the dialog
        // window from the start.
        super(builder.context, R.style.Dialog_BottomInAniTheme);

        context = builder.context;
        listener = builder.listener;
        items = builder.items;

        // Tapping outside the sheet dismisses it without calling the listener.
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.BOTTOM);
        View view = LayoutInflater.from(context).inflate(R.layout.gamebox_action_sheet_layout, null);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The content is given the full screen width in pixels, with wrapped height, so the sheet
        // spans the bottom edge.
        setContentView(view, new ViewGroup.LayoutParams(metrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT));

        view.findViewById(R.id.txt_cancel).setOnClickListener(this);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        ActionSheetAdapter adapter = new ActionSheetAdapter();
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(context));

        // Items are set after the adapter is attached. If the items are null, the adapter keeps
        // its empty array.
        adapter.setItems(items);
    }

    @Override
    public void show() {
        // Without a listener the dialog is never shown, so a sheet whose choices could not be
        // reported stays hidden.
        if (listener != null) {
            super.show();
        }
    }

    @Override
    public void onClick(View v) {
        // The cancel view routes here. It dismisses without notifying the listener.
        if (isShowing()) {
            dismiss();
        }
    }

    private class ActionSheetAdapter extends RecyclerView.Adapter<ActionSheetAdapter.ItemViewHolder> {
        /**
         * Starting with an empty array means getItemCount and onBindViewHolder work before
         * setItems is called.
         */
        private String[] items = new String[0];

        public void setItems(String[] items) {
            if (items != null) {
                this.items = items;
                notifyDataSetChanged();
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.gamebox_action_sheet_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, final int position) {
            holder.label.setText(items[position]);
            // A debounced listener is installed on each bind, so a rebound row drops its previous
            // listener. The final position is the one captured at bind time.
            holder.label.setOnClickListener(new ViewUtils.DebouncedClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(items[position], position);
                    }
                    // The sheet is dismissed after any row tap, even when no listener is set.
                    dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.length;
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            public TextView label;

            public ItemViewHolder(View itemView) {
                super(itemView);
                label = (TextView) itemView.findViewById(R.id.txt);
            }
        }

    }


    public static class Builder {
        private Context context;
        private String[] items;
        private OnItemClickListener listener;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setItems(String[] items) {
            this.items = items;
            return this;
        }

        public Builder setListener(OnItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        public ActionSheetDialog build() {
            // Returns null, not a dialog, when the context is missing or the items are null or
            // empty. Callers must check the result before calling show.
            if (context == null || items == null || items.length <= 0) {
                return null;
            }
            return new ActionSheetDialog(this);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(String item, int position);
    }
}
