/*
 * Declares no members and holds no state.
 */
package com.zenveno.carwebguru.indicators;

public class IndicatorState {
}
