/*
 * Shared string helpers for phone input, plus RxJava scheduler setup so that work runs on the IO
 * pool and results arrive on the Android main thread.
 */
@file:JvmName("ExtsKt")

package info.zalvirex.passport

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Разбор строки и возвращение только цифр (0-9) и точек
 */
fun String.replaceNonDigits(): String {
    // Example: "+7 (912) 3.4" becomes "79123.4". Character.isDigit also keeps non-ASCII Unicode
    // digits.
    val buffer = StringBuffer()
    this.indices.forEach { i ->
        if (Character.isDigit(this[i]) || this[i] == '.') buffer.append(this[i])
    }
    return buffer.toString()
}

/**
 * Форматирование номера телефона
 */
fun formatPhone(phone: String): String {
    // Expects at least eleven characters and drops the first: "79121234567" gives "+7 (912)
    // 123-45-67". Shorter input throws StringIndexOutOfBoundsException, and any extra characters
    // are ignored.
    val area = phone.substring(1,4)
    val exchange = phone.substring(4,7)
    val lineStart = phone.substring(7,9)
    val lineEnd = phone.substring(9,11)

    return "+7 ($area) $exchange-$lineStart-$lineEnd"
}

/**
 * Стандартные параметры для любого запроса
 */
fun Completable.standardIO(): Completable =
    this.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

/**
 * Стандартные параметры для любого запроса
 */
fun <T> Single<T>.standardIO(): Single<T> =
    this.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
