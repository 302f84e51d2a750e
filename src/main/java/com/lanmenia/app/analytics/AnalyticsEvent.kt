/*
 * Defines a fixed catalogue of analytics events, each constant pairing a reported event name with
 * a small map of string parameters. Constants are grouped by screen: within a group they share one
 * event name and differ only in the "value" entry of their map. So an event is identified by the
 * name and the map together, never by the name alone. Because each enum constant is a single
 * instance per process and its map is a var, a new map assigned to a constant's bundle is seen by
 * every later reader of that constant.
 */
package com.lanmenia.app.analytics

/**
 * The reported name is the eventName string literal, not the Kotlin constant name, so renaming a
 * constant leaves what is reported unchanged. The bundle is typed as the read-only Map interface,
 * so it can be replaced as a whole but not edited through this declaration.
 */
enum class AnalyticsEvent(val eventName: String, var bundle: Map<String, String>) {
    // Live Map
    LIVEMAP_OPEN_VIEW("LiveMap", mapOf(Pair("value", "open_view"))),
    /**
     * The value "search" recurs in other groups, for example DRIVINGBEHAVIOUR_SEARCH, so matching
     * on the value alone would merge them; the pair ("LiveMap", "search") keeps them apart.
     */
    LIVEMAP_SEARCH("LiveMap", mapOf(Pair("value", "search"))),
    LIVEMAP_CAR_FILTER("LiveMap", mapOf(Pair("value", "car_filter"))),
    LIVEMAP_ZOOM_OUT("LiveMap", mapOf(Pair("value", "zoom_out"))),
    LIVEMAP_CAR_VIEW("LiveMap", mapOf(Pair("value", "car_view"))),
    LIVEMAP_BLE_BEACONS_SEARCH("LiveMap", mapOf(Pair("value", "ble_beacons_search"))),
    LIVEMAP_BLE_BEACONS_INFO_VIEW("LiveMap", mapOf(Pair("value", "ble_beacons_info_view"))),
    LIVEMAP_TERRITORIES("LiveMap", mapOf(Pair("value", "territories"))),

    //Live Map Settings
    LIVEMAP_SETTINGS_OPEN_VIEW("LiveMap_Settings", mapOf(Pair("value", "open_view"))),
    /**
     * Unlike the groups around it, these five settings carry an empty map, so each setting is told
     * apart only by its own event name.
     */
    LIVEMAP_SETTINGS_MAP_TYPE("LiveMap_Settings_MapType", emptyMap()),
    LIVEMAP_SETTINGS_TRAFFIC("LiveMap_Settings_Traffic", emptyMap()),
    LIVEMAP_SETTINGS_GROUPING("LiveMap_Settings_Groping", emptyMap()),
    LIVEMAP_SETTINGS_TERRITORIES("LiveMap_Settings_Territories", emptyMap()),
    LIVEMAP_SETTINGS_BLE_BEACONS("LiveMap_Settings_BLEBeacons", emptyMap()),

    //Car Click
    CARCLICK("CarClick", mapOf(Pair("value", "search/live_map/more_fuel_map"))),

    // Car View
    CARVIEW_OVERVIEW("CarView", mapOf(Pair("value", "overview"))),
    CARVIEW_ROUTES("CarView", mapOf(Pair("value", "routes"))),
    CARVIEW_ALERTS("CarView", mapOf(Pair("value", "alerts"))),
    CARVIEW_FUEL_STOPS("CarView", mapOf(Pair("value", "fuel_stops"))),
    CARVIEW_FUEL_GRAPH("CarView", mapOf(Pair("value", "fuel_graph"))),
    CARVIEW_FAVORITE("CarView", mapOf(Pair("value", "favorite"))),
    CARVIEW_MESSAGE("CarView", mapOf(Pair("value", "message"))),
    CARVIEW_CALL("CarView", mapOf(Pair("value", "call"))),
    CARVIEW_SHARE("CarView", mapOf(Pair("value", "share"))),
    /**
     * One constant and one value stand for both lock and unlock, so the two actions cannot be
     * distinguished from this event alone.
     */
    CARVIEW_ENGINE_LOCK("CarView", mapOf(Pair("value", "engine_lock/engine_unlock"))),

    // Car View - Address
    CARVIEW_ADDRESS_GOOGLE_MAPS("CarView_Address", mapOf(Pair("value", "google_maps"))),
    CARVIEW_ADDRESS_WAZE("CarView_Address", mapOf(Pair("value", "waze"))),
    CARVIEW_ADDRESS_COPY("CarView_Address", mapOf(Pair("value", "copy"))),
    CARVIEW_ADDRESS_SHARE("CarView_Address", mapOf(Pair("value", "share"))),

