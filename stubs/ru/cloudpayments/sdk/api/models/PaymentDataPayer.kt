// Stand-in for the CloudPayments SDK (ru.cloudpayments.sdk), which no package registry serves:
// the payer of a payment, with the members the app uses.
package ru.cloudpayments.sdk.api.models

data class PaymentDataPayer(val name: String? = null)
