package com.talradex.internal;

public final class BuildConfig extends setIndicatorBounds {
    private static int apiGuard;
    public static final BuildConfig setCompoundDrawableTintBlendMode;
    private static int configIndex;

    static {
        configIndex = 1;
        setCompoundDrawableTintBlendMode = new BuildConfig();
        int i = apiGuard + 35;
        configIndex = i % 128;
        if (i % 2 == 0) {
            int i2 = 57 / 0;
        }
    }

    @Deprecated
    public BuildConfig() {
    }

    @Override
    public final int hashCode() {
        int i = 2 % 2;
        int i2 = apiGuard + 103;
        configIndex = i2 % 128;
        int i3 = i2 % 2;
        int hashCode = BuildConfig.class.hashCode();
        int i4 = apiGuard + 13;
        configIndex = i4 % 128;
        int i5 = i4 % 2;
        return hashCode;
    }

    @Override
    public final boolean equals(Object obj) {
        int i = 2 % 2;
        int i2 = configIndex;
        int i3 = i2 + 37;
        apiGuard = i3 % 128;
        if (i3 % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
        if (this != obj) {
            int i5 = i2 + 13;
            apiGuard = i5 % 128;
            int i6 = i5 % 2;
            boolean z = obj instanceof BuildConfig;
            if (i6 != 0) {
                int i7 = 39 / 0;
                if (z) {
                    return true;
                }
            } else if (z) {
                return true;
            }
            i2 += 39;
            apiGuard = i2 % 128;
            if (i2 % 2 != 0) {
                ((Object) null).hashCode();
                throw null;
            }
            return false;
        }
        return true;
    }
}
