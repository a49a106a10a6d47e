/*
 * Enum of fixed strings used as field names in error payloads, device info, stack frames and SBS
 * identity data. The comment headers group the constants by the payload section they belong to.
 * Callers read the public value field, and JNICrashHandlerActivity also uses these strings as
 * Intent extra keys.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

public enum Constants {
    //DEFAULT_GLOBALS
    NOTIFIER_VERSION ("notifierVersion"),
    NOTIFIER_NAME("notifierName"),
    NOTIFIER_URL ("notifierUrl"),

    //DeviceInfo
    DEVICE ("device"),
    IS_RETINA ("isRetina"),
    LOCALE ("locale"),
    JAILBROKEN ("jailbroken"),
    API_LEVEL ("apiLevel"),
    OS_NAME ("osName"),
    TOTAL_MEMORY ("totalMemory"),
    PHYSICAL_RAM_SIZE ("physicalRamSize"),
    SCREEN_RESOLUTION ("screenResolution"),
    SCREEN_DENSITY ("screenDensity"),
    MODEL ("model"),
    MANUFACTURER ("manufacturer"),
    OS_VERSION ("osVersion"),
    DEVICE_STATE ("deviceState"),
    NETWORK_ACCESS ("networkAccess"),
    LOCATION_STATUS ("locationStatus"),
    CHARGING ("charging"),
    FREE_DISK ("freeDisk"),
    BATTERY_LEVEL ("batteryLevel"),
    ORIENTATION ("orientation"),
    FREE_MEMORY ("freeMemory"),

    //Payload
    EVENTS ("events"),
    SEVERITY ("severity"),

    //payload.app
    APP ("app"),
    VERSION ("version"),
    BUNDLE_ID ("bundleId"),
    TECHNICAL_VERSION ("technicalVersion"),
    PACKAGE_NAME ("packageName"),
    APP_STATE ("appState"),
    MEMORY_USAGE ("memoryUsage"),
    IN_FOREGROUND ("inForeground"),
    LOW_MEMORY ("lowMemory"),
    DURATION ("duration"),
    NAME ("name"),
    ACTIVE_SCREEN ("activeScreen"),
    SCREEN_STACK ("screenStack"),

    //payload.exception
    ERROR_TYPE ("errorType"),
    MESSAGE ("message"),
    ERROR_MESSAGE ("errorMessage"),
    STACKTRACE ("stacktrace"),
    NATIVE_ERROR("nativeError"),
    STACKTRACE_RAW("stacktraceRaw"),

    //payload.event.stacktrace
    METHOD ("method"),
    FILE ("file"),
    LINE_NUMBER ("lineNumber"),
    /**
     * Unlike the camelCase keys around it, this holds a capitalized word, so it reads as a
     * placeholder text rather than a field name.
     */
    UNKNOWN ("Unknown"),
    COLUMN_NUMBER ("columnNumber"),
    IN_PROJECT ("inProject"),
    /**
     * Holds an angle-bracketed marker text, not a field name.
     */
    NATIVE_METHOD ("<Native Method>"),

    //payload.sbsInfo
    SBS_INFO("sbsInfo"),
    TRACKING_ID("trackingId"),
    USER_ID("userId"),
    DEVICE_ID("deviceId"),
    SYSTEM("system"),
    GAME_ID("gameId"),

    //Sonstiges
    ERROR ("error"),
    ASSERT ("assert"),
    META_DATA ("metaData"),
    BREADCRUMBS ("breadcrumbs"),
    CONTEXT ("context"),
    CREATED_AT ("createdAt");

    /**
     * Callers must read this field for the real string, because name() returns the Java
     * identifier, for example API_LEVEL instead of apiLevel.
     */
    public final String value;

    Constants(String value) {
        this.value = value;
    }
}
