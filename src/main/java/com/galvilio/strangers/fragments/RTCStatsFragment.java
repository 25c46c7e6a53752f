/*
 * Shows RTC statistic text views whose visibility follows the debugVisible flag. onCreateView
 * binds the views. onStart shows the encoder stat and toggle button only when debugVisible is
 * true, hides the four stats, and sets statsActive, which onStop clears. The toggle flips the four
 * stats between visible and invisible, but only while debugVisible is true.
 */
package com.galvilio.strangers.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lovepiyuapps.livechat.R;

public class RTCStatsFragment extends Fragment {

	private TextView encoderCallStat;
	private TextView bweStat;
	private TextView connectionStat;
	private TextView videoSendStat;
	private TextView videoRecvStat;
	private ImageButton debugToggleButton;
	private boolean debugVisible;
	private View rootView;
	/**
	 * Volatile, so a reader on another thread sees the values written in onStart and onStop.
	 */
	private volatile boolean statsActive;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.chat_fragment_rtc_stats, container, false);

		encoderCallStat = (TextView) rootView.findViewById(R.id.encoder_stat_call);
		bweStat = (TextView) rootView.findViewById(R.id.hud_stat_bwe);
		connectionStat = (TextView) rootView.findViewById(R.id.hud_stat_connection);
		videoSendStat = (TextView) rootView.findViewById(R.id.hud_stat_video_send);
		videoRecvStat = (TextView) rootView.findViewById(R.id.hud_stat_video_recv);
		debugToggleButton = (ImageButton) rootView.findViewById(R.id.button_toggle_debug);
		debugToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (debugVisible) {
					// The flip is decided from bweStat alone and then applied to all four stats.
					int visibility = bweStat.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
					setStatsVisibility(visibility);
				}
			}
		});
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		int visibility = debugVisible ? View.VISIBLE : View.INVISIBLE;
		encoderCallStat.setVisibility(visibility);
		debugToggleButton.setVisibility(visibility);

		// The four stats start hidden every time the fragment starts.
		setStatsVisibility(View.INVISIBLE);

		this.statsActive = true;
	}

	@Override
	public void onStop() {

		statsActive = false;

		super.onStop();
	}

	/**
	 * Every call also sets the four text sizes to 5 points.
	 */
	private void setStatsVisibility(int visibility) {
		bweStat.setVisibility(visibility);
		connectionStat.setVisibility(visibility);
		videoSendStat.setVisibility(visibility);
		videoRecvStat.setVisibility(visibility);

		bweStat.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5);
		connectionStat.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5);
		videoSendStat.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5);
		videoRecvStat.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5);
	}

}
