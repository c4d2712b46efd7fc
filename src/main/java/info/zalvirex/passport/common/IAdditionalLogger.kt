package info.zalvirex.passport.common

/**
 * Extra logger that receives the messages written by [BaseLogger].
 */
interface IAdditionalLogger : ILogger
