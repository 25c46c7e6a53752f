/*
 * Lets the user set match filters (video and text chat, distance, minimum and maximum age) and
 * start a search, and shows avatars plus a count of other sessions. The widgets write straight
 * into the Filters object held by the app's AvatarManager, so changes are kept without a separate
 * save step. Widgets are filled from those filters in onStart, once the view exists, and avatars
 * are redrawn in onResume or through refreshUi from any thread. The start button checks the chat
 * types and asks the HomeActivity host either for camera permission or for a search.
 */
package com.galvilio.strangers.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.galvilio.strangers.App;
import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.managers.AvatarManager;
import com.galvilio.strangers.matching.Filters;
import com.galvilio.strangers.ui.CircularImageView;
import com.galvilio.strangers.util.CommonUtils;
import com.lovepiyuapps.livechat.R;
import logging.core.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

public class DiscoverFragment extends Fragment implements View.OnClickListener {

    private static DiscoverListener defaultListener = new DiscoverListener() {
    };

    private DiscoverListener listener = defaultListener;

    private App app;
    /**
     * Shared object from the avatar manager; every setter called here changes the app-wide
     * filters.
     */
    private Filters filterPreferences;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        app = ((App) getActivity().getApplication());
        // Needs the host's application to be App; runs before onCreateView, so the widget setup
        // can rely on this field.
        filterPreferences = app.getAvatarManager().getFilters();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        View view = inflater.inflate(R.layout.discover_fragment, container, false);