    // Car View - Tracking Link
    CARVIEW_TRACKING_LINK_OPEN("CarView_TrackingLink", mapOf(Pair("value", "open_view"))),
    CARVIEW_TRACKING_LINK_GENERATE("CarView_TrackingLink", mapOf(Pair("value", "generate"))),

    // Car View - Custom Commands
    CARVIEW_CUSTOM_COMMAND_OPEN("CarView_CustomCommands", mapOf(Pair("value", "open_view"))),
    /**
     * SELECT reuses the value "open_view" already used by CARVIEW_CUSTOM_COMMAND_OPEN, but under a
     * different event name. SEND shares SELECT's event name and differs only by value:
     * ("CarView_CustomCommand_Select", "open_view") against ("CarView_CustomCommand_Select",
     * "send").
     */
    CARVIEW_CUSTOM_COMMAND_SELECT("CarView_CustomCommand_Select", mapOf(Pair("value", "open_view"))),
    CARVIEW_CUSTOM_COMMAND_SEND("CarView_CustomCommand_Select", mapOf(Pair("value", "send"))),

    // Fleet Management
    FLEETMANAGEMENT_OPEN_VIEW("FleetManagement", mapOf(Pair("value", "open_view"))),
    /**
     * Values such as "services" appear both here and under "FleetManagement_OpenVehicle", so the
     * event name decides whether the list screen or a single vehicle's screen is meant.
     */
    FLEETMANAGEMENT_OVERVIEW("FleetManagement", mapOf(Pair("value", "overview"))),
    FLEETMANAGEMENT_SERVICES("FleetManagement", mapOf(Pair("value", "services"))),
    FLEETMANAGEMENT_REPAIR_COSTS("FleetManagement", mapOf(Pair("value", "repair_costs"))),
    FLEETMANAGEMENT_LICENSES("FleetManagement", mapOf(Pair("value", "licenses"))),

    // Fleet Management - Open Vehicle
    FLEETMANAGEMENT_OPENVEHICLE_OPEN_VIEW("FleetManagement_OpenVehicle", mapOf(Pair("value", "open_view"))),
    FLEETMANAGEMENT_OPENVEHICLE_INFO("FleetManagement_OpenVehicle", mapOf(Pair("value", "info"))),
    FLEETMANAGEMENT_OPENVEHICLE_SERVICES("FleetManagement_OpenVehicle", mapOf(Pair("value", "services"))),
    FLEETMANAGEMENT_OPENVEHICLE_REPAIRS("FleetManagement_OpenVehicle", mapOf(Pair("value", "repairs"))),
    FLEETMANAGEMENT_OPENVEHICLE_DOCUMENTS("FleetManagement_OpenVehicle", mapOf(Pair("value", "documents"))),

    // Driving Behaviour
    DRIVINGBEHAVIOUR_OPEN_VIEW("DrivingBehaviour", mapOf(Pair("value", "open_view"))),
    DRIVINGBEHAVIOUR_SUMMARY("DrivingBehaviour", mapOf(Pair("value", "summary"))),
    DRIVINGBEHAVIOUR_EVENT_MAP("DrivingBehaviour", mapOf(Pair("value", "event_map"))),
    DRIVINGBEHAVIOUR_FILTER("DrivingBehaviour", mapOf(Pair("value", "filter"))),
    DRIVINGBEHAVIOUR_SEARCH("DrivingBehaviour", mapOf(Pair("value", "search"))),
    DRIVINGBEHAVIOUR_VIEW_ALL_BUTTON("DrivingBehaviour", mapOf(Pair("value", "view_all_button"))),
    DRIVINGBEHAVIOUR_OPENVEHICLE("DrivingBehaviour", mapOf(Pair("value", "open_vehicle"))),
    DRIVINGBEHAVIOUR_OPEN_DRIVER("DrivingBehaviour", mapOf(Pair("value", "open_driver"))),
    /**
     * The value "event_map_detail" is not derived from the constant name's suffix, so code that
     * compares values must use this literal.
     */
    DRIVINGBEHAVIOUR_EVENT_MAP_DETAILED("DrivingBehaviour", mapOf(Pair("value", "event_map_detail"))),

    // Messaging
    MESSAGING_OPEN_VIEW("Messaging", mapOf(Pair("value", "open_view"))),
    /**
     * These three constants record the choices in one dialog, workspace, direct message or cancel,
     * all under the "Messaging_NewMessage" name.
     */
    MESSAGING_NEWMESSAGE_OPEN_DIALOG_WORKSPACE("Messaging_NewMessage", mapOf(Pair("value", "open_dialog_workspace"))),
    MESSAGING_NEWMESSAGE_OPEN_DIALOG_DIRECT_MESSAGE("Messaging_NewMessage", mapOf(Pair("value", "open_dialog_direct_message"))),
    MESSAGING_NEWMESSAGE_OPEN_DIALOG_CANCEL("Messaging_NewMessage", mapOf(Pair("value", "open_dialog_cancel"))),

