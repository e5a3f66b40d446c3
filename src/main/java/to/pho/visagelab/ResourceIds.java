package to.pho.visagelab;

/**
 * Attribute arrays the custom views read with obtainStyledAttributes; each index the views use
 * (0, 1, 2) is the position of the attribute in its declare-styleable.
 */
public final class ResourceIds {

    /**
     * These are the same array objects as R.styleable, not copies, so index positions follow the
     * declare-styleable order.
     */
    public static final class Styleables {
        public static final int[] AlphaButton = R.styleable.AlphaButton;
        public static final int[] ProportionalFrameLayout = R.styleable.ProportionalFrameLayout;
        public static final int[] RotatedLayout = R.styleable.RotatedLayout;
        public static final int[] StylizedText = R.styleable.StylizedText;
    }
}