        view.findViewById(R.id.buttonStartChat).setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Avatars are drawn again on each resume, since the count and URLs may change while
        // paused.
        updateAvatars();
        placeholder();
    }

    public void refreshUi() {
        if (getActivity() == null) {
            // Not attached yet to an activity
            return;
        }

        // Posting to the UI thread lets background code call refreshUi.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before onCreateView or after onDestroyView there is no view to update
                if (getView() == null) {
                    return;
                }
                updateAvatars();
                placeholder();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonStartChat:
                openChat();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // These run on every start, re-reading the filters and replacing the listeners, so the
        // widgets reflect changes made while stopped.
        setupToggles();
        setupDistanceBar();
        setupAgeSpinners();
    }

    private void setupToggles() {
        final ToggleButton videoChatButton = (ToggleButton) getView().findViewById(R.id.videoChatToggleButton);
        final ToggleButton textChatButton = (ToggleButton) getView().findViewById(R.id.textChatToggleButton);

        // The checked state is set before the listener is added, so loading the saved value does
        // not write it back.
        videoChatButton.setChecked(filterPreferences.isVideoChatEnabled());
        videoChatButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                filterPreferences.setVideoChatEnabled(checked);

                // Turning one type off while the other is also off forces the other on, so at
                // least one chat type stays selected; that setChecked fires the other listener,
                // which saves it too.
                if (!checked && !textChatButton.isChecked()) {
                    textChatButton.setChecked(true);
                }
            }
        });

        textChatButton.setChecked(filterPreferences.isTextChatEnabled());
        textChatButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                filterPreferences.setTextChatEnabled(checked);

                if (!checked && !videoChatButton.isChecked()) {
                    videoChatButton.setChecked(true);
                }
            }
        });
    }

    /**
     * Shows the distance for a bar position and returns it in kilometres, or 0 for the last
     * position, which means unlimited. Each step is ratio units and position 0 is already one
     * step: with ratio 25, position 3 gives 100. In the US locale the label is in miles and 100 is
     * returned as round(160.93) = 161 km; elsewhere the number is already kilometres.
     */
    private int updateDistanceText(SeekBar seekBar, int progress, int ratio) {
        TextView distanceText = (TextView) getView().findViewById(R.id.distanceText);

        String text;
        int distance = 0;

        if (progress == seekBar.getMax()) {
            text = getResources().getString(R.string.filter_distance_unlimited);
        } else {
            distance = (progress + 1) * ratio;

            Locale locale = Locale.getDefault();

            String iso3Country;
            try {
                iso3Country = locale.getISO3Country();
            } catch (MissingResourceException e) {
                AppLog.log(e);

                // With no ISO3 code the US check fails and kilometres are used.
                iso3Country = "";
            }

            if (iso3Country.equalsIgnoreCase(Locale.US.getISO3Country())) {
                text = String.format(getResources().getString(R.string.filter_distance_mi), distance);

                distance = (int) Math.round(distance * 1.609344);
            } else {
                text = String.format(getResources().getString(R.string.filter_distance_km), distance);
            }
        }

        distanceText.setText(text);

        return distance;
    }

    private void setupDistanceBar() {
        SeekBar seekBar = (SeekBar) getView().findViewById(R.id.distanceBar);

        // A stored 0 means unlimited and maps to the last bar position.
        if (filterPreferences.getDistance() == 0) {
            seekBar.setProgress(seekBar.getMax());
        } else {
            Locale locale = Locale.getDefault();

            String iso3Country;
            try {
                iso3Country = locale.getISO3Country();
            } catch (MissingResourceException e) {
                AppLog.log(e);

                iso3Country = "";
            }

            int distance = filterPreferences.getDistance();

            if (iso3Country.equalsIgnoreCase(Locale.US.getISO3Country())) {
                // Inverse of the conversion in updateDistanceText: a stored 161 km in the US
                // becomes round(100.04) = 100 miles.
                distance = (int) Math.round(distance / 1.609344);
            }

            // Integer division and minus one undo the (progress + 1) * ratio step, so 100 gives
            // 100 / 25 - 1 = 3; larger distances are capped at the bar's maximum.
            seekBar.setProgress(Math.min(seekBar.getMax(), Math.round(distance / 25) - 1));
        }

        // Sets the label for the initial position; the listener is not attached yet, so nothing is
        // saved here.
        updateDistanceText(seekBar, seekBar.getProgress(), 25);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int distance = updateDistanceText(seekBar, progress, 25);

                // Only user drags are saved, so programmatic setProgress calls leave the stored
                // distance alone.
                if (fromUser) {
                    filterPreferences.setDistance(distance);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void setupAgeSpinners() {

        // Ages 16 to 99, so an age sits at position age - 16 in both spinners.
        List<Integer> ages = new ArrayList<>();
        for (int i = 16; i <= 99; i++) {
            ages.add(i);
        }

        final Spinner minAgeSpinner = (Spinner) getView().findViewById(R.id.minAgeSpinner);
        final Spinner maxAgeSpinner = (Spinner) getView().findViewById(R.id.maxAgeSpinner);

        minAgeSpinner.setVisibility(View.VISIBLE);
        maxAgeSpinner.setVisibility(View.VISIBLE);


        // Both spinners share this one adapter and its list.
        final ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getContext(), android.R.layout.simple_spinner_item, ages);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        minAgeSpinner.setAdapter(adapter);
        minAgeSpinner.setSelection(adapter.getPosition(Integer.valueOf(filterPreferences.getMinAge())));
        minAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i,
                                       long l) {
                // Raising the minimum above the maximum moves the maximum to the same position,
                // keeping min <= max; the maximum's listener then saves that value.
                if (i > maxAgeSpinner.getSelectedItemPosition()) {
                    maxAgeSpinner.setSelection(i, true);
                }

                try {
                    int value = adapter.getItem(i);
                    // Ages up to 99 fit in a byte without wrapping.
                    filterPreferences.setMinAge((byte) value);
                } catch (NullPointerException e) {
                    AppLog.log(e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        maxAgeSpinner.setAdapter(adapter);
        maxAgeSpinner.setSelection(adapter.getPosition(Integer.valueOf(filterPreferences.getMaxAge())));
        maxAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i,
                                       long l) {
                // Mirror of the minimum rule: a maximum set below the minimum pulls the minimum
                // down with it.
                if (i < minAgeSpinner.getSelectedItemPosition()) {
                    minAgeSpinner.setSelection(i, true);
                }

                try {
                    int value = adapter.getItem(i);
                    filterPreferences.setMaxAge((byte) value);
                } catch (NullPointerException e) {
                    AppLog.log(e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void updateAvatars() {
        AvatarManager avatarManager = app.getAvatarManager();

        List<String> avatars = avatarManager.getAvatars();

        LinearLayout avatarsContainer = (LinearLayout) getView().findViewById(R.id.avatarsContainer);

        // Shows up to 5 avatars, bounded by both the list size and the sessions count, but at
        // least 1 when the count is positive, even with an empty list.
        int showMax = Math.max(avatarManager.getSessionsCount() > 0 ? 1 : 0, Math.min(avatars.size(), Math
                .min(avatarManager.getSessionsCount(), 5)));

        // 60 dp converted for the current screen density, e.g. 120 px at density 2.
        int avatarSizePx = Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));

        for (int i = 0; i < showMax; i++) {
            CircularImageView avatarView = (CircularImageView) avatarsContainer.getChildAt(i);

            // Avatar views are created once and reused on later refreshes; those past showMax are
            // removed below.
            if (avatarView == null) {
                avatarView = new CircularImageView(getContext());

                avatarView.setImageResource(R.drawable.avatar_default_female);
                avatarView.setBorderColor(ContextCompat.getColor(getActivity(), R.color.white));
                avatarView.setBorderWidth(1f);
                avatarView.setShadowRadius(4f);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(avatarSizePx, ViewGroup.LayoutParams.MATCH_PARENT);

                if (i > 0) {
                    // A negative left margin of 18 dp makes each avatar after the first overlap
                    // the one before it.
                    params.setMargins(
                            Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -18, getActivity()
                                    .getResources()
                                    .getDisplayMetrics())), 0, 0, 0);
                }

                avatarsContainer.addView(avatarView, params);
            }

            if (avatars.size() > 0 && i <= avatars.size() - 1) {
                String avatar = avatars.get(i);
                // The URL is kept in the tag, so a refresh with the same avatar does not load it
                // again through Glide.
                if (avatarView.getTag() == null || !avatarView.getTag().equals(avatar)) {
                    avatarView.setTag(avatar);

                    Glide.with(this)
                            .load(avatar)
                            .asBitmap()
                            .dontAnimate()
                            .into(avatarView);
                }
            } else {
                // Slots without an avatar URL show the default image; clearing the tag makes a
                // later URL in this slot load again.
                avatarView.setImageResource(R.drawable.avatar_default_female);
                avatarView.setTag(null);
            }
        }

        // Drops views left over from an earlier refresh that showed more avatars.
        if (avatarsContainer.getChildCount() > showMax) {
            avatarsContainer.removeViews(showMax, avatarsContainer.getChildCount() - showMax);
        }

        // Count not shown as avatars, e.g. a count of 8 with 5 shown gives "+ 3".
        int remaining = avatarManager.getSessionsCount() - showMax;

        getView().findViewById(R.id.participantsCountText).setVisibility(remaining > 0 ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.participantsIcon).setVisibility(remaining > 0 ? View.VISIBLE : View.GONE);

        // The plus prefix appears only next to shown avatars; %,d groups digits for the default
        // locale, so 1234 becomes 1,234 in an English locale.
        if (remaining > 0) {
            ((TextView) getView().findViewById(R.id.participantsCountText)).setText(String
                    .format(Locale.getDefault(), (showMax > 0 ? "+ " : "") + "%,d", remaining));
        }
    }

    private void placeholder() {
    }

    /**
     * Video takes precedence: if it is enabled the camera permission request comes first,
     * otherwise a text-only search starts right away. With both types off, a toast asks the user
     * to pick one.
     */
    private void openChat() {
        if (app.getAvatarManager().getFilters().isVideoChatEnabled() || app.getAvatarManager()
                .getFilters().isTextChatEnabled()) {
            if (app.getAvatarManager().getFilters().isVideoChatEnabled()) {
                ((HomeActivity) getActivity()).requestCameraPermissions();
            } else {
                ((HomeActivity) getActivity()).performSearch();
            }
        } else {
            CommonUtils.showToast(getContext(), R.string.discover_select_chat_types, Toast.LENGTH_LONG);
        }
    }

    public interface DiscoverListener {
    }

}
