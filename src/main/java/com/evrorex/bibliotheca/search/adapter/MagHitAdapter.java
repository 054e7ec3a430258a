/*
 * Shows magazine search results as covers with names, sizing each cover from the screen height or
 * width. The constructor measures the display and calls computeLayoutParams before any view holder
 * exists. Each MagViewHolder then applies the precomputed LayoutParams to its image. Tapping a row
 * logs a tracking event and reports the magazine id and name to the hosting Activity through
 * OnMagazineClickListener.
 */
package com.evrorex.bibliotheca.search.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.search.model.MagHit;
import com.evrorex.bibliotheca.utils.AppUtils;

import java.util.HashMap;
import java.util.List;

public class MagHitAdapter extends RecyclerView.Adapter<MagHitAdapter.MagViewHolder>{

	private List<MagHit> magazines;
	private Context context;

	private LinearLayout.LayoutParams layoutParams;
	private DisplayMetrics metrics;
	private OnMagazineClickListener listener;

	/**
	 * Precondition: context must be an Activity that implements OnMagazineClickListener, or a cast
	 * throws ClassCastException.
	 */
	public MagHitAdapter(List<MagHit> magazines, Context context){
		this.magazines = magazines;
		this.context = context;

		metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		computeLayoutParams(context);

		listener =(OnMagazineClickListener)context;
	}

	@Override
	public int getItemCount() {
		return magazines.size();
	}

	@Override
	public void onBindViewHolder(final MagViewHolder viewHolder, int i) {
		final MagHit current = magazines.get(i);
		viewHolder.nameText.setText(Html.fromHtml(current.getMagName()));
		String imgPath = "https://cdn.example/"+current.getImgPath().replaceAll("\\/", "/");
		Log.v("MagHit Adapter", "Mag Image Path"+imgPath);
		// Integer.MIN_VALUE is Glide's SIZE_ORIGINAL, so covers load at their source size rather
		// than the view's size. The LayoutParams set in the holder decide the displayed size.
		RequestOptions requestOptions = new RequestOptions()
				.diskCacheStrategy(DiskCacheStrategy.ALL).
						placeholder(R.drawable.thumb_horizontal_image)
				.override(Integer.MIN_VALUE,Integer.MIN_VALUE);
		com.bumptech.glide.Glide.with(context).load(imgPath).apply(requestOptions)
				.into(viewHolder.image);

		viewHolder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tracking runs only when a listener exists; the true flag tells the listener that
				// the tap came from search.
				if(listener!=null){
					HashMap<String, Object> infoMap = new HashMap<>();
					infoMap.put("OS", "Android");
					infoMap.put("Type", "Magazine");
					infoMap.put("Section", "Search");
					infoMap.put("Page", "Search");
					AppUtils.trackEvent(context, infoMap);
					listener.onMagazineClicked(current.getObjectID(), current.getMagName(), true);
				}
			}
		});
	}

	@Override
	public MagViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.magazine_category_item, viewGroup, false);
		return new MagViewHolder(v);
	}

	class MagViewHolder extends RecyclerView.ViewHolder{
		TextView nameText;
		ImageView image;
		LinearLayout container;

		public MagViewHolder(View itemView) {
			super(itemView);
			container = (LinearLayout) itemView.findViewById(R.id.cv);
			nameText = (TextView) itemView.findViewById(R.id.magazineName);
			image = (ImageView) itemView.findViewById(R.id.magazineImg);
			// Holders share one LayoutParams object. If computeLayoutParams is called again later,
			// only holders created afterwards get the new size.
			if(layoutParams!=null){
				image.setLayoutParams(layoutParams);
			}
		}
	}

	/**
	 * In portrait, screen types "2" and "3" use a sixth of the height and other types a fifth,
	 * with the width set to four fifths of that after integer division. For example, a height of
	 * 1920 with another type gives 384 tall by 76*4 = 304 wide. In landscape, the width is 1/6.5
	 * or 1/3.5 of the screen width, truncated. For example, a 1920 by 1080 screen with another
	 * type gives 548 by 240.
	 */
	public void computeLayoutParams(Context context){
		String screenType =context.getResources().getString(R.string.screen_type);
		metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int deviceOrientation = AppUtils.getDeviceOrientation(context);

		if(deviceOrientation == Configuration.ORIENTATION_PORTRAIT){
			if(screenType.equals("2") || screenType.equals("3")){
				int width = (metrics.heightPixels/6)/5*4;
				int height = metrics.heightPixels/6;
				layoutParams = new LinearLayout.LayoutParams(width, height);
			}else{
				int width = (metrics.heightPixels/5)/5*4;
				int height = metrics.heightPixels/5;
				layoutParams = new LinearLayout.LayoutParams(width, height);
			}
		}else{
			if(screenType.equals("2") || screenType.equals("3")){
				layoutParams = new LinearLayout.LayoutParams((int)(metrics.widthPixels/6.5),
						metrics.heightPixels/3);
			}else{
				layoutParams = new LinearLayout.LayoutParams((int)(metrics.widthPixels/3.5),
						(int)(metrics.heightPixels/4.5));
			}
		}
	}

	/**
	 * Implemented by the hosting Activity; this adapter always passes true for fromSearchPage.
	 */
	public interface OnMagazineClickListener{
		public void onMagazineClicked(String id, String name, boolean fromSearchPage);
	}
}
