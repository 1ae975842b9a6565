/*
 * Stand-in for JAI's javax.media.jai.BorderExtender, with JAI's type constants. Area operations
 * extend the source by copying its edge pixels, the one border this project asks for
 * (BORDER_COPY). As in JAI, BORDER_CONST cannot be made through createInstance; the zero,
 * reflect and wrap borders are not stood in for.
 */
package javax.media.jai;

public class BorderExtender {

	public static final int BORDER_ZERO = 0;

	public static final int BORDER_CONST = 1;

	public static final int BORDER_COPY = 2;

	public static final int BORDER_REFLECT = 3;

	public static final int BORDER_WRAP = 4;

	private BorderExtender() {
	}

	public static BorderExtender createInstance(int extenderType) {
		if (extenderType != BORDER_COPY) throw new IllegalArgumentException("only BORDER_COPY is supported");
		return new BorderExtender();
	}
}
