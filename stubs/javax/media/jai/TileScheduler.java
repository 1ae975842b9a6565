/*
 * Stand-in for JAI's javax.media.jai.TileScheduler. Images here are computed when they are
 * created, so the scheduler's settings are only accepted.
 */
package javax.media.jai;

public class TileScheduler {

	TileScheduler() {
	}

	public void setParallelism(int parallelism) {
	}

	public void setPrefetchParallelism(int parallelism) {
	}

	public void setPriority(int priority) {
	}
}
