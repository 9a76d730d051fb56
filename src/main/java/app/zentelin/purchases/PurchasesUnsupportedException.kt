/*
 * Defines a coded Expo exception reporting that purchases are unsupported on this platform.
 */
package app.zentelin.purchases

import expo.modules.kotlin.exception.CodedException

internal class PurchasesUnsupportedException :
    CodedException("PURCHASE_PLATFORM_UNSUPPORTED", "ZentelinPurchases is not supported on this platform")
