/*
 * Fixed outcomes of a chat reply, each pairing a sent flag with an Arabic status message; only
 * Sent reports success.
 */
package com.galrafen.kingcinema.app

internal enum class KcChatReplyResult(
    val sent: Boolean,
    val status: String
) {
    Sent(
        true,
        "تم إرسال الرد"
    ),

    Rejected(
        false,
        "تعذر الإرسال. افتح المحادثة للمراجعة."
    ),

    Unconfirmed(
        false,
        "تعذر تأكيد الإرسال. افتح المحادثة للتحقق."
    ),

    SessionRequired(
        false,
        "افتح المحادثة لتجديد تسجيل الدخول."
    )
}
