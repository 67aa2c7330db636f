/*
 * Registers a fixed set of high-importance notification channels, each tied to its own sound file
 * in res/raw. The private spec list is the only source of channel ids, labels and sounds. ensure
 * turns every spec into a NotificationChannel and gives the whole batch to the system in one call.
 * Nothing is cached, so ensure can run on every start. For an id that already exists, the system
 * refreshes only its name and description, while sound, vibration and importance stay as first
 * created.
 */
package com.galrafen.kingcinema.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

/**
 * قنوات إشعارات بأصوات مختلفة لكل ميزة (تطبيق King Cinema).
 */
internal object KcNotificationChannels {

    /**
     * Describes one channel. Several specs may share a sound file (the channels and TV specs both
     * use kc_tv_loud), but ids must differ, since the system keys channels by id. usage defaults
     * to notification audio; specs that set USAGE_ALARM have their sound follow the alarm volume
     * instead.
     */
    data class Spec(
        val id: String,
        val name: String,
        val description: String,
        /** اسم الملف في res/raw بدون امتداد */
        val sound: String,
        val usage: Int = AudioAttributes.USAGE_NOTIFICATION
    )

    /**
     * The app cannot change a channel's sound once it exists on a device, so giving a spec a
     * different sound also means giving it a new id.
     */
    private val specs = listOf(

        Spec(
            id = "kc_general_loud_v11",
            name = "نغمة عامة عالية",
            description = "تنبيهات King Cinema بالصوت العام",
            sound = "kc_general_loud"
        ),

        Spec(
            id = "kc_movies_loud_v11",
            name = "إشعارات الأفلام",
            description = "نغمة سينمائية عالية لإشعارات الأفلام",
            sound = "kc_movie_loud"
        ),

        Spec(
            id = "kc_series_loud_v11",
            name = "إشعارات المسلسلات",
            description = "نغمة واضحة لإشعارات المسلسلات والحلقات",
            sound = "kc_series_loud"
        ),

        Spec(
            id = "kc_drama_loud_v11",
            name = "إشعارات الدراما",
            description = "نغمة مميزة للدراما القصيرة",
            sound = "kc_drama_loud"
        ),

        Spec(
            id = "kc_wrestling_loud_v11",
            name = "إشعارات المصارعة",
            description = "نغمة قوية وعالية لعروض المصارعة",
            sound = "kc_wrestling_loud"
        ),

        Spec(
            id = "kc_anime_loud_v11",
            name = "إشعارات الأنمي",
            description = "نغمة سريعة ومميزة للإشعارات",
            sound = "kc_anime_loud"
        ),

        Spec(
            id = "kc_channels_loud_v11",
            name = "إشعارات القنوات",
            description = "نغمة مميزة عند نزول فيديو جديد في قناة تتابعها",
            sound = "kc_tv_loud"
        ),

        Spec(
            id = "kc_tv_loud_v11",
            name = "إشعارات التلفاز والراديو",
            description = "نغمة بث واضحة للتلفاز والراديو",
            sound = "kc_tv_loud"
        ),

        Spec(
            id = "kc_football_loud_v11",
            name = "إشعارات المباريات",
            description = "نغمة واضحة لتنبيهات المباريات والبث المباشر",
            sound = "kc_news_loud"
        ),

        Spec(
            id = "kc_clubs_loud_v11",
            name = "إشعارات الأندية",
            description = "نغمة مميزة للأندية السينمائية",
            sound = "kc_club_loud"
        ),

        Spec(
            id = "kc_downloads_loud_v11",
            name = "إشعارات التنزيلات",
            description = "نغمة نجاح عالية للتنزيلات",
            sound = "kc_download_loud"
        ),

        Spec(
            id = "kc_follows_loud_v11",
            name = "التفاعلات والمتابعة",
            description = "نغمة التفاعلات والردود والمتابعة",
            sound = "kc_follow_loud"
        ),

        Spec(
            id = "kc_support_loud_v11",
            name = "الدعم الفني",
            description = "نغمة واضحة لرسائل الدعم الفني",
            sound = "kc_support_loud"
        ),

        Spec(
            id = "kc_favorites_loud_v11",
            name = "إشعارات المفضلة",
            description = "نغمة مميزة للمفضلة والحفظ",
            sound = "kc_favorite_loud"
        ),

        Spec(
            id = "kc_watch_party_loud_v11",
            name = "غرف المشاهدة",
            description = "نغمة دعوات غرف المشاهدة",
            sound = "kc_club_loud"
        ),

        Spec(
            id = "kc_chat_calls_ios_chime_v2",
            name = "مكالمات الشات",
            description = "رنين مكالمات الصوت والفيديو داخل King Cinema",
            sound = "kc_call_ios_chime",
            usage = AudioAttributes.USAGE_ALARM
        ),

        Spec(
            id = "kc_royal_loud_v11",
            name = "نغمة ملكية عالية",
            description = "نغمة فخمة ومميزة للإشعارات المهمة",
            sound = "kc_royal_loud"
        ),

        Spec(
            id = "kc_flash_loud_v11",
            name = "نغمة فلاش سريع",
            description = "تنبيه سريع وعالي للإشعارات الخاطفة",
            sound = "kc_flash_loud"
        ),

        Spec(
            id = "kc_action_loud_v11",
            name = "نغمة أكشن",
            description = "نغمة قوية للإشعارات العاجلة",
            sound = "kc_action_loud"
        ),

        Spec(
            id = "kc_magic_loud_v11",
            name = "نغمة سحرية",
            description = "تنبيه لامع ومميز",
            sound = "kc_magic_loud"
        ),

        Spec(
            id = "kc_news_loud_v11",
            name = "نغمة خبر عاجل",
            description = "نغمة إخبارية عالية وواضحة",
            sound = "kc_news_loud"
        ),

        Spec(
            id = "kc_urgent_siren_v13",
            name = "إنذار عاجل",
            description = "إنذار طويل للتنبيهات المهمة جداً",
            sound = "kc_urgent_siren",
            usage = AudioAttributes.USAGE_ALARM
        ),

        Spec(
            id = "kc_urgent_voice_v13",
            name = "تنبيه صوتي عاجل",
            description = "تنبيه ناطق يطلب النظر إلى الهاتف فوراً",
            sound = "kc_urgent_voice",
            usage = AudioAttributes.USAGE_ALARM
        )
    )

