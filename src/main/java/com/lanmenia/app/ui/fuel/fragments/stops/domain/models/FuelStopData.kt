package com.lanmenia.app.ui.fuel.fragments.stops.domain.models

/** A fuel stop on the fuel graph; the fuel summary hands none on. */
class FuelStopData
