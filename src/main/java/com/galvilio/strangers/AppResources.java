package com.galvilio.strangers;

import com.lovepiyuapps.livechat.R;

/**
 * The app's resources by the names the code reads them under.
 */
public final class AppResources {

    public static final class Styleables {
        /**
         * The messages fragments' attributes; index 0 is the auto-fade flag.
         */
        public static final int[] ChatMessagesFragment = R.styleable.ChatMessagesFragment;
    }
}
