/*
 * Runs the in-call control bar (mute, camera switch, report, like and a press-and-hold search
 * button) and hands each action to the host activity through PublisherCallback. onAttach requires
 * the host to implement that callback and, when the session config allows likes, schedules the
 * like area to expand after 8 seconds. onDetach restores the no-op callback and cancels that
 * schedule. The search button starts a pulse and a circle sweep on touch down and rewinds both on
 * release. A search starts only when the circle animation ends at an angle of 315 or more. Icon
 * refreshes read mute state from the callback or, for GINGERBOX sessions, from
 * VideoCallController.
 */
package com.galvilio.strangers.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.galvilio.strangers.App;
import com.galvilio.strangers.ui.ChatEventHandler;
import com.galvilio.strangers.ui.ProfileState;
import com.galvilio.strangers.managers.ChatSessionManager;
import com.galvilio.strangers.rtc.VideoCallController;
import com.galvilio.strangers.ui.CircleAngleAnimation;
import com.galvilio.strangers.ui.CircleView;
import com.galvilio.strangers.ui.PulseAnimation;
import com.galvilio.strangers.ui.ResizeAnimation;
import com.galvilio.strangers.util.CommonUtils;
import com.lovepiyuapps.livechat.R;

import timber.log.Timber;

public class PublisherControlFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Installed again in onDetach, so later calls, such as a like task still queued, reach
	 * nothing; both mute queries report unmuted.
	 */
	private static PublisherCallback NO_OP_CALLBACK = new PublisherCallback() {

		@Override
		public boolean isSubscriberMuted() {
			return false;
		}

		@Override
		public void sendLike() {
			// no-op
		}

		@Override
		public void reportSubscriber() {
			// no-op
		}

		@Override
		public boolean isPublisherMuted() {
			return false;
		}

		@Override
		public void cycleCamera() {
			// no-op
		}

		@Override
		public void startSearch() {
			// no-op
		}
	};

	private PublisherCallback callback = NO_OP_CALLBACK;
	private PulseAnimation searchPulseAnimation;
	private CircleAngleAnimation searchCircleAnimation;
	/**
	 * Set on release and read by the pulse end listener, which clears it and continues the circle
	 * animation.
	 */
	private boolean searchReleased;
	private ImageButton microphoneButton;
	private ImageButton volumeButton;
	/**
	 * Main-looper handler created in onAttach and used only for the delayed auto-show.
	 */
	private Handler handler;

	public interface PublisherCallback {
		boolean isSubscriberMuted();

		void sendLike();

		void reportSubscriber();

		boolean isPublisherMuted();

		void cycleCamera();

		void startSearch();
	}

	/**
	 * Resizes the container over 500 ms to 126 dp when expanding or 60 dp when collapsing. The
	 * like button is made visible first so it shows during either resize; when collapsing, it is
	 * hidden only after the animation ends. clearAnimation cancels any running resize before the
	 * new one starts.
	 */
	public void animateImportantButtons(boolean animateExpand) {
		View container = getView().findViewById(R.id.importantButtonContainer);
		int height = animateExpand ? Math.round(CommonUtils.dpToPx(getContext(), 126)) :
				Math.round(CommonUtils.dpToPx(getContext(), 60));
		getView().findViewById(R.id.likeButton).setVisibility(View.VISIBLE);
		ResizeAnimation animation = new ResizeAnimation(container, height);
		animation.setDuration(500);
		if (!animateExpand) {
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					getView().findViewById(R.id.likeButton).setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
		}
		container.clearAnimation();
		container.startAnimation(animation);
	}

	/**
	 * Posted 8000 ms after attach and removed in onDetach, so it does not run against a detached
	 * fragment's view.
	 */
	private Runnable autoShowRunnable = new Runnable() {
		@Override
		public void run() {
			animateImportantButtons(true);
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host without the callback interface fails fast here.
		if (!(context instanceof PublisherCallback)) {
			throw new IllegalStateException("Activity must implement fragment's callback");
		}
		callback = (PublisherCallback) context;
		handler = new Handler(Looper.getMainLooper());

		// A null config only logs, and canSendLike false also skips; in both cases the like area
		// is never auto-expanded.
		ProfileState chatProperties = ((App) getActivity().getApplication()).getChatSession().getChatConfig();
		if (chatProperties == null) {
			Timber.w("ChatProperties is null in PublishControlFragment onAttach");
		} else if (chatProperties.canSendLike) {
			handler.postDelayed(autoShowRunnable, 8000);
		}
	}

	@Override
	public void onDetach() {
		callback = NO_OP_CALLBACK;
		handler.removeCallbacks(autoShowRunnable);
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.chat_fragment_pub_control, container, false);
		// Set up the search animations once the view has been laid out
		rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Removed on the first layout pass, so the search animations are built once per
				// inflated view.
				view.removeOnLayoutChangeListener(this);
				startSearchAnimation(rootView);
			}
		});

		microphoneButton = (ImageButton) rootView.findViewById(R.id.mutePublisherButton);
		microphoneButton.setOnClickListener(this);
		volumeButton = (ImageButton) rootView.findViewById(R.id.muteSubscriberButton);
		volumeButton.setOnClickListener(this);
		((ImageButton) rootView.findViewById(R.id.reportSubscriberButton)).setOnClickListener(this);
		((ImageButton) rootView.findViewById(R.id.cycleCameraButton)).setOnClickListener(this);
		((ImageButton) rootView.findViewById(R.id.searchButton)).setOnTouchListener(this);
		((ImageButton) rootView.findViewById(R.id.likeButton)).setOnClickListener(this);

		ProfileState chatProperties = ((App) getActivity().getApplication()).getChatSession().getChatConfig();
		// Camera and mute controls are shown only when getChatType() returns 1; otherwise they keep
		// their layout visibility.
		if (chatProperties != null && chatProperties.getChatType() == 1) {
			rootView.findViewById(R.id.cycleCameraButton).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.mutePublisherButton).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.muteSubscriberButton).setVisibility(View.VISIBLE);
		}
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cycleCameraButton:
			cycleCamera();
			break;
		case R.id.mutePublisherButton:
			// The click only redraws the icon from callback.isPublisherMuted(); this method
			// changes no mute state itself.
			updateMicrophoneIcon();
			break;
		case R.id.muteSubscriberButton:
			updateVolumeIcon();
			break;
		case R.id.reportSubscriberButton:
			reportSubscriber();
			break;
		case R.id.likeButton:
			// The like area collapses, hiding the like button once the animation ends, before the
			// like is sent.
			animateImportantButtons(false);
			sendLike();
			break;
		default:
			break;
		}
	}

	private void startSearchAnimation(final View rootView) {
		final View searchButton = rootView.findViewById(R.id.searchButton);
		// Pulse toward value 6 over 75 ms; onTouch retargets it to 6 on press and 0 on release.
		searchPulseAnimation = new PulseAnimation(searchButton, 6);
		searchPulseAnimation.setDuration(75);
		searchPulseAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs only after a release has set the flag, and clears it so a later pulse end
				// from a new press does not continue the circle again.
				if (searchReleased) {
					searchReleased = false;
					searchCircleAnimation.continueAnimation();
				}
			}
		});

		CircleView circleView = (CircleView) rootView.findViewById(R.id.searchButtonCircle);
		searchCircleAnimation = new CircleAngleAnimation(circleView, 360);
		searchCircleAnimation.setDuration(800);
		searchCircleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A sweep that ends below 315 returns without searching, so only a hold that
				// carries the circle to 315 or beyond starts a search.
				if (searchCircleAnimation.getCurrentAngle() < 315) {
					return;
				}
				startSearch();
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes every touch event, so this button is driven only by these press
		// and release cases.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			searchReleased = false;
			// Each press clears the release flag and restarts both animations toward their full
			// targets, 6 and 360.
			searchPulseAnimation.setTargetValue(6);
			searchPulseAnimation.start();

			searchCircleAnimation.setTargetAngle(360);
			searchCircleAnimation.start();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancelled hold rewinds as a release does. Sets the release flag that the pulse end
			// listener reads to rewind the circle.
			searchReleased = true;
			searchPulseAnimation.setTargetValue(0);
			searchPulseAnimation.start();

			searchCircleAnimation.setTargetAngle(0);
			searchCircleAnimation.start();
			break;
		default:
		}
		return true;
	}

	// region Attribute methods

	public void updateMicrophoneIcon() {
		// With the no-op callback, this always shows the unmuted microphone.
		microphoneButton.setImageResource(callback.isPublisherMuted() ? R.drawable.icon_microphone_off : R.drawable.icon_microphone);
	}

	public void updateVolumeIcon() {
		volumeButton.setImageResource(callback.isSubscriberMuted() ? R.drawable.icon_volume_off : R.drawable.icon_volume_high);
	}

	public void sendLike() {
		// Run the callback off the UI thread
		AsyncTask.execute(new Runnable() {

			@Override
			public void run() {
				// The callback is read when the task runs, so a like sent after detach reaches the
				// no-op callback.
				callback.sendLike();
			}
		});
	}

	public void reportSubscriber() {
		callback.reportSubscriber();
	}

	public void cycleCamera() {
		callback.cycleCamera();
	}

	public void startSearch() {
		callback.startSearch();
	}

	/**
	 * Updates the mute microphone/volume icons from the current media state.
	 */
	public void refreshButtonIcons() {
		// Posted to the UI thread so callers on any thread can use it; getActivity must still
		// return an activity.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Icons are refreshed only for a GINGERBOX session, where the chat handler is cast
				// to VideoCallController.
				if (getChatHandler() != null && getChatHandler().state == ChatSessionManager.ConnectionType.GINGERBOX) {
					// The microphone icon follows isPeerActive and the volume icon follows
					// hasLocalStream; for other connection types the icons keep their current
					// images.
					microphoneButton.setImageResource(((VideoCallController) getChatHandler()).isPeerActive() ? R.drawable.icon_microphone : R.drawable.icon_microphone_off);
					volumeButton.setImageResource(((VideoCallController) getChatHandler()).hasLocalStream() ? R.drawable.icon_volume_high : R.drawable.icon_volume_off);
				}
			}
		});

	}

	// endregion

	// region Helper methods

	private ChatEventHandler getChatHandler() {
		// Looked up on every call and may be null, which refreshButtonIcons checks before use.
		return ((App) getActivity().getApplication()).getChatSession().getChatHandler();
	}

	// endregion
}
