package cz.quatano.android.dtest.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU. Skeleton: the purchases issue fills it.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
