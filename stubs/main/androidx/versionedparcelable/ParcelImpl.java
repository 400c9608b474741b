// Stand-in for androidx.versionedparcelable.ParcelImpl: the served class keeps its Parcel
// constructor protected, which ParcelImplCreator cannot call. It holds only what it is built from.
package androidx.versionedparcelable;

import android.os.Parcel;

public class ParcelImpl {
    public final Parcel parcel;

    public ParcelImpl(Parcel parcel) {
        this.parcel = parcel;
    }
}
