/*
 * Profile data for the other participant of a match, with gender kept as a byte code: 1 male, 2
 * female, anything else unknown. getGenderLabelResId turns the code into a string resource id and
 * setGenderFromString produces the code from text. Match.persist copies these fields into a
 * UserProfile row.
 */
package com.galvilio.strangers.matching;

import com.lovepiyuapps.livechat.R;

public class Profile {
    public static int getGenderLabelResId(byte gender) {
        int resource;
        // Example: code 0 or 3 falls to the default and yields the unknown label.
        switch(gender) {
            case 1:
                resource = R.string.profile_gender_male;
                break;
            case 2:
                resource = R.string.profile_gender_female;
                break;
            default:
                resource = R.string.profile_gender_unknown;
        }

        return resource;
    }

    private byte gender;

    private String countryCode;

    private String city;

    /**
     * Held as a short, so values above 32767 cannot be stored.
     */
    private short distance;

    private String avatar;

    private byte age;

    private String firstName;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public short getDistance() {
        return distance;
    }

    public void setDistance(short distance) {
        this.distance = distance;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public byte getGender() {
        return gender;
    }

    public void setGender(byte gender) {
        this.gender = gender;
    }

    public void setGenderFromString(String gender) {
        byte genderInt = 0;
        // Matching is exact and case-sensitive, so "Male" gives 0; a null argument throws
        // NullPointerException from the string switch.
        switch (gender) {
            case "male":
                genderInt = 1;
                break;
            case "female":
                genderInt = 2;
                break;
        }

        setGender(genderInt);
    }

    public byte getAge() {
        return age;
    }

    public void setAge(byte age) {
        this.age = age;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
