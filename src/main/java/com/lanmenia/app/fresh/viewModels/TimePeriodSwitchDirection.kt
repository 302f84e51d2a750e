package com.lanmenia.app.fresh.viewModels

/** Which way CarRoutesViewModel.jumpTimPeriod moves the period: to the previous or the next one. */
enum class TimePeriodSwitchDirection {
    BACKWARD,
    FORWARD
}
