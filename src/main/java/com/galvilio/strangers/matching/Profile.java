package com.galvilio.strangers.matching;

import com.lovepiyuapps.livechat.R;

public class Profile {
    /**
     * Maps 1 to male and 2 to female; every other value, including 0, uses the unknown label.
     */
    public static int getGenderLabelResId(byte gender) {
        int resource;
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

    private String name;

    private String city;

    private short age;

    private String about;

    private byte lookingFor;

    private String photoUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public short getAge() {
        return age;
    }

    public void setAge(short age) {
        this.age = age;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public byte getGender() {
        return gender;
    }

    public void setGender(byte gender) {
        this.gender = gender;
    }

    /**
     * Matching is exact and case-sensitive; any other string gives 0. A null string throws, as
     * switching on a null String does.
     */
    public void setGenderFromString(String gender) {
        byte genderInt = 0;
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

    public byte getLookingFor() {
        return lookingFor;
    }

    public void setLookingFor(byte lookingFor) {
        this.lookingFor = lookingFor;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }
}
