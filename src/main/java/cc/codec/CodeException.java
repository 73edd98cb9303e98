/*
 * Checked exception that carries only an integer code for callers to inspect.
 */
package cc.codec;

class CodeException extends Exception {
	/** Exception code */
	public final int code;

	CodeException(int code) {
		this.code = code;
	}
}
