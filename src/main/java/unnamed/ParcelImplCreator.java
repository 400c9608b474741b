/*
 * Parcelable creator that rebuilds a ParcelImpl through its Parcel constructor and allocates
 * ParcelImpl arrays of the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

/** Creates {@link ParcelImpl} instances from parcels. */
public final class ParcelImplCreator implements Parcelable.Creator<ParcelImpl> {
    @Override
    public ParcelImpl createFromParcel(Parcel in) {
        return new ParcelImpl(in);
    }

    @Override
    public ParcelImpl[] newArray(int size) {
        return new ParcelImpl[size];
    }
}
