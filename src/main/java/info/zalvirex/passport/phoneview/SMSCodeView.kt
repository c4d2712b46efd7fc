/*
 * A code entry field that reports through codeListener, after every edit, whether exactly four
 * characters are entered. It shows a cover frame while disabled and starts disabled.
 */
package info.zalvirex.passport.phoneview

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import info.zalvirex.passport.R

/**
 * This view is a code input view. Write your code here.
 * @param context
 * @param attrs - Set of attributes
 * @param defStyleAttr - Attributes style
 */
internal class SMSCodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {



    /**
     * Reads the current text on each access, so the value may be partial; check codeListener's
     * flag before using it.
     */
    val code: String
        get() = etCode.text.toString()

    private val flCover: FrameLayout
    private val etCode: EditText

    var codeListener: ((complete: Boolean) -> Unit)? = null

    init {
        val view: View = View.inflate(context, R.layout.passport_sms_code_text_view, this)
        flCover = view.findViewById(R.id.auth_passport_et_cover)
        etCode = view.findViewById(R.id.auth_passport_et_code)

        etCode.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // A null Editable gives a null length, so the flag is false; five or more
                // characters also give false.
                codeListener?.invoke(s?.toString()?.length == 4)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // Goes through the override below, so the view starts with the cover visible.
        isEnabled = false
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (enabled){
            flCover.visibility = View.GONE
        } else {
            flCover.visibility = View.VISIBLE
        }
    }
}