    // Messages
    MESSSAGES_OPENMESSAGE_TYPE_DIRECT("Messsages_OpenMessage", mapOf(Pair("value", "type_direct"))),
    /**
     * Five constants share this event name: the first two record the kind of message opened, the
     * last three the attachment or camera actions.
     */
    MESSSAGES_OPENMESSAGE_TYPE_WORKSPACE("Messsages_OpenMessage", mapOf(Pair("value", "type_workspace"))),
    MESSSAGES_OPENMESSAGE_ADD_GALLERY("Messsages_OpenMessage", mapOf(Pair("value", "add_gallery"))),
    MESSSAGES_OPENMESSAGE_ADD_LOCATION("Messsages_OpenMessage", mapOf(Pair("value", "add_location"))),
    MESSSAGES_OPENMESSAGE_OPEN_CAMERA("Messsages_OpenMessage", mapOf(Pair("value", "open_camera"))),

    // More
    MORE_OPEN_VIEW("More", mapOf(Pair("value", "open_view"))),
    MORE_REPORTS("More", mapOf(Pair("value", "reports"))),
    MORE_NOTIFICATIONS("More", mapOf(Pair("value", "notifications"))),
    MORE_FUEL("More", mapOf(Pair("value", "fuel"))),
    MORE_VEHICLE_BOOKING("More", mapOf(Pair("value", "vehicle_booking"))),

    // More - Settings
    MORE_SETTINGS_OPEN_VIEW("More_Settings", mapOf(Pair("value", "open_view"))),
    /**
     * "notifications" also appears under the "More" name, so the More menu entry and the settings
     * entry are separated only by event name.
     */
    MORE_SETTINGS_MAP("More_Settings", mapOf(Pair("value", "map"))),
    MORE_SETTINGS_VEHICLE_GROUPS("More_Settings", mapOf(Pair("value", "vehicle_groups"))),
    MORE_SETTINGS_ADD_TERRITORY("More_Settings", mapOf(Pair("value", "add_territory"))),
    MORE_SETTINGS_NOTIFICATIONS("More_Settings", mapOf(Pair("value", "notifications"))),
    MORE_SETTINGS_ALERTS("More_Settings", mapOf(Pair("value", "alerts"))),
    MORE_SETTINGS_LOGOUT("More_Settings", mapOf(Pair("value", "logout"))),

    // More - Language
    MORE_SETTINGS_LANGUAGE("More_Settings_Language", mapOf(Pair("value", "open_view"))),

    // More - Language - Select
    MORE_SETTINGS_LANGUAGE_SELECT("More_Settings_Language_SelectLanguage", mapOf(Pair("value", "SHOULD BE LANG HERE"))),

    // On boarding
    ONBOARDING_OPEN_VIEW("Onboarding", mapOf(Pair("value", "open_view"))),
    ONBOARDING_SUCCESS("Onboarding", mapOf(Pair("value", "success"))),

    // Login
    LOGIN_OPEN_VIEW("Login", mapOf(Pair("value", "open_view"))),
    LOGIN_LOGIN_CLICK("Login", mapOf(Pair("value", "login"))),
    LOGIN_PRIVACY_LINK("Login", mapOf(Pair("value", "privacy_link"))),

    // Login - Reset password
    LOGIN_RESET_PASSWORD_OPEN_VIEW("Login_Reset_Password", mapOf(Pair("value", "open_view"))),
    LOGIN_RESET_PASSWORD_RESET("Login_Reset_Password", mapOf(Pair("value", "reset"))),

    // Login - 2 Factor Authentication
    LOGIN_2FA_OPEN_VIEW("Login_2FA", mapOf(Pair("value", "open_view"))),
    /**
     * The seven constants starting with LOGIN_2FA_OPEN_VIEW all report under "Login_2FA", and each
     * step of the two-factor screen is told apart by its value.
     */
    LOGIN_2FA_SUBMIT("Login_2FA", mapOf(Pair("value", "submit"))),
    LOGIN_2FA_READ_MORE("Login_2FA", mapOf(Pair("value", "read_more"))),
    LOGIN_2FA_SEND_EMAIL("Login_2FA", mapOf(Pair("value", "send_email"))),
    LOGIN_2FA_SEND_SMS("Login_2FA", mapOf(Pair("value", "send_sms"))),
    LOGIN_2FA_SUPPORT_VIEW("Login_2FA", mapOf(Pair("value", "support_view"))),
    /**
     * The semicolon ends the constant list; any properties or functions added to this enum must be
     * placed after it.
     */
    LOGIN_2FA_SWITCH_ACCOUNT("Login_2FA", mapOf(Pair("value", "switch_account")));
}
