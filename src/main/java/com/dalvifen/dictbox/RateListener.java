package com.dalvifen.dictbox;

/**
 * Notifies that the rate stored for the dictionary dicName changed.
 */
interface RateListener {
    public void onRateChanged(String dicName, double rate);
}
