// Stand-in for the CloudPayments SDK (ru.cloudpayments.sdk), which no package registry serves:
// one part of a split payment, with the members the app uses.
package ru.cloudpayments.sdk.api.models

data class Split(val subMerchantId: String, val amount: String)
