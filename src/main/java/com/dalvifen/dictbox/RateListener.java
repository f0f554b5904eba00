package com.dalvifen.dictbox;

/**
 * Reports how far unpacking a dictionary pack has got: rate is the percent done after the file
 * dicName was written.
 */
interface RateListener {
    public void onRateChanged(String dicName, double rate);
}
