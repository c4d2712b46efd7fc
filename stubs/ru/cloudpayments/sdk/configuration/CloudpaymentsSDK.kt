// Stand-in for the CloudPayments SDK (ru.cloudpayments.sdk), which no package registry serves.
// A billing service is not rebuilt: start opens the stand-in payment screen for a result, and
// that screen answers that nothing was paid.
package ru.cloudpayments.sdk.configuration

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import ru.cloudpayments.sdk.ui.PaymentActivity

class CloudpaymentsSDK private constructor() {

    enum class TransactionStatus { Succeeded, Failed }

    enum class SDKRunMode { TinkoffPay }

    fun start(configuration: PaymentConfiguration, from: AppCompatActivity, requestCode: Int) {
        val intent = Intent(from, PaymentActivity::class.java)
            .putExtra(PaymentActivity.EXTRA_CONFIGURATION, configuration)
        from.startActivityForResult(intent, requestCode)
    }

    companion object {
        private val instance = CloudpaymentsSDK()

        @JvmStatic
        fun getInstance(): CloudpaymentsSDK = instance
    }
}