    /**
     * Builds one channel per spec and registers them all; it can be called any number of times
     * without creating duplicates.
     */
    fun ensure(context: Context) {
        // Notification channels exist only from API 26 (O), so older systems return here having
        // done nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // If the service is missing or is not a NotificationManager, this returns quietly instead
        // of throwing.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val channels = specs.map { spec ->
            val soundUri =
                Uri.parse("android.resource://${context.packageName}/raw/${spec.sound}")
            // Content type is always sonification; only usage changes per spec, and it decides
            // which audio stream and volume the sound follows.
            val attrs = AudioAttributes.Builder()
                .setUsage(spec.usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // Every channel gets IMPORTANCE_HIGH, which lets it make sound and show as a heads-up
            // notification.
            NotificationChannel(spec.id, spec.name, NotificationManager.IMPORTANCE_HIGH).apply {
                description = spec.description
                setSound(soundUri, attrs)
                enableVibration(true)
                // The values alternate off and on times in milliseconds: no delay, buzz 420, pause
                // 180, buzz 520, pause 180, buzz 760, for 2060 ms in total.
                vibrationPattern = longArrayOf(0, 420, 180, 520, 180, 760)
                setBypassDnd(true)
                setShowBadge(true)
            }
        }
        // Nothing here deletes channels, so an id removed from specs stays on devices that already
        // created it.
        nm.createNotificationChannels(channels)
    }
}
