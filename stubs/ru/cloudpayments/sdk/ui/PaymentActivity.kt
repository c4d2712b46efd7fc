// Stand-in for the CloudPayments SDK's payment screen (ru.cloudpayments.sdk). Billing is not
// rebuilt: the screen answers at once that the payment was not made.
package ru.cloudpayments.sdk.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import ru.cloudpayments.sdk.configuration.CloudpaymentsSDK

class PaymentActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK, Intent()
            .putExtra("TransactionStatus", CloudpaymentsSDK.TransactionStatus.Failed)
            .putExtra("TransactionReasonCode", UNPAID_REASON_CODE))
        finish()
    }

    companion object {
        const val EXTRA_CONFIGURATION = "configuration"
        /** The reason the stand-in gives for every payment: not paid. */
        const val UNPAID_REASON_CODE = 402
    }
}
