/*
 * Integer codes that tell monthly, yearly and group subscription plans apart.
 */
package com.lorvelin.android.myoncalldoc.model.constants;

public class RegistrationConstants {

	public static final int MONTHLY_PLAN = 1;
	public static final int YEARLY_PLAN = 2;
	public static final int GROUP_PLAN = 3;
}
