/*
 * Maps a product's purchase status to integer codes. The codes 0 to 2 match purchase records read
 * from the store, and the negative codes are states set only by the app.
 */
package com.beardedhen.formhatcher.lite;

public enum PurchaseState {
    PURCHASED(0),
    CANCELLED(1),
    REFUNDED(2),
    REQUESTED(-1),
    NOT_PURCHASED(-2),
    NOT_ON_GOOGLE_PLAY(-3);

    private int code;

    PurchaseState(int code) {
        this.code = code;
    }

    /**
     * Performs a linear search over values(); an unknown code falls back to NOT_PURCHASED rather
     * than throwing.
     */
    public static PurchaseState fromCode(int code) {
        PurchaseState result = NOT_PURCHASED;
        PurchaseState[] states = PurchaseState.values();
        for (PurchaseState state : states) {
            if (state.code == code) {
                result = state;
                break;
            }
        }
        return result;
    }
}
