/*
 * Callback for a single argument-free onTick notification.
 */
package com.dorrevo.bikerace.duel;

public interface TickListener
{
    public void onTick();
}
