package app.zentelin.purchases

import expo.modules.kotlin.exception.CodedException

private class PurchasesUnsupportedException : CodedException("PURCHASE_PLATFORM_UNSUPPORTED")
