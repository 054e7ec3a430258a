/*
 * Builds display prices for a batch of issues and returns them with the batch's positions to a
 * fragment. The constructor casts the fragment to PriceListener, which throws ClassCastException
 * if it does not implement it, and starts the task itself on the thread pool executor, so callers
 * must not call execute again. For each issue, doInBackground picks a free label, a store price
 * from the billing helper, or the issue price converted with the forex rate. onPostExecute passes
 * the result, possibly null, to the listener.
 */
package com.evrorex.bibliotheca.task;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.googleinappbilling.util.BillingHelper;
import com.googleinappbilling.util.InAppProduct;
import com.evrorex.bibliotheca.models.ForexPrice;
import com.evrorex.bibliotheca.models.GetPriceFromIdentifier;
import com.evrorex.bibliotheca.models.GetPriceResult;
import com.evrorex.bibliotheca.models.Issues;
import com.evrorex.bibliotheca.models.SingleIssuePrice;

import java.util.ArrayList;

public class PriceTask extends AsyncTask<GetPriceFromIdentifier, String, GetPriceResult> {

    public interface PriceListener {
        void onPriceResult(GetPriceResult data);
    }

    private PriceListener listener;
    private BillingHelper billing;
    private ForexPrice forexPrice;

    public PriceTask(Fragment interactiveFragment, BillingHelper billing, ForexPrice forexPrice,GetPriceFromIdentifier getPriceFromIdentifier){
        super();
        this.listener = (PriceListener) interactiveFragment;
        this.billing = billing;
        this.forexPrice = forexPrice;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getPriceFromIdentifier);
    }

    @Override
    protected GetPriceResult doInBackground(GetPriceFromIdentifier... params) {
        GetPriceResult getPriceResult = null;
        ArrayList<SingleIssuePrice> priceArrayList;
        ArrayList<Issues> issueArrayList;
        int startPosition = 0;
        int endPosition = 0;

        if (params[0] != null) {
            // Iteration uses a new list, so changes to the caller's list while the task runs do
            // not reach the loop.
            issueArrayList = new ArrayList<>(params[0].getIssuesArrayList());
            if (issueArrayList.size() > 0) {
                priceArrayList = new ArrayList<>();
                // Without a forex rate nothing is priced and null is returned, even when every
                // issue is free or has a store product.
                if (forexPrice != null && forexPrice.getForexPrice() != null) {
                    // A rate string that is not a number throws NumberFormatException, which is
                    // not caught here.
                    float rate = Float.parseFloat(forexPrice.getForexPrice());

                    for (Issues issues : issueArrayList) {
                        SingleIssuePrice singleIssuePrice = new SingleIssuePrice();
                        // Free issues are found by substring match on three spellings, so a price
                        // such as "Free issue" also matches; they get an empty price and no store
                        // payment.
                        if (issues.getEditionPrice().contains("FREE") ||
								issues.getEditionPrice().contains("Free") ||
                                issues.getEditionPrice().contains("free")
								) {
                            singleIssuePrice.setPrice("");
							singleIssuePrice.setPaymentThroughGoogle(false);
                        } else {
                            if (billing != null) {
                                String identifier = issues.getEditionPriceIdentifier();

                                // A store product for the identifier takes priority; its formatted
                                // price is shown and payment is marked as going through the store.
                                InAppProduct inAppPrice = billing.getInAppProduct(identifier, false);

                                if (inAppPrice != null) {
                                    singleIssuePrice.setPrice(inAppPrice.getPrice());
									singleIssuePrice.setPaymentThroughGoogle(true);
                                } else {
                                    // Worked example: price "2.5" at rate 1.2 gives 300.0 after
                                    // scaling by 100, rounds to 300, and divides back to 3.0,
                                    // shown as the currency symbol, a space and "3.0".
                                    // String.valueOf does not pad, so two decimals are not
                                    // guaranteed.
                                    String price = String.valueOf(Math.round(Float.parseFloat(issues.getEditionPrice()) * rate * 100.0) / 100.0);
                                    singleIssuePrice.setPrice(forexPrice.getCurrencySymbol() + " " + price);
									singleIssuePrice.setPaymentThroughGoogle(false);
                                }
                            } else {
                                String price = String.valueOf(Math.round(Float.parseFloat(issues.getEditionPrice()) * rate * 100.0) / 100.0);
                                singleIssuePrice.setPrice(forexPrice.getCurrencySymbol() + " " + price);
                                singleIssuePrice.setPaymentThroughGoogle(false);
                            }
                        }

                        priceArrayList.add(singleIssuePrice);
                    }
                    // Prices are in the same order as the input issues, and the request's start
                    // and end positions and special-issue flag are copied over unchanged.
                    getPriceResult = new GetPriceResult();
                    getPriceResult.setStartPosition(params[0].getStartPosition());
                    getPriceResult.setEndPosition(params[0].getEndPosition());
                    getPriceResult.setSpecialIssue(params[0].isSpecialIssue());
                    getPriceResult.setPriceArrayList(priceArrayList);
                    return getPriceResult;
                }
            }
        }
        return getPriceResult;
    }

    @Override
    protected void onPostExecute(GetPriceResult data) {
        super.onPostExecute(data);
        if(listener!=null){
            listener.onPriceResult(data);
        }
    }
}
