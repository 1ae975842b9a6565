/*
 * Stand-in for JAI's javax.media.jai.JAI: creates the operations this project calls by name (see
 * Operations) and holds the rendering hint keys it uses.
 */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

public final class JAI {

	public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new HintKey(101, ImageLayout.class);
	public static final RenderingHints.Key KEY_BORDER_EXTENDER = new HintKey(102, BorderExtender.class);
	public static final RenderingHints.Key KEY_TILE_CACHE = new HintKey(103, TileCache.class);
	public static final RenderingHints.Key KEY_TILE_SCHEDULER = new HintKey(104, TileScheduler.class);

	private static final class HintKey extends RenderingHints.Key {
		private final Class<?> valueClass;

		HintKey(int key, Class<?> valueClass) {
			super(key);
			this.valueClass = valueClass;
		}

		@Override
		public boolean isCompatibleValue(Object value) {
			return valueClass.isInstance(value);
		}
	}

	public RenderedOp createNS(String opName, ParameterBlock args, RenderingHints hints) {
		return Operations.create(opName, args, hints);
	}

	public static RenderedOp create(String opName, ParameterBlock args) {
		return Operations.create(opName, args, null);
	}

	public static RenderedOp create(String opName, ParameterBlock args, RenderingHints hints) {
		return Operations.create(opName, args, hints);
	}

	public static RenderedOp create(String opName, RenderedImage source, Object param) {
		return Operations.create(opName, new ParameterBlock().addSource(source).add(param), null);
	}

	/**
	 * The capacity is ignored here, whereas JAI makes a tile cache of that memory capacity.
	 */
	public static TileCache createTileCache(long memoryCapacity) {
		return new TileCache();
	}

	public static TileScheduler createTileScheduler() {
		return new TileScheduler();
	}
}
