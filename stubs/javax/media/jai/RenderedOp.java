/*
 * Stand-in for JAI's javax.media.jai.RenderedOp: the result of a JAI operation, computed when
 * JAI.create or JAI.createNS builds it.
 */
package javax.media.jai;

import java.awt.image.WritableRaster;

public class RenderedOp extends PlanarImage {

	private final String operationName;

	RenderedOp(String operationName, WritableRaster pixels, ImageLayout layout) {
		this.operationName = operationName;
		init(pixels, layout);
	}

	public String getOperationName() {
		return operationName;
	}
}
