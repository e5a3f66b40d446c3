/*
 * Immutable set of seven on/off retouch flags, parcelled as one int with one bit per flag, from
 * skinSmoothing in bit 6 down to vignette in bit 0. The public constructor always leaves vignette
 * off. Only the private constructor, which the two presets use, and the Parcel constructor can set
 * it.
 */
package to.pho.visagelab.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Retouch implements Parcelable {

    public static final String tag = Retouch.class.getSimpleName();

    /**
     * all has the six retouch flags on and vignette off, packing to 0x7E (126); none has them off
     * and vignette on, packing to 0x01.
     */
    public static final Retouch all = new Retouch(true, true, true, true, true, true);
    public static final Retouch none = new Retouch(false, false, false, false, false, false, true);

    public final boolean skinSmoothing;
    public final boolean eyeBrightening;
    public final boolean teethWhitening;
    public final boolean blemishRemoval;
    public final boolean faceSlimming;
    public final boolean sharpening;
    public final boolean vignette;

    private Retouch(boolean skinSmoothing, boolean eyeBrightening, boolean teethWhitening, boolean blemishRemoval, boolean faceSlimming, boolean sharpening, boolean vignette) {
        this.skinSmoothing = skinSmoothing;
        this.eyeBrightening = eyeBrightening;
        this.teethWhitening = teethWhitening;
        this.blemishRemoval = blemishRemoval;
        this.faceSlimming = faceSlimming;
        this.sharpening = sharpening;
        this.vignette = vignette;
    }

    public Retouch(boolean skinSmoothing, boolean eyeBrightening, boolean teethWhitening, boolean blemishRemoval, boolean faceSlimming, boolean sharpening) {
        this(skinSmoothing, eyeBrightening, teethWhitening, blemishRemoval, faceSlimming, sharpening, false);
    }

    /**
     * Bits above bit 6 are ignored when unpacking.
     */
    Retouch(Parcel in) {
        final int b = in.readInt();
        skinSmoothing = (b & 0x40) != 0;
        eyeBrightening = (b & 0x20) != 0;
        teethWhitening = (b & 0x10) != 0;
        blemishRemoval = (b & 0x08) != 0;
        faceSlimming = (b & 0x04) != 0;
        sharpening = (b & 0x02) != 0;
        vignette = (b & 0x01) != 0;
    }

    /**
     * Counts only the first six flags and leaves vignette out, so all gives 6 and none gives 0.
     */
    public int countEnabled() {
        int count = 0;
        if (skinSmoothing) count++;
        if (eyeBrightening) count++;
        if (teethWhitening) count++;
        if (blemishRemoval) count++;
        if (faceSlimming) count++;
        if (sharpening) count++;
        return count;
    }

    public static final Creator<Retouch> CREATOR = new RetouchCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Example: skinSmoothing and sharpening on and the rest off give 0x40 | 0x02 = 0x42 (66);
        // the Parcel constructor masks each bit back out.
        final int b = ((skinSmoothing ? 1 : 0) << 6)
                | ((eyeBrightening ? 1 : 0) << 5)
                | ((teethWhitening ? 1 : 0) << 4)
                | ((blemishRemoval ? 1 : 0) << 3)
                | ((faceSlimming ? 1 : 0) << 2)
                | ((sharpening ? 1 : 0) << 1)
                | (vignette ? 1 : 0);
        dest.writeInt(b);
    }
}
