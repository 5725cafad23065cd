/*
 * Holds the string keys and fixed values shared by the analytics code. These cover identifier
 * keys, event record fields, device-info fields, user property names, and the allowed device-type
 * and platform values. Each one is a compile-time constant grouped in a nested object, so call
 * sites inline the value and no state exists at runtime.
 */
package guru.core.analytics

object Constants {
    const val VERSION = 10

    object Ids {
        const val FIREBASE_ID = "firebaseId"
        const val AD_ID = "adId"
        const val DEVICE_ID = "deviceId"
        const val ADJUST_ID = "adjustId"
        const val UID = "uid"
    }

    /**
     * Event.VERSION and DeviceInfo.VERSION share one key string, which is separate from the
     * integer Constants.VERSION above.
     */
    object Event {
        const val EVENT = "event"
        const val TIMESTAMP = "timestamp"
        const val DURATION = "duration"
        const val PARAM = "param"
        const val FG = "fg"
        const val SCREEN = "screen_name"
        const val ITEM_CATEGORY = "item_category"
        const val ITEM_NAME = "item_name"
        const val VALUE = "value"
        const val VERSION = "version"
        const val FIRST_OPEN = "first_open"
    }

    object DeviceInfo {
        const val APP_ID = "appId"
        const val DEVICE_TYPE = "deviceType" // mobile/pc/tablet
        const val PLATFORM = "platform" // ANDROID/IOS
        const val LANGUAGE = "language"
        const val COUNTRY = "country"
        const val TZ_OFFSET = "tzOffset"
        const val BRAND = "brand"
        const val MODEL = "model"
        const val OS_VERSION = "osVersion"
        const val SCREEN_W = "screenW"
        const val SCREEN_H = "screenH"
        const val VERSION = "version"
    }

    object Properties {
        const val COIN = "coin"
        const val IAP_COIN = "iap_coin"
        const val NONIAP_COIN = "noniap_coin"
        const val EXP = "exp"
        const val IS_IAP_USER = "is_iap_user"
        const val FIRST_OPEN_TIME = "first_open_time"

        const val B_PLAY = "b_play"
        const val B_LEVEL = "b_level"
        const val GRADE = "grade"
        const val HP = "hp"
    }

    /**
     * DeviceType and Platform give the values that the comments on DEVICE_TYPE and PLATFORM list.
     */
    object DeviceType {
        const val MOBILE = "mobile"
        const val PC = "pc"
        const val TABLET = "tablet"
    }

    object Platform {
        const val ANDROID = "ANDROID"
        const val IOS = "IOS"
    }
}
