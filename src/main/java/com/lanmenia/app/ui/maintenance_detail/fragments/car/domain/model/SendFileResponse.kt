package com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.model

/** An uploaded photo: where it can now be loaded from. */
class SendFileResponse(val src: String?)
