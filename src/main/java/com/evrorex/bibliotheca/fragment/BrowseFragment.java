/*
 * Shows the Browse screen. Once the view exists, it reads the stored user and starts two loads
 * keyed by the user's store id, one for popular keywords and one for recommended reads, each given
 * this fragment as its listener. The keywords callback fills a row of inflated text views. The
 * sections callback shows the first section's title, subtitle and articles, and tapping an article
 * opens IssueActivityNew with that article's magazine id. Both callbacks check getView, so results
 * that arrive after the view is destroyed are dropped.
 */
package com.evrorex.bibliotheca.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrorex.bibliotheca.IssueActivityNew;
import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.GetDetailedArticles;
import com.evrorex.bibliotheca.models.HomeSection;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.search.model.PopularKeywords;
import com.evrorex.bibliotheca.task.PopularKeywordsTask;
import com.evrorex.bibliotheca.task.RecommendedReadsTask;
import com.evrorex.bibliotheca.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The Browse tab: popular search keywords and the recommended articles. An article opens its
 * magazine.
 */
public class BrowseFragment extends Fragment implements PopularKeywordsTask.KeywordsListener,
        RecommendedReadsTask.SectionsListener {

    /**
     * These are set in onCreateView and are not cleared when the view is destroyed, which is why
     * the callbacks test getView before touching them.
     */
    private LinearLayout keywordsLayout;
    private TextView keywordsTitle, sectionTitle, sectionSubtitle, emptyText;
    private RecyclerView articlesList;
    private ImageLoader imageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browse, container, false);
        keywordsLayout = view.findViewById(R.id.browse_keywords);
        keywordsTitle = view.findViewById(R.id.browse_keywords_title);
        sectionTitle = view.findViewById(R.id.browse_section_title);
        sectionSubtitle = view.findViewById(R.id.browse_section_subtitle);
        emptyText = view.findViewById(R.id.browse_empty);
        articlesList = view.findViewById(R.id.browse_articles);
        // The default LinearLayoutManager lays the articles out in one vertical list.
        articlesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        imageLoader = new ImageLoader(getActivity());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getUserDetails never returns null; without a stored user, the store and user ids are ""
        // and the tasks start with empty ids.
        DatabaseHelper database = new DatabaseHelper(getActivity());
        database.open();
        UserDetails userDetails = database.getUserDetails();

        // The store id doubles as the keyword section; the reads task starts itself.
        new PopularKeywordsTask(this, userDetails.getStoreID()).execute();
        new RecommendedReadsTask(this, userDetails.getStoreID(), userDetails.getUserID());
    }

    @Override
    public void onKeywordsLoaded(List<PopularKeywords> keywords) {
        // The task reports null for no keywords, and may finish after the view is gone.
        if (keywords == null || getView() == null) {
            return;
        }
        keywordsTitle.setVisibility(View.VISIBLE);
        // Clears the earlier keyword views, so a repeated callback does not show keywords twice.
        keywordsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (PopularKeywords keyword : keywords) {
            // Inflating with attachToRoot false takes layout params from keywordsLayout, and
            // addView below then attaches the view once.
            TextView keywordText = (TextView) inflater.inflate(R.layout.item_browse_keyword, keywordsLayout, false);
            keywordText.setText(keyword.getKeyword());
            keywordsLayout.addView(keywordText);
        }
    }

    @Override
    public void onSectionsLoaded(ArrayList<HomeSection> list) {
        // Only the first section is shown; an empty list leaves the earlier title and adapter as
        // they were.
        if (getView() == null || list.size() == 0) {
            return;
        }
        HomeSection section = list.get(0);
        sectionTitle.setText(section.getTitle());
        sectionSubtitle.setText(section.getSubTitle());
        // A null article list is treated as empty, which shows emptyText and an empty list.
        final ArrayList<GetDetailedArticles.Articles> articles = section.getArticlesList() != null
                ? section.getArticlesList() : new ArrayList<GetDetailedArticles.Articles>();
        emptyText.setVisibility(articles.size() == 0 ? View.VISIBLE : View.GONE);

        // The adapter holds this call's articles list, and a later callback replaces the whole
        // adapter.
        articlesList.setAdapter(new RecyclerView.Adapter<ArticleViewHolder>() {
            @Override
            public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ArticleViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_browse_article, parent, false));
            }

            @Override
            public void onBindViewHolder(ArticleViewHolder holder, int position) {
                final GetDetailedArticles.Articles article = articles.get(position);
                holder.titleText.setText(article.getTitle());
                holder.magazineText.setText(article.getMagName());
                // The article's img value is appended to a fixed base address to build the cover
                // URL.
                imageLoader.load("https://cdn.publisher.example/" + article.getImg(), holder.coverImage);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), IssueActivityNew.class);
                        // The magazine is identified by the article's mid, passed under the
                        // "magazine_id" extra.
                        intent.putExtra("magazine_id", article.getMid());
                        startActivity(intent);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return articles.size();
            }
        });
    }

    /**
     * Being static, the holder keeps no reference to the fragment; its view lookups run once per
     * inflated row and are reused on each rebind.
     */
    static class ArticleViewHolder extends RecyclerView.ViewHolder {
        TextView titleText, magazineText;
        ImageView coverImage;

        ArticleViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.browse_article_title);
            magazineText = view.findViewById(R.id.browse_article_magazine);
            coverImage = view.findViewById(R.id.browse_article_image);
        }
    }
}
