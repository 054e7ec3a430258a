/*
 * Shows a dialog whose view is built in code: a title, then three plan buttons that each call the
 * matching listener method, and a Cancel button that dismisses it. newInstance stores the
 * cancelable choice in the arguments and onCreate applies it, so the choice survives the fragment
 * being recreated from its arguments. The listener comes from the host on attach and is cleared on
 * detach. Plan taps made while it is null do nothing.
 */
package com.evrorex.bibliotheca.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evrorex.bibliotheca.R;

/**
 * Offers the Gold plans paid through Vodafone. The chosen plan goes to the host activity, which
 * must implement VodafoneListener; the dialog stays open while the payment screen runs, and the
 * host dismisses it once the payment succeeds.
 */
public class VodafoneSubscriptionDialog extends DialogFragment {

    public interface VodafoneListener {
        void openFortumoPlanOne();

        void openFortumoPlanTwo();

        void openFortumoPlanThree();
    }

    /**
     * Key of the cancelable flag in the arguments bundle.
     */
    private static final String ARG_CANCELABLE = "cancelable";

    private VodafoneListener listener;

    /**
     * A dialog that is not cancelable ignores back and outside touches; its Cancel button still
     * closes it.
     */
    public static VodafoneSubscriptionDialog newInstance(boolean cancelable) {
        VodafoneSubscriptionDialog dialog = new VodafoneSubscriptionDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_CANCELABLE, cancelable);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VodafoneListener) {
            listener = (VodafoneListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, or no stored flag, the dialog is cancelable; only an explicit false
        // from newInstance turns that off.
        setCancelable(getArguments() == null || getArguments().getBoolean(ARG_CANCELABLE, true));
    }

    /**
     * The view is built in code: a title, one button per plan and Cancel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Converts 16 dp to pixels for every padding. At a density of 2.0 this is 32 px, cut to an
        // int.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText(R.string.vodafone_gold_title);
        // Size 18 here is in sp, the unit setTextSize uses by default.
        title.setTextSize(18);
        // Bottom padding only, to space the title from the first button.
        title.setPadding(0, 0, 0, padding);
        layout.addView(title);

        layout.addView(planButton(context, R.string.vodafone_gold_plan_one, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null after detach, so a late tap does nothing.
                if (listener != null) {
                    listener.openFortumoPlanOne();
                }
            }
        }));
        layout.addView(planButton(context, R.string.vodafone_gold_plan_two, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.openFortumoPlanTwo();
                }
            }
        }));
        layout.addView(planButton(context, R.string.vodafone_gold_plan_three, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.openFortumoPlanThree();
                }
            }
        }));
        layout.addView(planButton(context, R.string.vodafone_gold_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }));
        return layout;
    }

    /**
     * Makes a plain button with the given string resource as its label and the given click action.
     * The order of the addView calls sets the order on screen.
     */
    private Button planButton(Context context, int textId, View.OnClickListener onClick) {
        Button button = new Button(context);
        button.setText(textId);
        button.setOnClickListener(onClick);
        return button;
    }
}
