package com.lanmenia.app.fresh.viewModels

/** Which way CarRoutesViewModel.jumpTimePeriod moves the period: to the previous or the next one. */
enum class TimePeriodSwitchDirection {
    BACKWARD,
    FORWARD
}
