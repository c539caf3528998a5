package com.weldenor.trading.lot.app.view.strategy

/** Типизированная ошибка пересчёта превью. */
sealed interface PreviewError {
    /** stop-loss на неправильной стороне от цены для лонга. */
    data object StopOnWrongSideLong : PreviewError

    /** stop-loss на неправильной стороне от цены для шорта. */
    data object StopOnWrongSideShort : PreviewError

    /** риск слишком мал. */
    data object RiskTooSmall : PreviewError

    /** риск выше лимита лицензии ([maxUsd] — лимит в USD). */
    data class RiskAboveLicenseLimit(val maxUsd: String) : PreviewError

    /** для проверки лимита риска нет курса валюты [currency] к USD. */
    data class RiskLimitNoUsdRate(val currency: String) : PreviewError
}
