/*
 * Lists the magazines of one category as cards showing a name and a cover image sized from the
 * display. The constructor measures the screen through computeItemLayout before any holder exists,
 * and each MagazineViewHolder applies the resulting size to its cover. Binding attaches a
 * MagazineClickListener carrying the magazine's object id, which records a tracking event named
 * after the category and starts IssueActivityNew with that id.
 */
package com.evrorex.bibliotheca.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evrorex.bibliotheca.IssueActivityNew;
import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.models.MagData;
import com.evrorex.bibliotheca.utils.AppUtils;
import com.evrorex.bibliotheca.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MagazineCategoryAdapter extends RecyclerView.Adapter<MagazineCategoryAdapter.MagazineViewHolder> {

    private Context context;
    private DisplayMetrics metrics;
    private LinearLayout.LayoutParams itemLayoutParams;
    /**
     * Holds the list passed to the constructor itself, so addMagazines appends to the caller's
     * list too.
     */
    private List<MagData> magazines = new ArrayList<>();
    private ImageLoader imageLoader;
    private String categoryName;

    public MagazineCategoryAdapter(Context context, List<MagData> magazines,
                                   String categoryName) {
        this.context = context;
        this.magazines = magazines;
        computeItemLayout(context);
        imageLoader = new ImageLoader(context);
        this.categoryName = categoryName;
    }

    public class MagazineViewHolder extends RecyclerView.ViewHolder {
        LinearLayout card;
        TextView nameView;
        ImageView coverView;

        MagazineViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.cv);
            nameView = view.findViewById(R.id.magazineName);
            coverView = view.findViewById(R.id.magazineImg);

            // Null when the constructor got a null context; the cover then keeps its layout size.
            if (itemLayoutParams != null) {
                coverView.setLayoutParams(itemLayoutParams);
            }
        }
    }

    @Override
    public int getItemCount() {
        return magazines.size();
    }

    /**
     * Appends the new magazines and rebinds every row.
     */
    public void addMagazines(List<MagData> magazines) {
        this.magazines.addAll(magazines);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(MagazineViewHolder holder, int position) {
        holder.nameView.setText(magazines.get(position).getMagName());
        String magazineImageUrl = "https://cdn.publisher.example/" + magazines.get(position).getImgPath();
        imageLoader.load(magazineImageUrl, holder.coverView);

        // A fresh listener on each bind ties the card to this position's magazine id.
        holder.card.setOnClickListener(new MagazineClickListener(magazines.get(position).getObjectID()));

    }

    @Override
    public MagazineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.magazine_category_item, parent, false);

        return new MagazineViewHolder(v);
    }

    @Override
    public void onViewRecycled(MagazineViewHolder holder) {
        if (holder != null && holder instanceof MagazineViewHolder) {
            ImageView imageView = holder.coverView;
            if (imageView != null) {
                // Clear the inner bitmap
                try {

                    // A failure while clearing is printed, and the recycle still reaches super.
                    Glide
                            .with(this.context)
                            .clear(imageView);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        super.onViewRecycled(holder);
    }

    public class MagazineClickListener implements View.OnClickListener {

        private String magazineId;

        public MagazineClickListener(String magazineId) {
            this.magazineId = magazineId;
        }

        @Override
        public void onClick(View v) {
            AppUtils.trackEvent(context,
                    "CP - " + categoryName + " - Magazine Click",
                    "Category Page",
                    "Magazine Page");
            Intent intent = new Intent(context, IssueActivityNew.class);
            intent.putExtra("magazine_id", magazineId);
            context.startActivity(intent);
        }
    }

    /**
     * The context is cast to Activity to read the display, so it must be one. Portrait phones
     * (screen type other than "2" or "3") get covers one fifth of the screen height tall and four
     * fifths as wide as that; tablets use one sixth. Example: heightPixels 2000 gives 2000 / 5 / 5
     * * 4 = 320 wide and 400 high.
     */
    public void computeItemLayout(Context context) {

        metrics = new DisplayMetrics();
        if (context != null) {

            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

            if (metrics != null) {
                // The measured size is also handed to AppUtils.
                AppUtils.setDisplayMetrics(context, metrics.heightPixels, metrics.widthPixels);

            }

            String screenType = context.getResources().getString(R.string.screen_type);

            if (AppUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
                int width = 0, height = 0;
                if (!screenType.equals("2") && !screenType.equals("3")) {
                    width = metrics.heightPixels / 5 / 5 * 4;
                    height = metrics.heightPixels / 5;
                } else {
                    width = metrics.heightPixels / 6 / 5 * 4;
                    height = metrics.heightPixels / 6;
                }
                itemLayoutParams = new LinearLayout.LayoutParams(width, height);

            } else {
                // Landscape sizes divide width and height by 3.5 and 4.5 on phones, and by 6.5 and
                // 3 on tablets, truncated to whole pixels.
                if (!screenType.equals("2") && !screenType.equals("3")) {
                    itemLayoutParams = new LinearLayout.LayoutParams((int) (metrics.widthPixels / 3.5), (int) (metrics.heightPixels / 4.5));
                } else {
                    itemLayoutParams = new LinearLayout.LayoutParams((int) (metrics.widthPixels / 6.5), metrics.heightPixels / 3);
                }
            }
        }

    }
}
