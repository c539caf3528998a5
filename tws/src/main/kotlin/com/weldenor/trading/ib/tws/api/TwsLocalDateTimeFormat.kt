package com.weldenor.trading.ib.tws.api

/**
 * The ways TWS writes a local date and time. Each [regex] captures year, month, day, hour, minute and second.
 */
enum class TwsLocalDateTimeFormat(val regex: Regex) {
    /** `yyyy-MM-dd HH:mm:ss` */
    DEFAULT(Regex("""(\d{4})-(\d{2})-(\d{2}) (\d{2}):(\d{2}):(\d{2})""")),

    /** `yyyyMMdd HH:mm:ss` */
    SINGLE_SPACE(Regex("""(\d{4})(\d{2})(\d{2}) (\d{2}):(\d{2}):(\d{2})""")),

    /** `yyyyMMdd  HH:mm:ss` */
    DOUBLE_SPACE(Regex("""(\d{4})(\d{2})(\d{2}) {2}(\d{2}):(\d{2}):(\d{2})""")),

    /** `yyyyMMddHH:mm:ss` */
    WITHOUT_SPACE(Regex("""(\d{4})(\d{2})(\d{2})(\d{2}):(\d{2}):(\d{2})""")),

    /** `yyyyMMdd-HH:mm:ss`, the UTC form */
    WITH_DASH(Regex("""(\d{4})(\d{2})(\d{2})-(\d{2}):(\d{2}):(\d{2})""")),

    /** `yyyy-MM-dd HH:mm:ss.0` */
    WITH_DOT_ZERO(Regex("""(\d{4})-(\d{2})-(\d{2}) (\d{2}):(\d{2}):(\d{2})\.0""")),
}
