/*
 * Stand-in for JAI's javax.media.jai.BorderExtender. Area operations extend the source by copying
 * its edge pixels, the one border this project asks for (BORDER_COPY, type 1).
 */
package javax.media.jai;

public class BorderExtender {

	public static final int BORDER_COPY = 1;

	private BorderExtender() {
	}

	public static BorderExtender createInstance(int extenderType) {
		if (extenderType != BORDER_COPY) throw new IllegalArgumentException("only BORDER_COPY is supported");
		return new BorderExtender();
	}
}
