/*
 * Static helpers that throw an IllegalArgumentException, a BridgeException with or without a
 * cause, or a MediaStorageException. Each returns void but never completes normally, so callers
 * write a return after the call.
 */
package unnamed;

public final class ErrorHelper {
	public static void illegalArgument(String message) {
		throw new IllegalArgumentException(message);
	}

	/**
	 * Throws MediaStorageException through rethrowUnchecked, so it leaves this method without a
	 * throws clause for it.
	 */
	public static void throwWrapped(String code, String message) {
		try {
			throw new MediaStorageException(code, message);
		} catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
	}

	public static void throwWithCause(String code, String message, Throwable cause) throws BridgeException {
		throw new BridgeException(code, message, cause);
	}

	public static void throwError(String code, String message) throws BridgeException {
		throw new BridgeException(code, message);
	}

	/**
	 * The cast to an inferred type parameter lets any throwable, checked or not, be thrown
	 * undeclared; the declared return type only lets callers write "throw rethrowUnchecked(e)".
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
		throw (T) t;
	}
}
