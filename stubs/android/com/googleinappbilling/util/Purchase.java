// Stand-in for the Google Play in-app billing helper library (com.googleinappbilling.util), which
// is not part of this project and whose store is not reachable from this build: it knows no
// products and never takes a payment, so every purchase flow ends unpaid.
package com.googleinappbilling.util;

/** A completed store purchase. The stand-in never completes one, so none is ever made. */
public final class Purchase {
}
