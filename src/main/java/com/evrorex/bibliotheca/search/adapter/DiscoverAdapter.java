/*
 * Shows search hits as cards, each with a magazine name, an issue name, a cover image and a
 * highlighted text snippet, plus up to three page buttons and a "more" link. onBindViewHolder
 * fills a recycled DiscoverViewHolder from one Hit, resets its page controls and wires listeners
 * that write the chosen page into the Hit through setClickedPage. buildHighlight turns a page's
 * snippet into styled text with each case-insensitive match of the query marked yellow. A card or
 * read-more tap reads the stored page back and reports it through OnPageClickListener, which the
 * hosting Activity must implement. setQuery has to run before the first bind, because
 * buildHighlight quotes the query into a regex.
 */
package com.evrorex.bibliotheca.search.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.search.DiscoverMoreActivity;
import com.evrorex.bibliotheca.search.model.discoverpages.Hit;
import com.evrorex.bibliotheca.search.model.discoverpages.Page;
import com.evrorex.bibliotheca.utils.AppUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The hit list is stored by reference, not copied.
 */
public class  DiscoverAdapter extends RecyclerView.Adapter<DiscoverAdapter.DiscoverViewHolder> {


	private List<Hit> hits;
	private Context context;
	/**
	 * Search text used both for highlighting and for DiscoverMoreActivity; it stays null until
	 * setQuery is called.
	 */
	private String query;

	private DisplayMetrics metrics;
	/**
	 * Value of the screen_type string resource, read once in the constructor.
	 */
	private String screenType;
	/**
	 * The hosting context cast to the callback interface; notifyPageClicked still checks it for
	 * null.
	 */
	private OnPageClickListener listener;
	private String country;

	/**
	 * Precondition: context must be an Activity that implements OnPageClickListener, otherwise one
	 * of the casts throws ClassCastException.
	 */
	public DiscoverAdapter(String country, List<Hit> hits, Context context){
		this.hits = hits;
		this.context = context;
		this.country = country;

		// Filled with the default display's size in pixels; only the view holder reads it.
		metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		readScreenType(context);

		listener = (OnPageClickListener)context;

	}

	/**
	 * Stores the screen_type resource value in screenType.
	 */
	private void  readScreenType(Context context){
		screenType = context.getResources().getString(R.string.screen_type);
		if(screenType.equals("1")){
			AppUtils.dpToPx(200, context);
		}else if(screenType.equals("2")) {
			AppUtils.dpToPx(200, context);
		}else{
			AppUtils.dpToPx(200, context);
		}
	}

	@Override
	public int getItemCount() {
		return hits.size();
	}

	@Override
	public void onBindViewHolder(final DiscoverViewHolder viewHolder, final int position) {
		// Every listener set below captures this Hit and page list, so a tap acts on the hit the
		// holder was last bound to.
		final Hit hit = hits.get(position);
		final List<Page> pages = hit.getPages();

		// Requires a non-empty page list: with no pages, this get(0) throws before anything is
		// shown.
		pages.get(0).getPage();

		// Serialises the whole hit with Gson only for the verbose log.
		String currentHit = new Gson().toJson(hit);
		Log.v("Discover Adapter", "Current Object : "+currentHit);
		// Html.fromHtml decodes tags and entities in the names before display.
		viewHolder.magName.setText(Html.fromHtml(hit.getMagDetails().getMagName()));
		viewHolder.issueName.setText(" , "+Html.fromHtml(hit.getIssue().getIssName()));

		String imageUrl = "https://images.example/300x400"
				+hit.getIssue().getImg().replaceAll("\\/", "/");
		Log.v("Discover Adapter", "Discover Image Path"+imageUrl);
		// Caches images on disk and shows the thumbnail drawable until the cover arrives.
		RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).
				placeholder(R.drawable.thumb_horizontal_image);

		com.bumptech.glide.Glide.with(context).load(imageUrl).apply(requestOptions)
				.into(viewHolder.image);
		// The first page is preselected: its snippet is shown here.
		viewHolder.highlight.setText(buildHighlight(pages.get(0).getHighLight()));
		// Storing the first page as the clicked page means a card tap without any button choice
		// reports this page.
		hit.setClickedPage(pages.get(0).getPage());

		// Holders are recycled, so controls made visible for a previous hit are hidden again
		// before this hit decides which to show.
		viewHolder.pageButton1.setVisibility(View.GONE);
		viewHolder.pageButton2.setVisibility(View.GONE);
		viewHolder.pageButton3.setVisibility(View.GONE);
		viewHolder.pageMoreText.setVisibility(View.GONE);

