package app.marker;

import android.support.annotation.RestrictTo;

// Marker type restricted to use within its library group.
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface LibraryGroup {
}
