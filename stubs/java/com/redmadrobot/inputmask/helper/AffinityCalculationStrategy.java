/*
 * Small stand-in for the input-mask library's AffinityCalculationStrategy, written from its callers
 * (the library is not served here). Only the strategy Login picks.
 */
package com.redmadrobot.inputmask.helper;

public enum AffinityCalculationStrategy {
    PREFIX
}
