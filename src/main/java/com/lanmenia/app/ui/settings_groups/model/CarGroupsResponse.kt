/*
 * Holds the list of car groups that the server returns.
 */
package com.lanmenia.app.ui.settings_groups.model

import com.lanmenia.app.database.model.CarGroup

class CarGroupsResponse(val groups: List<CarGroup>)
