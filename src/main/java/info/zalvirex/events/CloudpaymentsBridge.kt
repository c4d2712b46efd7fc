/*
 * Bridges React Native JavaScript to the CloudPayments SDK for a TinkoffPay payment, and checks
 * whether the Tinkoff app is installed. initTinkoffPayment stores the caller's promise, builds the
 * payment data and configuration, and starts the SDK screen with REQUEST_CODE_PAYMENT. The result
 * comes back through the activity listener registered in init, which settles that stored promise.
 * The promise field is the only state shared between the start call and the result callback, so
 * the payment result always goes to the promise of the most recent initTinkoffPayment call.
 */
package info.zalvirex.events

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import ru.cloudpayments.sdk.api.models.PaymentDataPayer
import ru.cloudpayments.sdk.api.models.Split
import ru.cloudpayments.sdk.configuration.CloudpaymentsSDK
import ru.cloudpayments.sdk.configuration.PaymentConfiguration
import ru.cloudpayments.sdk.configuration.PaymentData

@ReactModule(name = CloudpaymentsBridge.NAME)
class CloudpaymentsBridge(val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    /**
     * Set by initTinkoffPayment and settled by the listener; stays null until the first payment
     * call, so a result that arrives earlier settles nothing.
     */
    private var onResultPromise: Promise? = null

    private val listener = object : BaseActivityEventListener() {
        override fun onActivityResult(
            activity: Activity?,
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
        ) {
            // Only an OK result with this module's request code is parsed; any other result
            // rejects the stored promise as a closed or cancelled app.
            if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_PAYMENT) {
                try {
                    // An absent intent is turned into an IllegalArgumentException so that the
                    // catch below rejects the promise with "error".
                    if (data == null) throw IllegalArgumentException("Not send transaction")
                    /**
                     * Номер транзакции
                     * Если -2147483648 - Номер транзакции не определен
                     */
                    val tnxId = data.getLongExtra("TransactionId", DEFAULT_VALUE.toLong())
                    /**
                     * Статус транзакции
                     */
                    val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // From API 33 (Tiramisu) the typed overload is used; on older versions the
                        // cast with as? gives null when the extra is missing or of another type.
                        data.getSerializableExtra(
                            "TransactionStatus",
                            CloudpaymentsSDK.TransactionStatus::class.java,
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        data.getSerializableExtra("TransactionStatus") as? CloudpaymentsSDK.TransactionStatus
                    }
                    /**
                     * Код ошибки транзакции
                     */
                    val code = data.getIntExtra("TransactionReasonCode", DEFAULT_VALUE)

                    // A null or non-Succeeded status rejects with the reason code as a string; a
                    // missing code becomes "-2147483648" via DEFAULT_VALUE.
                    if (status == CloudpaymentsSDK.TransactionStatus.Succeeded) {
                        onResultPromise?.resolve(tnxId.toString())
                    } else {
                        onResultPromise?.reject(code.toString(), "cancel pay")
                    }
                } catch (e: IllegalArgumentException) {
                    onResultPromise?.reject("error", e)
                }
            } else {
                onResultPromise?.reject("the application was closed", "cancel open app")
            }
        }
    }

    /**
     * Registers the listener once per module instance, so payment results reach this module for as
     * long as the React context holds it.
     */
    init {
        context.addActivityEventListener(listener)
    }

    override fun getName(): String = NAME

    /**
     * Получение информации, имеется ли приложение Тинькоф на устройстве
     */
    @ReactMethod
    fun isTinkoffAvailable(promise: Promise) {

        val packageManager = context.packageManager
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // a missing app rejects the promise instead of resolving false.
            val packageInfo = packageManager.getPackageInfo(TINKOFF_PACKAGE_NAME, PackageManager.GET_META_DATA)
            promise.resolve(packageInfo != null)
        } catch (e: Exception) {
            promise.reject("promiseTest error", e)
        }
    }

    /**
     * Инициализация оплаты
     */
    @ReactMethod
    fun initTinkoffPayment(
        subscription_id: String,
        totalAmount: String,
        currency: String,
        description: String,
        userId: String,
        username: String,
        email: String,
        promise: Promise
    ) {
        // Stored before the activity check, so the listener can settle this promise once the SDK
        // screen returns.
        onResultPromise = promise

        /**
         * Конфигурация платежа.
         */
        val paymentData = PaymentData(
            amount = totalAmount,
            currency = currency,
            invoiceId = null,
            description = description,
            accountId = userId,
            email = email,
            payer = PaymentDataPayer(name = username),
            splits = listOf(
                Split(
                    PUBLIC_ID,
                    amount = totalAmount
                )
            ),
            jsonData = "{\"subscription_id\" : $subscription_id}"
        )

        /**
         * Конфигурация для отображения платежа.
         */
        val paymentConfiguration = PaymentConfiguration(
            publicTerminalId = PUBLIC_ID, /** Public ID от СloudPayments. */
            paymentData = paymentData,           /** Данные для проведения платежа */
            canPayViaSbp = true,                 /** Можно ли использовать способ оплаты через SBP. */
            canPayViaTinkoffPay = true,          /** Можно ли использовать способ оплаты через TinkoffPay. */
            runMode = CloudpaymentsSDK.SDKRunMode.TinkoffPay,
            /** SDKRunMode.TinkoffPay - запускает оплату через tinkoff. SDKRunMode.ChoicePaymentMethod отобразить выбор способов оплаты */
        )

        println("PaymentConfiguration: $paymentConfiguration")
        println("PaymentData: amount = ${paymentData.amount}, currency = ${paymentData.currency}, invoiceId = ${paymentData.invoiceId}, description = ${paymentData.description}, accountId = ${paymentData.accountId}, email = ${paymentData.email}, payer = ${paymentData.payer}, splits = ${paymentData.splits}, jsonData = ${paymentData.jsonData}, ")

        // Requires the current activity to be an AppCompatActivity, otherwise the promise is
        // rejected. The request code must match the check in the listener.
        val activity = context.currentActivity as? AppCompatActivity
            ?: return promise.reject("error", "No AppCompatActivity in the foreground")
        // The SDK opens its own screen for this request code, and the outcome arrives later in the
        // listener's onActivityResult.
        CloudpaymentsSDK.getInstance().start(paymentConfiguration, activity, REQUEST_CODE_PAYMENT)

    }

    /**
     * The request code here must match the one checked in the listener. The Int.MIN_VALUE default
     * marks missing transaction and reason-code extras.
     */
    companion object {
        const val NAME = "CloudpaymentsBridge"
        const val TINKOFF_PACKAGE_NAME = "com.idamob.tinkoff.android"
        private const val DEFAULT_VALUE = Int.MIN_VALUE
        private const val REQUEST_CODE_PAYMENT = 1000
        private const val PUBLIC_ID = "pk_PLACEHOLDER_PUBLIC_ID"
    }
}
