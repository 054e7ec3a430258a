/*
 * Shows a translucent, frameless dialog with register and login buttons, and pressing either one
 * notifies the host activity through AutologinListener and then dismisses the dialog. The listener
 * is taken from the activity on attach and cleared on detach. On start, the window width is set
 * from the screen size, the orientation and a screen_type resource, and the background is dimmed.
 */
package com.evrorex.bibliotheca.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.utils.AppUtils;

public class AutologinDialogFragment extends DialogFragment implements View.OnClickListener {
	/**
	 * Set only when attached to an Activity and null again after detach, so click handling checks
	 * it before calling.
	 */
	private AutologinListener listener;
	
	public static AutologinDialogFragment newInstance() {
		return new AutologinDialogFragment();
	}
	
	public AutologinDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof Activity) {
			// The cast throws ClassCastException if the host activity does not implement
			// AutologinListener.
			this.listener = (AutologinListener) getActivity();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.auto_login, container, false);
		Button btnRegister = (Button) view.findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);
		Button btnLogin = (Button) view.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Register and login run the same callback, so the listener cannot tell which button
			// was pressed.
			case R.id.btnRegister : {
				if(listener != null) {
					listener.onAutologinAction();
				}
				getDialog().dismiss();
			} break;
			case R.id.btnLogin : {
				if(listener != null) {
					listener.onAutologinAction();
				}
				getDialog().dismiss();
			} break;
		default: {
			break;
		}
		}
	}
	
	  @Override
	  public void onStart() {
	    super.onStart();
	    Point size = AppUtils.getScreenSize(getActivity());
	    int width=0;
	    String screenType = getResources().getString(R.string.screen_type);
	    // In portrait, screen_type "2" gives 85% of the screen width, "3" gives 60% and any other
	    // value gives 97%; landscape always gives 60%. For example, a portrait screen 1080 px wide
	    // with another type gives 1080*97/100 = 1047.
	    if(getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
	    	if(screenType.equals("2")){
	    		width = size.x * 85 / 100;
	    	}
	    	else if(screenType.equals("3")){
	    		width = size.x * 60 / 100; 
	    	}
	    	else {
	    		width = size.x * 97 / 100;
	    	}
	    } else {
	      width = size.x * 60 / 100;
	    }
	    getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
	    
	    Window window = getDialog().getWindow();
	    WindowManager.LayoutParams windowParams = window.getAttributes();
	    windowParams.dimAmount = 0.75f;
	    // Assigning flags replaces the existing window flags with FLAG_DIM_BEHIND alone, which is
	    // what lets dimAmount take effect.
	    windowParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	    window.setAttributes(windowParams);
	    
	    getDialog().setCanceledOnTouchOutside(true);
	  }
	  
	  @Override
	  public void show(FragmentManager fragmentManager, String tag) {
		    FragmentTransaction ft = fragmentManager.beginTransaction();
		    // The tag argument is ignored and the fragment is always added as "AutologinFragment".
		    // Allowing state loss keeps the commit from throwing after the host has saved its
		    // state.
		    ft.add(this, "AutologinFragment");
		    ft.commitAllowingStateLoss();
	  }
	  
	  public interface AutologinListener {
		  public void onAutologinAction();
	  }

}
