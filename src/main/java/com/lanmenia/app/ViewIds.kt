package com.lanmenia.app

import draugiemgroup.mapon.R

/**
 * View ids that screens look their views up by.
 */
object ViewIds {
    // menu
    const val menuTabs = R.id.menuTabs
    const val tvTabTitle = R.id.tvTabTitle
    const val ivTabIcon = R.id.ivTabIcon
    const val tvCount = R.id.tvCount

    // reset password
    const val toolbar = R.id.toolbar
    const val emailInput = R.id.emailInput
    const val emailInputLayout = R.id.emailInputLayout
    const val formLayout = R.id.formLayout
    const val successLayout = R.id.successLayout
    const val bReset = R.id.bReset
    const val bContinue = R.id.bContinue

    // settings
    const val settingsRecycler = R.id.settingsRecycler
    const val settingsProgressBar = R.id.settingsProgressBar
    // map markers (MarkerIconGenerator)
    const val circleShape = R.id.circleShape
    const val labelContainer = R.id.labelContainer
    const val iconImage = R.id.iconImage
    const val labelText = R.id.labelText
    const val directionArrow = R.id.directionArrow
    const val badgeImage = R.id.badgeImage

    // driving behaviour
    const val rvInfoList = R.id.rvInfoList
    const val mainCoordinator = R.id.mainCoordinator
    const val ivArrowRight = R.id.ivArrowRight
    const val ivArrowLeft = R.id.ivArrowLeft
    const val ivCalendar = R.id.ivCalendar
    const val tvFilterTitle = R.id.tvFilterTitle
    const val tvFilterSubtitle = R.id.tvFilterSubtitle
    const val tvDateText = R.id.tvDateText
    const val rlFilter = R.id.rlFilter

    // route reports
    const val tvFilter = R.id.tvFilter
    const val vFilterBackground = R.id.vFilterBackground
    const val llDateFilter = R.id.llDateFilter
    const val llVehiclesFilter = R.id.llVehiclesFilter
    const val llFilterSlider = R.id.llFilterSlider
    const val llFilterFirst = R.id.llFilterFirst
    const val listLoader = R.id.listLoader
    const val tvDistanceSecondaryValue = R.id.tvDistanceSecondaryValue
    const val tvCarName = R.id.tvCarName
    const val tvCarLabel = R.id.tvCarLabel
    const val tvDrivers = R.id.tvDrivers
    const val rlDrivers = R.id.rlDrivers
    const val tvFuelUnit = R.id.tvFuelUnit
    const val tvFuelValue = R.id.tvFuelValue
    const val tvDistanceValue = R.id.tvDistanceValue
    const val tvDrivingValue = R.id.tvDrivingValue
    const val tvStoppedValue = R.id.tvStoppedValue
    const val carIcon = R.id.carIcon
    const val llMain = R.id.llMain

    // search toolbar
    const val toolbar_search = R.id.toolbar_search
    const val search_back = R.id.search_back
    const val searchInput = R.id.searchInput
    const val tvTitle = R.id.tvTitle

    // bookings form (CreateReservationActivity and its child controllers)
    const val llChildren = R.id.llChildren
    const val scrollView = R.id.scrollView
    const val clickView = R.id.clickView
    const val tvInfo = R.id.tvInfo
    const val tvDestinationAdd = R.id.tvDestinationAdd
    const val llDestinations = R.id.llDestinations
    const val tvAddress = R.id.tvAddress
    const val tvDestinationCount = R.id.tvDestinationCount
    const val ivClose = R.id.ivClose
    // fuel
    const val recycler = R.id.recycler
    const val rlLoaderFull = R.id.rlLoaderFull

    // maintenance: the vehicle card
    const val coordinator = R.id.coordinator
    const val rlNoImageLayout = R.id.rlNoImageLayout
    const val ivPhoto = R.id.ivPhoto
    const val vMapClickable = R.id.vMapClickable
    const val vImageClick = R.id.vImageClick
    const val ivCarImage = R.id.ivCarImage
    const val rlBackground = R.id.rlBackground
}
