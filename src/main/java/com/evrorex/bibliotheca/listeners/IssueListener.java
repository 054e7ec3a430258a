/*
 * Declares the callbacks an implementer receives for an issue listing: refresh and retry,
 * selecting and opening issues, paging and loaded articles, empty and login-required states, and
 * loaded user, price and magazine data. The interface holds no state and fixes no order of calls.
 */
package com.evrorex.bibliotheca.listeners;

import com.evrorex.bibliotheca.models.ForexPrice;
import com.evrorex.bibliotheca.models.GetDetailedArticles;
import com.evrorex.bibliotheca.models.GetMagazineData;
import com.evrorex.bibliotheca.models.Issues;
import com.evrorex.bibliotheca.models.UserDetails;

import java.util.ArrayList;

public interface IssueListener {
    void onRefresh();

    void onRetry();

    /**
     * isTrial is a boolean here, while the similar flags in onReadIssue and onIssueOpened arrive
     * as Strings.
     */
    void onIssueSelected(String sectionTitle, Issues issue, boolean isTrial);

    void onHeaderHidden();

    void onItemMoved(String firstSectionId, int prevFromPos);

    void onPageLoaded();

    void onArticlesLoaded(int id, ArrayList<GetDetailedArticles.Articles> articlesList);

    void onMoreIssuesLoading();

    void onEmptyState();

    void onNewUser();

    void onLoginRequired();

    void onShowDescription(String id, String order, String name, String description);

    void onTitleChanged(String title);

    /**
     * isExpired is typed String, not boolean, so implementers get the flag as text.
     */
    void onReadIssue(String magazineTitle, String editionId, String isExpired);

    void onUserDataLoaded(UserDetails userDetailsData, ForexPrice forexAmount, GetMagazineData magazineData, String shareUrl);

    /**
     * isHidden and isPurchased are Strings, while isFlashSale and isNl are plain booleans.
     */
    void onIssueOpened(Issues issueData, String isHidden, String isPurchased, boolean isFlashSale, boolean isNl);

}
