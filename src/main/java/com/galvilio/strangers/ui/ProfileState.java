package com.galvilio.strangers.ui;

public class ProfileState {
    public boolean active;
    /**
     * -1 means no match is assigned.
     */
    public int matchId = -1;

    public class Details {
        /**
         * name starts empty, while city and bio start null.
         */
        public String name = "";
        public String city;
        public String bio;
        public int age;
        public String gender;
        public String countryCode;
    }

    public Details details = new Details();
    private byte gender;

    public byte getGender() { return gender; }
    public void setGender(byte gender) { this.gender = gender; }
}
