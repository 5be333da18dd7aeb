/*
 * Stores and checks in-app purchase receipts per category. isPurchased treats a category as bought
 * when a Receipt row exists for it, getNonce reads the numeric developer payload back out of a
 * purchase, and saveReceipt writes a new receipt through the app's ORMLite helper.
 */
package cz.quatano.android.dtest.tools;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import cz.quatano.android.dtest.DTestApp;
import cz.quatano.android.dtest.api.entity.Receipt;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.dtest.iap.Purchase;

import java.util.Calendar;
import java.util.Date;

public class BillingHelper {
    public static final String TAG = "BillingHelper";
    /**
     * Google Play's static test product id, which Play answers with a successful purchase.
     */
    public static final String ITEM_ID_TEST = "android.test.purchased";
    public static final String NONCE = "nonce";
    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAloaxT5xVcmlwFilHpYTKsi/aAo1ZMINu4dtXc5k+Ovrd4tkDV3dd/M05cz3WL2+aXTX54m57ePTXFtZLv8/45lyHO5aJuuUhPJVtG/x0pAq9S3g8lnn4i89HnwTxKKOBsu0Fx5DESWaDss67coj5xBjV42AXiFU3Qw2uqPs5/UbynfVLVvOu3avJEJ1WV+LOLi95Hd93v/zdeD8j7ympIP2K4npsDjr6NrLNI5grEwhArjmCK000ixAH5a7PaFzd7lHAAuQOj7yt1y2avaHFkwzDOHuBbZbJ802ie1mQAG/b3z6rUvYwFxalMbOXZUGvHnDevMcNvlfc6Gh4xWUDJQIDAQAB";
    public static final int RC_REQUEST = 10001;



    public static boolean isPurchased(Context ctx, int categoryId) {
        return (Receipt.forCategory(ctx, categoryId) != null);
    }


    public static Long getNonce(Purchase purchase) {
        try {
            // Returns the payload as a Long, or null when it is missing or not a plain number:
            // "12345" gives 12345, while "abc" or a null payload throw inside parseLong and end in
            // the catch.
            return Long.parseLong(purchase.getDeveloperPayload());
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void saveReceipt(String payload, String receiptHash, int categoryId) {
        Log.d(TAG, "saving receipt");
        Receipt receipt = new Receipt();
        Calendar calendar = Calendar.getInstance();
        // Expiry is 14 days after now and keeps the time of day, so a receipt saved at 10:00
        // expires at 10:00 two weeks later.
        calendar.add(Calendar.DATE, 14);
        receipt.setExpirationDate(new Date(calendar.getTimeInMillis()));
        receipt.setOriginPlatform("android");
        receipt.setCategoryId(categoryId);
        receipt.setReceiptHash(receiptHash);

        receipt.setOriginalReceipt(payload);


        // Uses the application instance instead of a passed context, so callers need no context of
        // their own.
        receipt.save(OpenHelperManager.getHelper(DTestApp.instance, DatabaseHelper.class));

        Log.v(TAG, "Receipt saved:"+receipt.toString());
    }


}
