package resources;

/**
 * Resource ID constant.
 */
public final class ResourceIdSingle {
	/**
	 * Resource ID constant for use by code that refers to it directly.
	 */
	public static final int id = 0x7f030037;
}
