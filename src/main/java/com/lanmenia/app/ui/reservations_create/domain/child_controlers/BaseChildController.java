package com.lanmenia.app.ui.reservations_create.domain.child_controlers;

import android.view.View;

import java.util.LinkedHashMap;

/**
 * One part of the booking form: its view, and the values it adds to the saved booking.
 */
public abstract class BaseChildController {

    public abstract View getView();

    public abstract LinkedHashMap<String, String> getValue();
}
