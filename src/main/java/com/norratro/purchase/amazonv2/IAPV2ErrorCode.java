package com.norratro.purchase.amazonv2;

import com.norratro.purchase.PurchaseErrorCode;

/**
 * The errors of an Amazon purchase. Category 0: the billing service's answer (1 unknown SKU,
 * 2 already purchased, 3 not supported, 5 cancelled). Category 1: the game server refused the
 * receipt (detail: the HTTP status, 0 for an answer that can't be read). Category 2: no connection
 * to the game server.
 */
public class IAPV2ErrorCode extends PurchaseErrorCode {

    private IAPV2ErrorCode(int category, int detail) {
        super(category, detail);
    }

    public static IAPV2ErrorCode create(int category, int detail) {
        return new IAPV2ErrorCode(category, detail);
    }
}
