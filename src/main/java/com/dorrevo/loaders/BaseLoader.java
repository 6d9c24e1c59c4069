/*
 * Abstract base for loaders, each of which must implement release.
 */
package com.dorrevo.loaders;

public abstract class BaseLoader {

	public abstract void release();
}
