// Stand-in for Google Play services' GoogleApiClient. The app only declares a field of this type
// and never builds or calls one. No registry serves a Play services version that fits this
// code's support-v4 Fragments.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
