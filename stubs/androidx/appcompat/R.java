package androidx.appcompat;

/**
 * Stand-in for androidx.appcompat's R: its attributes point at the platform's attributes of the
 * same name.
 */
public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int borderlessButtonStyle = android.R.attr.borderlessButtonStyle;
    }
}
