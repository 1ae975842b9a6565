/*
 * Stand-in for JAI's javax.media.jai.TileCache. Images here hold all their pixels, so the cache is
 * only accepted as a rendering hint.
 */
package javax.media.jai;

public class TileCache {

	TileCache() {
	}
}
