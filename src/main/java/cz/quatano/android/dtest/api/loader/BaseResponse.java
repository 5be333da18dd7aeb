package cz.quatano.android.dtest.api.loader;

/**
 * Base for API responses that may carry an error code and message.
 */
public class BaseResponse
{
    public static final String TAG = "BaseResponse";

    public Integer code;

    public String message;

	/**
	 * True when either field was filled, as when the error member was parsed into this type.
	 */
	public boolean isError()
	{
		return this.code != null || this.message != null;
	}
}
