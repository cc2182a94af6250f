package com.obvivik.fastfiletransfer;

import com.obvivik.fastfiletransfer.resources.AppResources;
import com.obvivik.fastfiletransfer.util.Resources2;

public class Registry {
    /**
     * These fields always stay null, so only static members may be reached through them; reading
     * an instance member through one would throw NullPointerException.
     */
    public static final class Singletons {
        // Never assigned; only used to qualify access to the resource constants
        public static AppResources.Animations animationResources;
        public static AppResources.Menus menuResources;
        public static AppResources.Drawables drawableResources;
        public static AppResources.Ids idResources;
        public static AppResources.Strings stringResources;
        public static AppResources.Dimens dimenResources;
        public static AppResources.Layouts layoutResources;
        public static AppResources.Colors colorResources;

        public static AppResources.Styles styleResources;

        public static AppResources.Attributes attributeResources;
        public static AppResources.Plurals pluralResources;
        public static AppResources.Raws rawResources;
        public static AppResources.Arrays arrayResources;
    }

    /** Holds the resource set of {@link Resources2}; never assigned, like the fields above. */
    public static final class Holder {
        public static Resources2 resources;
    }
}
