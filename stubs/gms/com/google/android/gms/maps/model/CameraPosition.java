// Stand-in for Google Play services (the Play services app is missing here); it lets the project's code run on this machine.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/** Where the map camera looks: target and zoom. The screen saves it in its state; nothing reads it back. */
public final class CameraPosition implements Parcelable {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(target.latitude);
        out.writeDouble(target.longitude);
        out.writeFloat(zoom);
    }
}
