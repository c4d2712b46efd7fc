/*
 * Two error codes, unknown and payment cancelled, whose toString returns exactly the constant's
 * name.
 */
package info.zalvirex.afisha.yookassa

enum class CallbackErrorTypes {
  E_UNKNOWN {
    override fun toString(): String {
      return "E_UNKNOWN"
    }
  },
  E_PAYMENT_CANCELLED {
    override fun toString(): String {
      return "E_PAYMENT_CANCELLED"
    }
  }
}
