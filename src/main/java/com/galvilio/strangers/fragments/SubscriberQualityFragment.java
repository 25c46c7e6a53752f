/*
 * Shows a congestion indicator. setCongestionLevel stores a level and posts
 * updateCongestionIndicator to the main looper; that method picks the image and fades the layout
 * in or out. High and Mid set their drawables and fade in over 500 ms, while Low fades out in 1 ms
 * with no image change. onAttach only logs when the host lacks PublisherCallback.
 */
package com.galvilio.strangers.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.lovepiyuapps.livechat.R;

import timber.log.Timber;

public class SubscriberQualityFragment extends Fragment {

	private FrameLayout rootLayout;
	private ImageButton congestionIndicator;
	private boolean indicatorVisible = false;
	/**
	 * Starts at Low, so the indicator is hidden until a higher level arrives.
	 */
	private CongestionLevel congestionLevel = CongestionLevel.Low;

	public enum CongestionLevel {

		High(2),
		Mid(1),
		Low(	0);

		private int value;

		private CongestionLevel(int value) {
			this.value = value;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Timber.d("On attach");
		// Unlike PublisherControlFragment, a missing callback here only logs, and attach
		// continues.
		if (!(context instanceof PublisherControlFragment.PublisherCallback)) {
			Timber.e("Activity must implement fragment's callback");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootLayout = (FrameLayout) inflater.inflate(R.layout.chat_fragment_sub_quality, container, false);
		congestionIndicator = (ImageButton) rootLayout.findViewById(R.id.congestionIndicator);
		return rootLayout;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Timber.d("On detach");
	}

	private void updateCongestionIndicator() {
		switch (congestionLevel) {
		case High:
			congestionIndicator.setImageResource(R.drawable.high_congestion);
			setIndicatorVisible(true, true);
			break;
		case Mid:
			congestionIndicator.setImageResource(R.drawable.mid_congestion);
			setIndicatorVisible(true, true);
			break;
		case Low:
			setIndicatorVisible(false, false);
			break;
		default:
			setIndicatorVisible(false, false);
			break;
		}
	}

	private void setIndicatorVisible(final boolean visible, final boolean animate) {
		// Before onCreateView, rootLayout is null and the call does nothing.
		if (rootLayout != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					rootLayout.clearAnimation();
					indicatorVisible = visible;
					// Showing animates alpha from 0 to 1 and hiding from 1 to 0; fillAfter keeps
					// the final alpha.
					float finishAlpha = visible ? 1.0f : 0.0f;
					AlphaAnimation animation = new AlphaAnimation(1 - finishAlpha, finishAlpha);
					animation.setDuration(animate ? 500 : 1);
					animation.setFillAfter(true);
					rootLayout.startAnimation(animation);

					// Visibility is set from the flag right away, alongside the alpha animation.
					rootLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			});
		}
	}

	public void setCongestionLevel(CongestionLevel level) {
		// The level is stored on the caller's thread, and the indicator update runs later on the
		// main looper.
		congestionLevel = level;
		// The indicator's image is set on the UI thread, as the caller may be on any thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				updateCongestionIndicator();
			}
		});
	}
}
