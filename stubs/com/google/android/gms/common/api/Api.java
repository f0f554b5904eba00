// Stand-in for com.google.android.gms.common.api.Api (Google Play services base, not on Maven
// Central): the name of an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O> {
    /**
     * The name is not kept here.
     */
    public Api(String name) {
    }
}
