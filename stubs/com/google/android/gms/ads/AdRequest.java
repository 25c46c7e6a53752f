/*
 * Copies the gender, location and birthday set on a Builder into a request whose getters read them
 * back.
 */
package com.google.android.gms.ads;

import android.location.Location;

import java.util.Date;

/**
 * Stand-in for Google Mobile Ads' AdRequest: keeps the targeting that its Builder was given.
 */
public class AdRequest {
    private final int gender;
    private final Location location;
    private final Date birthday;

    private AdRequest(Builder builder) {
        gender = builder.gender;
        location = builder.location;
        birthday = builder.birthday;
    }

    public int getGender() {
        return gender;
    }

    public Location getLocation() {
        return location;
    }

    public Date getBirthday() {
        return birthday;
    }

    public static class Builder {
        private int gender;
        private Location location;
        private Date birthday;

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
