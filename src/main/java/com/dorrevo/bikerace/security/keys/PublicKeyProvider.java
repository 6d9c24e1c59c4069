/*
 * Supplies a single key as a fixed text constant. Every call returns the same string, whatever
 * BuildFlags.isDebug reports, so callers may keep the result and compare it directly.
 */
package com.dorrevo.bikerace.security.keys;

import com.dorrevo.bikerace.BuildFlags;

public class PublicKeyProvider {
  public static String getPublicKey() {
    if (BuildFlags.isDebug()) {
    }

    return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnKRvFQImvAcCjuf7elqlVe+fZN6WK479i3rkhcsGbTXW2ytXd/c/am8bGZiWhftc27znu62dKTUsLz53QGTh765EvbPcxTbb+9M9Pa2Y/o+WmeWKGzjSoxFKzotcpTiMmSqP/sp2Astig5a9uIZSl8uK9WG8GCIfhEUKQtH5m8MXtMLtCIJv7Patmn6oNfz83M4DPpiBgwLB7JHLZkniPb5Y5DVcg35sHZROteeivU6Puz5ic1aJ2r7nDIFbA5bbpnp0642E+w/DViMYNQZ1381Di7iFlhH6BNbvNNQwDLpIAvW2ShhBjTqWsIDmF7gIo54XbsQhQqAViCOIJccwoQIDAQAB";
  }
}
