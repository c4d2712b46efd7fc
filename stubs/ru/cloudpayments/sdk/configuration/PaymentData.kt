// Stand-in for the CloudPayments SDK (ru.cloudpayments.sdk), which no package registry serves:
// the data of one payment, with the members the app uses.
package ru.cloudpayments.sdk.configuration

import ru.cloudpayments.sdk.api.models.PaymentDataPayer
import ru.cloudpayments.sdk.api.models.Split
import java.io.Serializable

data class PaymentData(
    val amount: String,
    val currency: String,
    val invoiceId: String? = null,
    val description: String? = null,
    val accountId: String? = null,
    val email: String? = null,
    val payer: PaymentDataPayer? = null,
    val splits: List<Split>? = null,
    val jsonData: String? = null
) : Serializable
