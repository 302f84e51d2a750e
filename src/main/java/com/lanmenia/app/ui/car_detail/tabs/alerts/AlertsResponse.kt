package com.lanmenia.app.ui.car_detail.tabs.alerts

import com.lanmenia.app.ui.car_detail.fragments.routes.domain.models.List as Alert

/** A page of a car's alerts. */
class AlertsResponse(val list: List<Alert>)
