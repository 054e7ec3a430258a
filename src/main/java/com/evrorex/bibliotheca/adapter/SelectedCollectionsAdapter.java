/*
 * Shows the filters in force as chips, each labelled with the chip_remove string formatted with
 * the item's name. A tap reports the item and its current position to the
 * CollectionRemoveListener. The class reuses CollectionsAdapter's chip layout and ChipViewHolder
 * and adds the chip_selected background when each view is created. It keeps the caller's list, so
 * after removing an item the host must also notify this adapter.
 */
package com.evrorex.bibliotheca.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.models.CollectionsData;

import java.util.List;

/**
 * The row of filters in force. A tap on a chip removes it; the host removes the item at the
 * reported position itself.
 */
public class SelectedCollectionsAdapter extends RecyclerView.Adapter<CollectionsAdapter.ChipViewHolder> {

    /**
     * Called on the main thread with the tapped item and its position at tap time.
     */
    public interface CollectionRemoveListener {
        void onCollectionRemoved(CollectionsData collection, int position);
    }

    private List<CollectionsData> collections;
    private Context context;
    private CollectionRemoveListener listener;

    public SelectedCollectionsAdapter(List<CollectionsData> collections, Context context, CollectionRemoveListener listener) {
        this.collections = collections;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public CollectionsAdapter.ChipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_collection_chip, parent, false);
        // The background is set once per created view, since every chip in this row has the same
        // one; recycling keeps it.
        view.setBackgroundResource(R.color.chip_selected);
        return new CollectionsAdapter.ChipViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CollectionsAdapter.ChipViewHolder holder, int position) {
        // The item name fills the format argument of chip_remove.
        holder.chipText.setText(context.getString(R.string.chip_remove, collections.get(position).getName()));
        holder.chipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position at tap time is reported, so a host that removes by it removes the
                // tapped chip even after earlier removals; NO_POSITION ignores the tap.
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) {
                    listener.onCollectionRemoved(collections.get(current), current);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reflects the caller's list, so a removal shows only once the host notifies this adapter.
        return collections.size();
    }
}
