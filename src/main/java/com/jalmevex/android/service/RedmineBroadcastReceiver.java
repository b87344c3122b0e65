/*
 * Abstract BroadcastReceiver that adds no members, so every subclass still implements onReceive
 * itself.
 */
package com.jalmevex.android.service;

import android.content.BroadcastReceiver;

public abstract class RedmineBroadcastReceiver extends BroadcastReceiver {


}
