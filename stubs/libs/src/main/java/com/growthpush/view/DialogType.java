/*
 * Stand-in for the push SDK's DialogType enum: how a push message is shown when it is opened.
 */
package com.growthpush.view;

/**
 * How a push message is presented when it is opened.
 */
public enum DialogType {
    /**
     * No dialog is shown.
     */
    none
}
