// Stand-in for Google Play services' LocationRequest: the intervals and priority asked for.
package com.google.android.gms.location;

public class LocationRequest
{
    public static final int PRIORITY_LOW_POWER = 104;

    private long interval;
    private long fastestInterval;
    private int priority;

    public LocationRequest setInterval(long millis)
    {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis)
    {
        fastestInterval = millis;
        return this;
    }

    /**
     * Play services rejects a priority it does not define; this stub keeps any value.
     */
    public LocationRequest setPriority(int priority)
    {
        this.priority = priority;
        return this;
    }
}
