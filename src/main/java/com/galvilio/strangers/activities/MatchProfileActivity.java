/*
 * Shows a read-only participant profile built entirely from the intent extras that
 * MatchActivity.openProfile puts: name, gender, age, avatar URL, distance, country code and city.
 * Missing values fall back to defaults: an anonymous name, an unknown age, a gender-based
 * placeholder avatar and hidden location views. Distance appears in miles when the device locale's
 * country matches Locale.US, and in km otherwise. The country flag is read from a PNG in the app
 * assets.
 */
package com.galvilio.strangers.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.galvilio.strangers.matching.Profile;
import com.lovepiyuapps.livechat.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;

import timber.log.Timber;

public class MatchProfileActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.participant_profile_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.profile_title);
        }

        // Set profile name
        String profileName = getIntent().getStringExtra("firstName");
        if (profileName == null || profileName.isEmpty()) {
            profileName = getString(R.string.anonymous);
        }
        ((TextView) findViewById(R.id.nameText)).setText(profileName);

        // Set profile gender
        byte profileGender = getIntent().getByteExtra("gender", (byte) 0);
        ((TextView) findViewById(R.id.genderText)).setText(
                Profile.getGenderLabelResId(profileGender));

        // Set age if known
        byte profileAge = getIntent().getByteExtra("age", (byte) 0);
        // An age of 0, which is also the value when the extra is missing, is shown as the unknown
        // string.
        String ageText = profileAge != 0 ? Byte.toString(profileAge) : getString(R.string.unknown);
        ((TextView) findViewById(R.id.ageText)).setText(ageText);

        // Set default avatar depending on gender
        int placeholderDrawable;
        // Gender 2 picks avatar_default_female, 1 picks avatar_default_male, and anything else,
        // including the default 0, picks avatar_default_unknown. The choice is also used as the
        // Glide placeholder.
        if (profileGender == 2) {
            placeholderDrawable = R.drawable.avatar_default_female;
        } else if (profileGender == 1) {
            placeholderDrawable = R.drawable.avatar_default_male;
        } else {
            placeholderDrawable = R.drawable.avatar_default_unknown;
        }

        String avatar = getIntent().getStringExtra("avatar");
        RequestManager requestManager = Glide.with(this);
        // A non-empty avatar URL is loaded with the gender placeholder. Without one, the
        // placeholder resource itself is loaded into the same view.
        if (avatar != null && !avatar.isEmpty()) {
            requestManager.load(avatar).asBitmap().placeholder(placeholderDrawable).centerCrop().into((ImageView) findViewById(R.id.avatarImage));
        } else {
            requestManager.load(Integer.valueOf(placeholderDrawable)).asBitmap().centerCrop().into((ImageView) findViewById(R.id.avatarImage));
        }

        // A missing distance extra defaults to 0 and so shows the close text.
        showDistanceAndLocation(
                getIntent().getShortExtra("distance", (short) 0),
                getIntent().getStringExtra("countryCode"),
                getIntent().getStringExtra("city"));
    }

    private void showDistanceAndLocation(short distance, String countryCode, String city) {
        Timber.d("displayLocation");

        long distanceLong = distance;

        TextView distanceText = (TextView) findViewById(R.id.distanceText);
        // There are three ranges: negative shows unknown, 0 to 2 shows profile_distance_close, and
        // 3 or more shows a number.
        if (distanceLong >= 0) {
            if (distanceLong >= 3) {
                String countryIso3 = "";
                Locale locale = Locale.getDefault();
                // getISO3Country can throw MissingResourceException. countryIso3 then stays "",
                // which never matches the US code, so km is used.
                try {
                    countryIso3 = locale.getISO3Country();
                } catch (MissingResourceException e) {
                }

                String location;
                if (countryIso3.equalsIgnoreCase(Locale.US.getISO3Country())) {
                    // The range test above uses the unconverted value, so the displayed miles can
                    // drop below 3. For example, 3 becomes round(1.864) = 2, and 10 becomes
                    // round(6.2137) = 6.
                    distanceLong = Math.round(distanceLong * 0.62137);
                    location = String.format(
                            getResources().getString(R.string.profile_distance_mi),
                            distanceLong);
                } else {
                    location = String.format(getResources()
                            .getString(R.string.profile_distance_km), distanceLong);
                }

                distanceText.setText(location);
            } else {
                distanceText.setText(R.string.profile_distance_close);
            }
        } else {
            distanceText.setText(R.string.unknown);
        }

        TextView locationText = (TextView) findViewById(R.id.locationText);
        TextView locationHelpText = (TextView) findViewById(R.id.locationHelpText);
        ImageView locationFlag = (ImageView) findViewById(R.id.locationFlag);

        if (countryCode != null && !countryCode.isEmpty()) {
            // A Locale with an empty language and only the country code, so getDisplayCountry
            // yields the country name in the device's default language.
            Locale locale = new Locale("", countryCode);
            String location = locale.getDisplayCountry();
            if (city != null && !city.isEmpty()) {
                location = String.format(
                        getResources().getString(R.string.profile_location_city_country),
                        city, location);
            } else {
                location =
                        String.format(
                                getResources().getString(R.string.profile_location_country),
                                location);
            }

            locationText.setText(location);
            locationText.setVisibility(View.VISIBLE);
            locationHelpText.setVisibility(View.VISIBLE);

            loadFlag(locationFlag, countryCode);
        } else {
            // INVISIBLE keeps the text rows' space in the layout. The flag is cleared and set to
            // GONE so it takes no space.
            locationText.setVisibility(View.INVISIBLE);
            locationHelpText.setVisibility(View.INVISIBLE);

            locationFlag.setImageDrawable(null);
            locationFlag.setVisibility(View.GONE);
        }
    }

    private void loadFlag(ImageView flagView, String countryCode) {
        try {
            // Locale.ROOT keeps the file name independent of device locale case rules; for
            // example, "DE" opens flags/de.png.
            InputStream stream = getAssets().open("flags/" + countryCode.toLowerCase(Locale.ROOT) + ".png");
            Drawable d = Drawable.createFromStream(stream, null);
            flagView.setImageDrawable(d);
            stream.close();

            flagView.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            // An unreadable or absent flag asset hides the flag view instead of leaving an old
            // image.
            flagView.setVisibility(View.GONE);

            Timber.w("Failed to set flag. " + e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The action bar's home button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
