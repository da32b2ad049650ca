/*
 * Gives fragments the application object, the avatar option set and shortcuts for sending requests
 * and showing tip toasts, all going through the hosting activity.
 */
package com.mellatra.core.activity;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mellatra.core.BaseApplication;
import com.mellatra.core.Config;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.widget.TipsToast;

/** Base of the plugin's list fragments. */
public class BaseFragment extends Fragment {
	protected BaseApplication app;
	protected DisplayImageOptions HeadOption = Config.getHeadOption();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Set in onAttach, so app is null before attachment; the cast requires the application
		// class to be BaseApplication or a subclass.
		app = (BaseApplication) context.getApplicationContext();
	}

	public void GoTo(Api api, RequestParams params, ResponseHandler handler) {
		HttpUtils.getInstance(getActivity()).get(api, params, handler);
	}

	public void showError(String msg) {
		TipsToast.showError(getActivity(), msg);
	}

	public void showSuccess(String msg) {
		TipsToast.showSuccess(getActivity(), msg);
	}
}
