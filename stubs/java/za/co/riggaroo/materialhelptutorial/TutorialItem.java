// Stand-in for the material help tutorial library (za.co.riggaroo.materialhelptutorial): one slide of
// the tutorial, as resource ids: title and text strings, background colour, and two images (the first
// is drawn behind the second).
package za.co.riggaroo.materialhelptutorial;

import android.os.Parcel;
import android.os.Parcelable;

public class TutorialItem implements Parcelable {
    private final int mTitleRes;
    private final int mTextRes;
    private final int mBackgroundColorRes;
    private final int mBackImageRes;
    private final int mImageRes;

    public TutorialItem(int titleRes, int textRes, int backgroundColorRes, int backImageRes, int imageRes) {
        mTitleRes = titleRes;
        mTextRes = textRes;
        mBackgroundColorRes = backgroundColorRes;
        mBackImageRes = backImageRes;
        mImageRes = imageRes;
    }

    private TutorialItem(Parcel in) {
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    public int getTitleRes() {
        return mTitleRes;
    }

    public int getTextRes() {
        return mTextRes;
    }

    public int getBackgroundColorRes() {
        return mBackgroundColorRes;
    }

    public int getBackImageRes() {
        return mBackImageRes;
    }

    public int getImageRes() {
        return mImageRes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mTitleRes);
        dest.writeInt(mTextRes);
        dest.writeInt(mBackgroundColorRes);
        dest.writeInt(mBackImageRes);
        dest.writeInt(mImageRes);
    }

    public static final Creator<TutorialItem> CREATOR = new Creator<TutorialItem>() {
        @Override
        public TutorialItem createFromParcel(Parcel in) {
            return new TutorialItem(in);
        }

        @Override
        public TutorialItem[] newArray(int size) {
            return new TutorialItem[size];
        }
    };
}
