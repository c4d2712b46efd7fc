/*
 * Wraps a lifetime value from the JSON key lifetime, which defaults to 120.
 */
package info.zalvirex.passport.accountmanagment.models

import com.google.gson.annotations.SerializedName

data class LifeTime(@SerializedName("lifetime") val lifeTime: Int = 120)
