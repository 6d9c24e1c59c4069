/*
 * Empty interface extended by the friends-list and profile callback interfaces.
 */
package com.dorrevo.callbacks;

public interface Callback
{
}
