/*
 * RecyclerView adapter that inflates one item_search_category row per list entry and binds the
 * category name. It sets a click listener that starts MagazineCategoryDetailActivity with the name
 * as the categoryname extra. It keeps the list object itself, so changes to that list appear only
 * after a notify call.
 */
package com.evrorex.bibliotheca.search;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrorex.bibliotheca.MagazineCategoryDetailActivity;
import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.models.Category;

import java.util.ArrayList;

/**
 * One row per stored category on the search screen. A tap opens that category's magazines.
 */
public class SearchCategoryAdapter extends RecyclerView.Adapter<SearchCategoryAdapter.CategoryViewHolder> {

    private ArrayList<Category> categories;
    /**
     * This context is used to start the detail screen. If it is not an Activity, startActivity
     * needs FLAG_ACTIVITY_NEW_TASK, which is not added here.
     */
    private Context context;

    public SearchCategoryAdapter(ArrayList<Category> categories, Context context) {
        this.categories = categories;
        this.context = context;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        // The name is captured as final, so the listener opens the category bound at this moment.
        // A recycled row gets a fresh listener each time it is rebound, which replaces the old
        // one.
        final String categoryName = categories.get(position).getName();
        holder.nameText.setText(categoryName);
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MagazineCategoryDetailActivity.class);
                intent.putExtra("categoryname", categoryName);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // SearchBibliActivity hands over the list without a null check.
        return categories == null ? 0 : categories.size();
    }

    /**
     * Non-static inner class that looks up its single TextView once per inflated row, so binding
     * avoids repeated findViewById calls.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;

        CategoryViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.search_category_name);
        }
    }
}
