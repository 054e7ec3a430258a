/*
 * Binds a list of CollectionsData to chip views that show each item's name, and reports a tap to
 * the CollectionSelectListener with the item and its current position. The adapter keeps a
 * reference to the caller's list, so any change the caller makes to it needs a notify call before
 * it shows. ChipViewHolder, one TextView chip, is also used by SelectedCollectionsAdapter.
 */
package com.evrorex.bibliotheca.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.models.CollectionsData;

import java.util.List;

/**
 * The row of filters that can still be added: one chip per category, collection or language.
 */
public class CollectionsAdapter extends RecyclerView.Adapter<CollectionsAdapter.ChipViewHolder> {

    /**
     * Called on the main thread with the tapped item and its position at tap time.
     */
    public interface CollectionSelectListener {
        void onCollectionSelected(CollectionsData aCollection, int position);
    }

    private List<CollectionsData> collections;
    private Context context;
    private CollectionSelectListener listener;

    public CollectionsAdapter(List<CollectionsData> collections, Context context, CollectionSelectListener listener) {
        this.collections = collections;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ChipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; inflating goes
        // through the stored context, not the parent's.
        View view = LayoutInflater.from(context).inflate(R.layout.item_collection_chip, parent, false);
        return new ChipViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChipViewHolder holder, int position) {
        // Every bind replaces the chip's listener, so a recycled view never reports its old item.
        holder.chipText.setText(collections.get(position).getName());
        holder.chipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not taken from the bind, because items may
                // have moved since then. NO_POSITION, during a removal or a pending layout,
                // ignores the tap.
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) {
                    listener.onCollectionSelected(collections.get(current), current);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the caller's list as it is now.
        return collections.size();
    }

    // A chip of either filter row; SelectedCollectionsAdapter uses it too.
    static class ChipViewHolder extends RecyclerView.ViewHolder {
        /**
         * Both adapters set the text and click listener on this view.
         */
        TextView chipText;

        ChipViewHolder(View view) {
            super(view);
            chipText = view.findViewById(R.id.collection_chip);
        }
    }
}
