// Stand-in for the product listings that a store keeps for this app (the Play and Amazon developer
// consoles), shared by the store stand-ins: every product id has a price, worked out from the id.
package com.android.vending.billing;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StoreCatalogue {
    private static final Pattern NUMBER = Pattern.compile("(\\d+)");

    private StoreCatalogue() {
    }

    /**
     * The price in micros of a dollar: bikes 14.99, the starter pack 19.99, worlds 1.99, other
     * packs 0.99 plus 2.00 a step of their number (gem pack 3, tier 3: 6.99); a bike's gift-card id
     * (".giftcard5") takes that many dollars off, a discount id (".discount40") that percentage.
     */
    public static long priceMicros(String sku) {
        String[] parts = sku.split("\\.");
        String name = parts.length > 2 ? parts[2] : sku;
        long micros;
        if (name.startsWith("bike")) {
            micros = 14990000L;
        } else if (name.startsWith("starterpack")) {
            micros = 19990000L;
        } else if (name.startsWith("world") && !name.startsWith("worldcup")) {
            micros = 1990000L;
        } else {
            Matcher step = NUMBER.matcher(parts.length > 2 ? sku.substring(sku.indexOf(name)) : "");
            micros = 990000L + (step.find() ? Long.parseLong(step.group(1)) : 0L) * 2000000L;
        }
        String variant = parts[parts.length - 1];
        Matcher amount = NUMBER.matcher(variant);
        if (parts.length > 3 && amount.find()) {
            if (variant.startsWith("giftcard")) {
                micros -= Long.parseLong(amount.group(1)) * 1000000L;
            } else if (variant.startsWith("discount")) {
                micros = micros * (100 - Long.parseLong(amount.group(1))) / 100;
            }
        }
        return micros;
    }

    /** The price as the store shows it ("$14.99"). */
    public static String price(String sku) {
        return NumberFormat.getCurrencyInstance(Locale.US).format(priceMicros(sku) / 1000000.0);
    }

    /** Subscriptions are listed under "subs", everything else under "inapp". */
    public static boolean isSubscription(String sku) {
        return sku.contains("subscription");
    }
}
