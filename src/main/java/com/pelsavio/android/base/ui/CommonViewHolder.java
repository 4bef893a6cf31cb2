package com.pelsavio.android.base.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A view holder for one inflated item layout, which remembers the position it was last bound to.
 */
public class CommonViewHolder extends RecyclerView.ViewHolder {
    private final View view;
    private int position;

    public CommonViewHolder(View itemView, int position) {
        super(itemView);
        this.view = itemView;
        this.position = position;
    }

    /** Reuses convertView when given, else inflates layoutId for parent without attaching it. */
    public static CommonViewHolder create(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        View itemView = convertView != null ? convertView
                : LayoutInflater.from(context != null ? context : parent.getContext()).inflate(layoutId, parent, false);
        return new CommonViewHolder(itemView, position);
    }

    public View getView() {
        return view;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
