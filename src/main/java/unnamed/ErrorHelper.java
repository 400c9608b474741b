package unnamed;

public final class ErrorHelper {
	public static void illegalArgument(String message) {
		throw new IllegalArgumentException(message);
	}

	/**
	 * MediaStorageException leaves unwrapped through rethrowUnchecked, even though this method
	 * declares nothing.
	 */
	public static void throwWrapped(String message, String detail) {
		try {
			throw new MediaStorageException(message, detail);
		} catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
	}

	public static void throwWithCause(String message, String detail, Throwable e) throws BridgeException {
		throw new BridgeException(message, detail, e);
	}

	public static void throwError(String message, String detail) throws BridgeException {
		throw new BridgeException(message, detail);
	}

	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
		throw (T) t;
	}
}
