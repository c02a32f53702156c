/*
 * Distinguishes three ways of moving through location history.
 */
package com.vd.tyrix.ui.view;

enum HistoryNavigationMode {
    BACK,
    FORWARD,
    LOCATION_PICK
}
