package com.lanmenia.app.network.api

/**
 * The messaging endpoints; they join with the messaging screens.
 */
interface MessagingService
