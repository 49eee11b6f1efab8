/*
 * Declares the operations an activity gate exposes: a flag and checks that take an Activity or
 * take none, a rule check over two strings and an int, and register and unregister calls for an
 * Activity.
 */
package com.app.gate;

import android.app.Activity;

//////////判断页面是否需要被处理,
public interface ActivityGate {
    public boolean isEnabled();
    
    public boolean isAllowed(final Activity activity);
    
    public boolean checkRule(final String value, final String substr, final int coverage);
    
    public boolean isBlocked();
    
    public boolean isBlockedFor(final Activity activity);

    public void register(final Activity activity);

    public void unregister(final Activity activity);
}
