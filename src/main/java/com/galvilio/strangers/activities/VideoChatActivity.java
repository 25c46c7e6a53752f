package com.galvilio.strangers.activities;

import android.os.Bundle;
import android.view.ViewGroup;

import com.galvilio.strangers.rtc.VideoCallController;
import com.lovepiyuapps.livechat.R;

import org.webrtc.SurfaceViewRenderer;

/**
 * Video chat: the partner's video fills the screen and the own camera sits in a corner, under the
 * chat controls, the fading messages and the input.
 */
public class VideoChatActivity extends BaseChatActivity {

    /**
     * Reports the chat with the snapshot that VideoCallController puts in screenshot (Base64 JPEG, or
     * null without a frame).
     */
    public class ReportTask implements Runnable {
        public String screenshot;

        @Override
        public void run() {
            app.getChatSocket().reportChat(screenshot);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hands the renderers to attachSubscriberView and attachPublisherView
        this.chatHandler.attachViews(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        this.chatHandler.stopVideo(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        this.chatHandler.startVideo(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.video_chat_layout;
    }

    public void attachSubscriberView(SurfaceViewRenderer view) {
        attachView((ViewGroup) findViewById(R.id.subscriberContainer), view);
    }

    public void attachPublisherView(SurfaceViewRenderer view) {
        attachView((ViewGroup) findViewById(R.id.publisherContainer), view);
    }

    /**
     * A renderer released by a stopped session is null; one shown by an earlier instance of this
     * screen leaves that instance's container first.
     */
    private void attachView(ViewGroup container, SurfaceViewRenderer view) {
        if (view == null) {
            return;
        }
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void cycleCamera() {
        ((VideoCallController) this.chatHandler).switchCamera();
    }

    /**
     * The report goes out once a snapshot of the partner's video is taken.
     */
    @Override
    public void sendReport() {
        ((VideoCallController) this.chatHandler).requestShot(new ReportTask());
    }
}
