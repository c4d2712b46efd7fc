/*
 * Wraps one package name, read from and written to the JSON key package.
 */
package info.zalvirex.passport.accountmanagment.models

import com.google.gson.annotations.SerializedName

data class AccountPackage(@SerializedName("package") val accountPackage: String) {
    /**
     * Equality depends only on the package string, which matches the generated hashCode.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is AccountPackage && other.accountPackage == this.accountPackage
    }
}
