/*
 * Distinct integer ids for loaders, numbered 0 to 15 with no gaps or repeats; a new loader should
 * take the next free number so that no two ids collide.
 */
package cz.quatano.android.dtest.api.loader;

/**
 * Internal id's of loaders
 * 
 */
public class Loaders
{
	public static final int APP_STATE = 0;
	public static final int CATEGORIES = 1;
	public static final int SUB_CATEGORIES = 2;
	public static final int PRODUCT_LIST = 3;
	public static final int PRODUCT_LIST_DB = 4;
	public static final int PRODUCT_DETAIL = 5;
	public static final int ADVICE_CATEGORIES = 6;
	public static final int ADVICE_ARTICLES = 7;
	public static final int SEARCH_CATEGORIES = 8;
	public static final int INSTRUCTION_LIST = 9;
	public static final int BARCODE = 10;
	public static final int EMULGATORS = 11;
	public static final int LOGIN = 12;
	public static final int PAY_SUBSCRIPTION = 13;
	public static final int PAY_SMS = 14;
	public static final int NONCE= 15;

	
}
