package com.obvivik.fastfiletransfer.util;

import com.obvivik.fastfiletransfer.R;

/**
 * Types of the locals that hold {@code Registry.Singletons} resource holders; the holders in
 * {@code resources.AppResources} implement them.
 */
public final class Resources2 {
    public interface AppConstants {
    }

    public interface StringConstants {
    }

    public interface Strings {
    }

    public interface LayoutConstants {
    }

    public interface Colors {
    }

    public interface ColorHolder {
    }

    public interface DimenRes {
    }

    public interface PluralResources {
        int[] TokenView = R.styleable.TokenView;
    }
}
