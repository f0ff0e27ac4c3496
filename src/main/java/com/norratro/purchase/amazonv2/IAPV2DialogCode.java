package com.norratro.purchase.amazonv2;

/**
 * The error dialog a purchase shows: communication 1000, connection 1001, other 1006, other and the
 * purchase ends 1206.
 */
public enum IAPV2DialogCode {
    DIALOG_ID_COMMNICATION_ERROR,
    DIALOG_ID_CONNECTION_ERROR,
    DIALOG_ID_OTHER_ERROR,
    DIALOG_ID_OTHER_ERROR_ALL_FINISH
}
