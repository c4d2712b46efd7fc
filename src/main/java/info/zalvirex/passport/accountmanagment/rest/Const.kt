/*
 * Holds the constants shared across account management: bundle and account-data keys, header names
 * and values, request paths, the timeout and the codes for account creation operations. They are
 * const, so the Retrofit annotations can take the paths as arguments.
 */
package info.zalvirex.passport.accountmanagment.rest

/**
 * Constant values.
 *
 */
object Const {

    // Parameters bundles key.
    const val AUTH_TOKEN_TYPE = "info.zalvirex.passport.auth_token_type_all"
    const val API_URL = "info.zalvirex.passport.api_url"
    const val IS_DEBUG_KEY = "info.zalvirex.passport.debug_mode"
    const val IS_DEBUG_TAG_KEY = "info.zalvirex.passport.debug_tag"

    // Headers keys and values.
    const val HEADER_ACCEPT_KEY = "Accept"
    const val HEADER_ACCEPT_VALUE = "application/json"
    const val HEADER_ACCESS_TOKEN_KEY = "access_token"
    const val HEADER_PACKAGE_KEY = "package"
    const val HEADER_APP_VERSION_KEY = "version"
    const val HEADER_PLATFORM_ID_KEY = "platform_id"
    /**
     * createHeaders sends this value as the platform_id header with every request it builds.
     */
    const val HEADER_PLATFORM_ID_VALUE = "2"
    const val HEADER_PLATFORM_NAME_KEY = "platform"
    const val HEADER_PLATFORM_NAME_VALUE = "android"

    // User account's bundles key.
    const val USER_DATA_UUID_KEY = "info.zalvirex.passport.uuid"
    const val USER_DATA_PHONE_KEY = "info.zalvirex.passport.account_phone"
    const val USER_DATA_ACCOUNT_VERSION_KEY = "info.zalvirex.passport.account_version"
    const val USER_DATA_APP_PACKAGES_KEY = "info.zalvirex.passport.app_packages_key"

    // Account parameters, created in this app.
    const val ACCOUNT_OPTIONS_ACCESS_TOKEN_KEY = "info.zalvirex.passport.access_token_key"
    const val ACCOUNT_OPTIONS_REFRESH_TOKEN_KEY = "info.zalvirex.passport.refresh_token_key"
    const val ACCOUNT_USER_DATA_KEY = "info.zalvirex.passport.user_data_key"
    const val ACCOUNT_OPERATIONS_TYPE_KEY = "info.zalvirex.passport.create_account_operations_type"

    // Constants for request execution.
    const val CONNECTION_TIMEOUT: Long = 20
    /**
     * Paths have no leading slash, so Retrofit resolves them under the base URL's path instead of
     * replacing it.
     */
    const val REFRESH_TOKEN = "auth/token/refresh"
    const val ANON_AUTH = "auth/anonymous/v2"
    const val ADD_PHONE_NUMBER = "auth"
    const val ACCOUNT_INFO = "account/phone"
    const val DELETE = "auth/account/{uuid}"
    const val VERIFY_PHONE_BY_SMS = "auth/token/sms/v2"
    const val PUSH = "auth/token/device"
    const val LOGOUT = "auth/account/logout"
    const val SWITCH = "auth/account/switch"


    // Operations for creating account.
    const val CREATE_ANONYMOUS_ACCOUNT_TYPE = 1
    const val CREATE_ACCOUNT_WITH_PHONE_TYPE = 2

}
