package com.lanmenia.app.ui.maintenance.fragments.repairs

/** The screen of a repair costs list. */
interface RepairsViewViewModelInterface
