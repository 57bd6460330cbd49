/*
 * Feeds a list of tag strings to a RecyclerView, one item_tag view per tag. The adapter keeps the
 * caller's list itself rather than a copy, so every bind and count reads whatever the list holds
 * at that moment.
 */
package com.dradavia.wallpaper.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dradavia.wallpaper.R;

import java.util.ArrayList;

/** Shows each tag as a chip. */
public class AdapterTags extends RecyclerView.Adapter<AdapterTags.ViewHolder> {

    private final Context context;
    private final ArrayList<String> items;

    public AdapterTags(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_tag, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tag.setText(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tag;

        public ViewHolder(View view) {
            super(view);
            // The cast needs item_tag's root view to be a TextView; any other root type throws
            // ClassCastException when the first holder is created.
            tag = (TextView) view;
        }
    }
}
