/*
 * Turns a flat or percentage discount into an amount for one call, with an error flag that reduces
 * it to nothing.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

public class DiscountVO {
    public static final String PERCENT_PFF = "percent_pff";
    public static final String AMOUNT_OFF = "amount_off";
    public int discount;
    public String discountType;
    public boolean error;

    /**
     * An error returns 0 first. AMOUNT_OFF gives discount times 100, e.g. 5 gives 500. Any other
     * type, PERCENT_PFF included, takes discount percent of amountForCurrentCall, e.g. 10 of 2500
     * gives 250. A null discountType throws unless error is set.
     */
    public float getAbsoluteAmount(float amountForCurrentCall) {
        if (error) {
            return 0;
        } else {
            if (discountType.equals(AMOUNT_OFF)) {
                return discount * 100;
            } else {
                return discount * amountForCurrentCall / 100;
            }
        }
    }

    /**
     * Only error is set, so discountType stays null and getAbsoluteAmount returns before reading
     * it.
     */
    public static DiscountVO getErrorDiscount() {
        DiscountVO discount = new DiscountVO();
        discount.error = true;
        return discount;
    }
}
