// Stand-in for Google Play services' status codes, with Google's published values.
package com.google.android.gms.common.api;

public class CommonStatusCodes
{
    public static final int RESOLUTION_REQUIRED = 6;
}