		// View.setBackground exists only from API 16 (Jelly Bean), so older releases use
		// setBackgroundResource. Both paths mark button 1 as selected to match the preselected
		// first page.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			viewHolder.pageButton1.setBackgroundResource(R.drawable.round_button_select);
			viewHolder.pageButton2.setBackgroundResource(R.drawable.round_button_unselect);
			viewHolder.pageButton3.setBackgroundResource(R.drawable.round_button_unselect);
		}
		else
		{
			viewHolder.pageButton1.setBackground(context.getResources().getDrawable(R.drawable.round_button_select));
			viewHolder.pageButton2.setBackground(context.getResources().getDrawable(R.drawable.round_button_unselect));
			viewHolder.pageButton3.setBackground(context.getResources().getDrawable(R.drawable.round_button_unselect));
		}

		// getFIn sets how many page buttons appear: 1, 2 or 3 shows that many, and any other value
		// shows all three plus the "more" link. The page list must hold at least as many entries
		// as buttons shown. For example, FIn 2 reads pages 0 and 1, while FIn 0 or 5 reads pages 0
		// to 2.
		if(hit.getFIn()==1 ){
			viewHolder.pageButton1.setVisibility(View.VISIBLE);
			viewHolder.pageButton1.setText(String.valueOf(pages.get(0).getPage()));
		} else if(hit.getFIn()==2){
			viewHolder.pageButton1.setVisibility(View.VISIBLE);
			viewHolder.pageButton2.setVisibility(View.VISIBLE);
			viewHolder.pageButton1.setText(String.valueOf(pages.get(0).getPage()));
			viewHolder.pageButton2.setText(String.valueOf(pages.get(1).getPage()));
		} else if(hit.getFIn()==3){
			viewHolder.pageButton1.setVisibility(View.VISIBLE);
			viewHolder.pageButton2.setVisibility(View.VISIBLE);
			viewHolder.pageButton3.setVisibility(View.VISIBLE);
			viewHolder.pageButton1.setText(String.valueOf(pages.get(0).getPage()));
			viewHolder.pageButton2.setText(String.valueOf(pages.get(1).getPage()));
			viewHolder.pageButton3.setText(String.valueOf(pages.get(2).getPage()));
		} else {
			viewHolder.pageButton1.setVisibility(View.VISIBLE);
			viewHolder.pageButton2.setVisibility(View.VISIBLE);
			viewHolder.pageButton3.setVisibility(View.VISIBLE);
			viewHolder.pageButton1.setText(String.valueOf(pages.get(0).getPage()));
			viewHolder.pageButton2.setText(String.valueOf(pages.get(1).getPage()));
			viewHolder.pageButton3.setText(String.valueOf(pages.get(2).getPage()));
			viewHolder.pageMoreText.setVisibility(View.VISIBLE);
		}

		// Each button stores its page as the clicked page, moves the selected background to itself
		// and swaps in that page's snippet. The card tap later reads the stored page.
		viewHolder.pageButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hit.setClickedPage(pages.get(0).getPage());
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				{
					viewHolder.pageButton1.setBackgroundResource(R.drawable.round_button_select);
					viewHolder.pageButton2.setBackgroundResource(R.drawable.round_button_unselect);
					viewHolder.pageButton3.setBackgroundResource(R.drawable.round_button_unselect);
				}
				else
				{
					viewHolder.pageButton1.setBackground(context.getResources().getDrawable(R.drawable.round_button_select));
					viewHolder.pageButton2.setBackground(context.getResources().getDrawable(R.drawable.round_button_unselect));
					viewHolder.pageButton3.setBackground(context.getResources().getDrawable(R.drawable.round_button_unselect));
				}
				viewHolder.highlight.setText(buildHighlight(pages.get(0).getHighLight()));

			}
		});

		// Mirrors the first button's handler for the second page.
		viewHolder.pageButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hit.setClickedPage(pages.get(1).getPage());
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				{
					viewHolder.pageButton1.setBackgroundResource(R.drawable.round_button_unselect);
					viewHolder.pageButton2.setBackgroundResource(R.drawable.round_button_select);
					viewHolder.pageButton3.setBackgroundResource(R.drawable.round_button_unselect);
				}
				else
				{
					viewHolder.pageButton1.setBackground(context.getResources().getDrawable(R.drawable.round_button_unselect));
					viewHolder.pageButton2.setBackground(context.getResources().getDrawable(R.drawable.round_button_select));
					viewHolder.pageButton3.setBackground(context.getResources().getDrawable(R.drawable.round_button_unselect));
				}
				viewHolder.highlight.setText(buildHighlight(pages.get(1).getHighLight()));

			}
		});

		// Mirrors the first button's handler for the third page.
		viewHolder.pageButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hit.setClickedPage(pages.get(2).getPage());
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				{
					viewHolder.pageButton1.setBackgroundResource(R.drawable.round_button_unselect);
					viewHolder.pageButton2.setBackgroundResource(R.drawable.round_button_unselect);
					viewHolder.pageButton3.setBackgroundResource(R.drawable.round_button_select);
				}
				else
				{
					viewHolder.pageButton1.setBackground(context.getResources().getDrawable(R.drawable.round_button_unselect));
					viewHolder.pageButton2.setBackground(context.getResources().getDrawable(R.drawable.round_button_unselect));
					viewHolder.pageButton3.setBackground(context.getResources().getDrawable(R.drawable.round_button_select));
				}
				viewHolder.highlight.setText(buildHighlight(pages.get(2).getHighLight()));

			}
		});

		// Opens DiscoverMoreActivity for the whole issue, passing the query, the issue id and the
		// country under the keys q, issueid and country.
		viewHolder.pageMoreText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent discoverMoreIntent = new Intent(context, DiscoverMoreActivity.class)
						.putExtra("q",query)
						.putExtra("issueid",hit.getIssue().getIssId())
						.putExtra("country",country);
				context.startActivity(discoverMoreIntent);

			}
		});

		Log.v("Search", "Discover - Fin"+hit.getFIn());
		// The card and the read-more link both report the page last chosen with a button, or the
		// first page if none was tapped since this bind.
		viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyPageClicked(pages,hit);
			}
		});

		viewHolder.readMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyPageClicked(pages,hit);
			}
		});
	}

	/**
	 * Returns the snippet with each case-insensitive occurrence of query on a yellow background,
	 * or null when the snippet contains a "+". The caller passes that null straight to setText.
	 */
	private SpannableStringBuilder buildHighlight(String highLight) {
		SpannableStringBuilder highLightStr = null;
		if((highLight.contains("+"))) {
			highLightStr = null;
		} else {
			highLightStr =  new SpannableStringBuilder(Html.fromHtml(highLight));
			// Pattern.quote makes the query match literally, so characters such as "." or "(" in
			// the search text are not read as regex syntax. A null query throws here.
			Pattern p = Pattern.compile(Pattern.quote(query),Pattern.CASE_INSENSITIVE);
			// The matcher runs over the same fromHtml text the builder holds, so match offsets
			// line up with it. For "<b>Tea</b> time" and query "tea", the text is "Tea time" and
			// the span covers 0 to 3.
			Matcher m = p.matcher(Html.fromHtml(highLight));
			// search for occurrences of the text in body
			while (m.find()) {
				// mark the match with a yellow background
				highLightStr.setSpan(
						new BackgroundColorSpan(
								Color.rgb(255,255,0)),
						m.start(), m.end(),
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		return highLightStr;
	}

	/**
	 * Converts the hit's clicked page, magazine id and issue id to strings and hands them, with
	 * the magazine name, to the listener.
	 */
	private void notifyPageClicked(List<Page> pages,Hit hit) {

		String page =String.valueOf(hit.getClickedPage());
		String magId = String.valueOf(hit.getMagDetails().getMagId());
		String issueId = String.valueOf(hit.getIssue().getIssId());
		String magName = hit.getMagDetails().getMagName();
		if(listener!=null)
			listener.onPageClicked(magId,magName,issueId,page);
	}

	/**
	 * Must be called before binding, since buildHighlight builds its pattern from this value.
	 */
	public void setQuery(String query) {

		this.query = query;
	}

	@Override
	public DiscoverViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.discover_row, viewGroup, false);
		return new DiscoverViewHolder(view);
	}

	/**
	 * Looks up the row's views once per inflated layout and starts with all page controls hidden;
	 * onBindViewHolder decides which of them to show.
	 */
	public class DiscoverViewHolder extends RecyclerView.ViewHolder {
		private TextView magName;
		private TextView issueName;
		private TextView highlight;
		private ImageView image;
		private TextView readMore;
		private Button pageButton1,pageButton2,pageButton3;
		private TextView pageMoreText;
		private CardView cardView;

		public DiscoverViewHolder(View v) {
			super(v);
			magName = (TextView) v.findViewById(R.id.discover_mag_name);
			issueName  = (TextView) v.findViewById(R.id.discover_issue_name);
			highlight =  (TextView) v.findViewById(R.id.discover_highlight);
			image = (ImageView) v.findViewById(R.id.discover_image);
			readMore = (TextView) v.findViewById(R.id.discover_read_more);
			cardView = (CardView) v.findViewById(R.id.discover_cardview);

			pageButton1 = (Button) v.findViewById(R.id.btn_page_1);
			pageButton2 = (Button) v.findViewById(R.id.btn_page_2);
			pageButton3 = (Button) v.findViewById(R.id.btn_page_3);
			pageMoreText =(TextView) v.findViewById(R.id.btn_page_more);

			pageButton1.setVisibility(View.GONE);
			pageButton2.setVisibility(View.GONE);
			pageButton3.setVisibility(View.GONE);
			pageMoreText.setVisibility(View.GONE);

			int height = metrics.heightPixels/3;
		}
	}

	/**
	 * Implemented by the hosting Activity. Every argument arrives as a string, and page is the
	 * page number chosen on the card.
	 */
	public interface OnPageClickListener{
		public void onPageClicked(String magId , String magName, String issueId, String page);
	}
}
