package com.norratro.purchase;

/**
 * The last purchase error, shown in the purchase error dialogs. Category 9 is an error of the
 * app itself (detail: PurchaseInternalErrorDetail); the billing's own categories are in its
 * subclass.
 */
public class PurchaseErrorCode {
    private static final int CATEGORY_INTERNAL = 9;

    public enum PurchaseInternalErrorDetail {
        /** The purchase's intent lacks an extra or names another app. */
        EXTRA_INVALD
    }

    private static PurchaseErrorCode current;

    private final int category;
    private final int detail;

    protected PurchaseErrorCode(int category, int detail) {
        this.category = category;
        this.detail = detail;
    }

    public static synchronized void clear() {
        current = null;
    }

    public static synchronized void setErrorCode(PurchaseErrorCode code) {
        current = code;
    }

    /**
     * @return the last error, or null when there is none
     */
    public static synchronized PurchaseErrorCode getErrorCode() {
        return current;
    }

    public static PurchaseErrorCode fromDetail(PurchaseInternalErrorDetail detail) {
        return new PurchaseErrorCode(CATEGORY_INTERNAL, detail.ordinal() + 1);
    }

    @Override
    public String toString() {
        return category + "-" + detail;
    }
}
