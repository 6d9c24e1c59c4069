// Stand-in for the Vungle SDK (com.vungle.warren.AdConfig).
package com.vungle.warren;

public class AdConfig {
}
