/*
 * Plain Serializable holder for a plan's id, title, description and price strings.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

import java.io.Serializable;

public class PlanVO implements Serializable {
    public int id;
    public String title;
    public String description;
    public String price;
    public String priceText;

}
