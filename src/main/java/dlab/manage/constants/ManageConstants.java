/*
 * Holds fixed string keys: two top-level targets and four sub-targets, so code that builds or
 * compares these keys uses identical literals.
 */
package dlab.manage.constants;

public class ManageConstants {
	public static final String TARGET_HEAP = "HEAP";
	public static final String TARGET_NON_HEAP = "NON_HEAP";
	
	public static final String SUB_TARGET_INIT = "INIT";
	public static final String SUB_TARGET_MAX = "MAX";
	public static final String SUB_TARGET_USED = "USED";
	public static final String SUB_TARGET_PERCENT = "PERCENT";
}
