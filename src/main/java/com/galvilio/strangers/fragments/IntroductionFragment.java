/*
 * Shows the introduction screen and passes a click on its start button to the SetupActivity host.
 * The host replaces the do-nothing default listener in onAttach, and each resume resets the host's
 * action bar state.
 */
package com.galvilio.strangers.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvilio.strangers.activities.SetupActivity;
import com.lovepiyuapps.livechat.R;

public class IntroductionFragment extends Fragment implements View.OnClickListener {

    private static IntroductionListener defaultListener = new IntroductionListener() {
        @Override
        public void onStartRequested(Fragment fragment) {

        }
    };

    /**
     * Replaced in onAttach; the default keeps the field non-null until then.
     */
    private IntroductionListener listener = defaultListener;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a SetupActivity, which implements IntroductionListener; any other host
        // fails this cast.
        this.listener = (SetupActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        View view = inflater.inflate(R.layout.introduction_fragment, container, false);

        view.findViewById(R.id.buttonStart).setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((SetupActivity) getActivity()).setActionBarState(0, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonStart:
                listener.onStartRequested(this);
                break;
        }
    }

    public interface IntroductionListener {
        void onStartRequested(Fragment fragment);
    }

}
