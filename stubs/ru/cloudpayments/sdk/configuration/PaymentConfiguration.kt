// Stand-in for the CloudPayments SDK (ru.cloudpayments.sdk), which no package registry serves:
// how one payment is shown, with the members the app uses.
package ru.cloudpayments.sdk.configuration

import java.io.Serializable

data class PaymentConfiguration(
    val publicTerminalId: String,
    val paymentData: PaymentData,
    val canPayViaSbp: Boolean = false,
    val canPayViaTinkoffPay: Boolean = false,
    val runMode: CloudpaymentsSDK.SDKRunMode
) : Serializable
