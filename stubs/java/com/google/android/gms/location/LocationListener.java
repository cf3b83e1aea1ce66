// Stand-in for Google Play services' location listener, which no registry serves.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

	void onLocationChanged(Location location);
}
