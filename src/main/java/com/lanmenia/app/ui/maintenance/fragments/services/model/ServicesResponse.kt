/*
 * Holds the service reminders a services request returns, possibly null.
 */
package com.lanmenia.app.ui.maintenance.fragments.services.model

class ServicesResponse(val data: List<Service>?)
