/*
 * String helpers used across the app: CryptClient delegation, trimming, emoji stripping, HTML
 * entity decoding and rendering, clipboard copy, mail and password checks and URL encoding. The
 * two checks and the clipboard copy read null as an empty string through toNonNull.
 */
package com.mellatro.academia.extension

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import com.mellatro.academia.util.crypt.CryptClient
import com.vdurmont.emoji.EmojiParser
import java.net.URLEncoder
import java.util.regex.Pattern

fun String.encrypt(client: CryptClient) = client.encrypt(this)

fun String.decrypt(client: CryptClient) = client.decrypt(this)

/**
 * Only spaces and '\n' are removed, from both ends; tabs and '\r' stay, so "abc\r\n" keeps its
 * '\r'.
 */
fun String.trimNewline(): String = trim { it == '\n' || it == ' ' }

fun String.isNumeric() = matches(Regex("\\d+"))

fun String.stripEmoji(): String = EmojiParser.removeAllEmojis(this)

/**
 * Forces the circle=true query flag: null or empty gives null, an existing circle=false is
 * rewritten, and otherwise the flag is appended, e.g. "a.png?s=1" becomes "a.png?s=1&circle=true".
 */
fun String?.toNPRoundedUserIcon(): String? = when {
    isNullOrEmpty() -> null
    contains("circle=true") -> this
    contains("circle=false") -> this.replace("circle=false", "circle=true")
    contains("?") -> this + "&circle=true"
    else -> this + "?circle=true&"
}

/**
 * Entities are decoded before parsing, so escaped markup such as "&lt;b&gt;" turns into a real tag
 * and renders as bold.
 */
fun String.toHtml(): Spanned {
    @Suppress("DEPRECATION")
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(decodeHtmlSpecialChars(), Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(decodeHtmlSpecialChars())
    }
}

/**
 * "&amp;" is decoded last so "&amp;lt;" becomes the literal "&lt;" rather than "<"; moving it
 * earlier would decode twice.
 */
fun String.decodeHtmlSpecialChars(): String = this
    .replace("&quot;", "\"", true)
    .replace("&#39;", "'", false)
    .replace("&lt;", "<", true)
    .replace("&gt;", ">", true)
    .replace("&amp;", "&", true)

fun String?.toClipboard(context: Context) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("", this.toNonNull()))
}

/**
 * ストリング型変数がメールアドレス形式かどうか判定
 */
fun String?.isMailAddress(): Boolean {
    // matches() needs the whole string to fit, the domain must end in a dot and 2 to 4 letters,
    // and null is checked as "" and so fails.
    val pattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}")
    return pattern.matcher(this.toNonNull()).matches()
}

/**
 * 半角英数記号8〜20文字、かつ英字と数字を両方含んでいるか
 */
fun String?.isValidPassword(): Boolean {
    // Lookaheads require at least one letter and one digit; allowed characters are ASCII letters,
    // digits and the symbol ranges ! to /, : to @, [ to ` and { to ~.
    val pattern = Pattern.compile("^(?=.*?[a-zA-Z])(?=.*?[0-9])[a-zA-Z0-9!-/:-@\\[-`\\{-~]{8,20}$")
    return pattern.matcher(this.toNonNull()).matches()
}

fun String?.urlEncode(): String {
    return URLEncoder.encode(this.orEmpty(), "UTF-8")
}

/**
 * Nonnullのstringextension
 * nullの場合"null"という文字列にせず、""の空文字を返す
 */
fun String?.toNonNull(): String {
    return this.orEmpty()
}
