/*
 * Possible outcomes of a notification tap: external link, Flutter, or dropped.
 */
package com.galrafen.kingcinema.app

enum class KcNotificationTapDestination { EXTERNAL, FLUTTER, DROP }
