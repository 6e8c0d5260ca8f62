/*
 * Declares an empty singleton object that holds no state or behavior.
 */
package com.obmetor.kuditcompanion.service

object ClockSyncController
