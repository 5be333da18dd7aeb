/*
 * A checked exception that carries an IabResult; each constructor builds or takes that result,
 * uses its message as the exception message and may attach a cause.
 */
package cz.quatano.android.dtest.iap;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IabResult (result) representing the failure. */
    public IabResult getResult() {
        return mResult;
    }
}
