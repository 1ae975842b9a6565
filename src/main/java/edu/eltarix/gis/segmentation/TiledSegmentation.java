/*
 * Segments a large raster in parallel by cutting it into square tiles, segmenting each tile on its
 * own thread, then re-segmenting windows that straddle the tile seams, and finishing with one pass
 * over the whole image. The constructor builds a tiled JAI view of the image, creates one
 * neighborhood object per window position and queues the tiles in Morton order.
 * performTiledSegmentation then polls the queues and starts a SegmentPlayground thread per item
 * while currentNoOfProcesses stays below the configured limit, taking tiles only when no
 * neighborhood is waiting. Every segmentator writes into the one shared segments map and reports
 * back through segmentationReady, which broadcasts the finished position to the registered
 * neighborhoods and lowers the running count. Once the queues are empty and no job runs, stale
 * neighbor links are pruned and a level-4 pass runs over the full raster, whose completion
 * computes pixel-union geometries and notifies the segmentation listeners.
 */
package edu.eltarix.gis.segmentation;

import edu.eltarix.gis.images.ImageProcessing;
import edu.eltarix.gis.processing.SegmentParameter;
import edu.eltarix.gis.segmentation.events.SegmentationEvent;
import edu.eltarix.gis.segmentation.events.SegmentationListener;
import edu.eltarix.gis.segmentation.events.TileNeighborhoodEvent;
import edu.eltarix.gis.segmentation.events.TileNeighborhoodListener;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.image.Raster;
import java.awt.image.RasterFormatException;
import java.awt.image.renderable.ParameterBlock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.TileCache;
import javax.media.jai.TileScheduler;
import javax.swing.event.EventListenerList;

/**
 * Registers itself as SegmentationListener on every SegmentPlayground it creates, so each finished
 * tile, neighborhood or global pass comes back through segmentationReady; implementing Runnable
 * lets the whole process be started on a separate thread.
 */
public class TiledSegmentation implements Runnable, SegmentationListener {
    /**
     * Tiled views built by createTiledImage; edgeImage stays null with the three-argument
     * constructor, and every edge lookup below checks for that and passes null to the segmentator
     * instead.
     */
    private PlanarImage image, edgeImage;
    /**
     * One tile cache of 1,024,000,000 bytes, handed to both tiled views through rendering hints so
     * their tiles share it.
     */
    private TileCache tc;
    private TileScheduler ts;
    /**
     * Global result shared by all segmentator threads and keyed by IDPair pixel positions; it is
     * passed as both map arguments of every SegmentPlayground, and getParentSegmentID looks pixel
     * IDPairs up in a segment's members.
     */
    private ConcurrentHashMap<IDPair, Segment> segments;
    /**
     * Window position to neighborhood; a plain HashMap, filled during construction by the
     * neighborhood initialisers and read again only by neighborhoodIntegrityCheck.
     */
    private HashMap<IDPair, TileNeighborhood> neighborHoods;
    private SegmentParameter parameter;
    /**
     * Per-band values from ImageProcessing.getBandWidth on the untiled input, computed once and
     * passed unchanged to every segmentator.
     */
    private double[][] bandExtrema;
    /**
     * Upper bound on concurrently running segmentator threads; performTiledSegmentation compares
     * currentNoOfProcesses against it before starting any job.
     */
    private int noOfParallelProcesses;
    /**
     * Count of running jobs, raised just before a thread starts and lowered in segmentationReady;
     * together with the two queues it tells the main loop when work is finished. Atomic because
     * worker threads lower it while the loop thread reads and raises it.
     */
    private final AtomicInteger currentNoOfProcesses = new AtomicInteger();
    /**
     * Listeners notified once the global pass and the geometry step are done.
     */
    private EventListenerList segListenerList = new EventListenerList();
    /**
     * Neighborhoods waiting for finished positions; each is added when created and removed when it
     * enters the queue.
     */
    private EventListenerList tileListenerList = new EventListenerList();
    /**
     * Edge length in pixels of a tile, set by createTiledImage to four times the minimum segment
     * size, e.g. 25 gives 100; window offsets and phase-3 cuts use half of it.
     */
    private int tileSize;
    /**
     * Neighborhoods ready to run; capacity is five per tile, and add throws IllegalStateException
     * once that is reached.
     */
    private ArrayBlockingQueue<TileNeighborhood> neighborHoodQueue;
    /**
     * Tile indices in Morton order, filled once by initTileLoop and only drained afterwards.
     */
    private ArrayBlockingQueue<Point> tileQueue;

    /**
     * creates the tiled segmentation object with the original input image, because there is no edge image
     * the pixel values will be used as a metric for gradient calculation
     *
     * @param image                 unsegmented input image
     * @param parameter             segmentation parameterblock
     * @param noOfParallelProcesses defines the max number of concurrent running tile calculations
     */
    public TiledSegmentation(PlanarImage image, SegmentParameter parameter, int noOfParallelProcesses) {
        // create cache
        this.tc = JAI.createTileCache( 1024000000L );
        // create scheduler
        ts = JAI.createTileScheduler();
        // Tile computations for both views run on up to four scheduler threads at maximum thread
        // priority.
        ts.setParallelism( 4 );
        ts.setPrefetchParallelism( 2 );
        ts.setPriority( Thread.MAX_PRIORITY );
        // This second call replaces the value 2 set two lines above, so prefetching runs with
        // parallelism 1.
        ts.setPrefetchParallelism( 1 );
        this.parameter = parameter;
        // Must run before initTileLoop and the queue sizing below: besides building the tiled view
        // it sets tileSize, from which every tile and window position is derived.
        this.image = this.createTiledImage(image, parameter.getMinimumSegmentSize());
        // number of pixels
        double maxPixel = image.getHeight() * image.getWidth();
        // init the global result hash map, with estimated capacity
        this.segments = new ConcurrentHashMap<IDPair, Segment>((int) ((maxPixel / parameter.getMinimumSegmentSize()) / 0.75) + 2);
        ImageProcessing imageProcessor = new ImageProcessing();
        // calculate the band extrema
        bandExtrema = imageProcessor.getBandWidth(image);
        this.noOfParallelProcesses = noOfParallelProcesses;

        int maxTileX = this.image.getMaxTileX();
        int maxTileY = this.image.getMaxTileY();

        // getMaxTileX and getMaxTileY are the last tile indices, so adding one counts columns and
        // rows when indices start at 0; a 1000x1000 image with 100-pixel tiles has 100 tiles, so
        // this queue holds 100, the neighborhood queue 500, and the neighborhood map starts at 400
        // / 0.75 + 1 = 534.
        this.tileQueue = new ArrayBlockingQueue<Point>((maxTileX + 1) * (maxTileY + 1), true);
        this.neighborHoodQueue = new ArrayBlockingQueue<TileNeighborhood>((maxTileX + 1) * (maxTileY + 1) * 5, true);
        this.neighborHoods = new HashMap<IDPair, TileNeighborhood>((int) (((maxTileX + 1) * (maxTileY + 1) * 4) / 0.75) + 1);

        // Builds the neighborhoods and fills the tile queue now, so performTiledSegmentation needs
        // no further setup; under the four-argument constructor edgeImage is still null at this
        // point and is first read only when jobs start.
        this.initTileLoop();
    }

    /**
     * creates the tiled segmentation object with the input image and the images edges extracted
     * from the input image (e.g. via CANNY), the edge image will be used as a metric for gradient calculation
     *
     * @param image                 unsegmented input image
     * @param edgeImage             edge image of the input image
     * @param parameter             segmentation parameterblock
     * @param noOfParallelProcesses defines the max number of concurrent running tile calculations
     */
    public TiledSegmentation(PlanarImage image, PlanarImage edgeImage, SegmentParameter parameter, int noOfParallelProcesses) {
        this(image, parameter, noOfParallelProcesses);
        // The delegated constructor already ran initTileLoop; this call assigns tileSize again, to
        // the same value because the same minimum segment size is used, so both views share one
        // tile grid.
        this.edgeImage = this.createTiledImage(edgeImage, parameter.getMinimumSegmentSize());
    }

    /**
     * creates the image before the segmentation process starts. Will create a new image
     * consisting of tiles for the whole image.
     *
     * @param image              source image
     * @param minimumSegmentSize used to derive the tile size
     * @return the tiled image
     */
    public RenderedOp createTiledImage(PlanarImage image, int minimumSegmentSize) {
        // imageLayout
        ImageLayout tileLayout = new ImageLayout(image);
        // TODO: calc optimal tile size
        tileSize = minimumSegmentSize * 4;
        // tileSize is a field, so every call here overwrites the grid size used by all later
        // position calculations; a minimum segment size of 25 gives 100x100 tiles.
        tileLayout.setTileWidth(tileSize);
        tileLayout.setTileHeight(tileSize);
        // The layout hint sets the tile size, while the cache and scheduler hints make the
        // resulting op use this object's tc and ts.
        RenderingHints tileHints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, tileLayout);
        tileHints.add(new RenderingHints(JAI.KEY_TILE_CACHE, tc));
        tileHints.add(new RenderingHints(JAI.KEY_TILE_SCHEDULER, ts));

        ParameterBlock pb = new ParameterBlock();
        pb.addSource(image);
        // Returns a RenderedOp whose tiles are computed on demand through the shared scheduler and
        // kept in the shared cache.
        return JAI.create("format", pb, tileHints);
    }

    /**
     * checks the whole list of neighborhoods for correct cross boundaries ie. if the neighborhood
     * lies inside the boundaries of the whole image
     */
    private void neighborhoodIntegrityCheck() {
        // Neighbor keys are pixel positions; a key with id1 outside [0, image.getMaxX()) or id2
        // outside [0, image.getMaxY()) lies beyond the image and is dropped from the list
        // getNeighbors returns. For an image starting at 0 and 230 pixels wide, keys with x = -50
        // or x = 250 are removed, x = 200 stays.
        Iterator<IDPair> it = neighborHoods.keySet().iterator();
        while (it.hasNext()) {
            IDPair key = it.next();
            TileNeighborhood hood = neighborHoods.get(key);

            Iterator<IDPair> itHood = hood.getNeighbors().iterator();
            while (itHood.hasNext()) {
                IDPair hoodNeighborKey = itHood.next();
                if (hoodNeighborKey.id1 < 0 || hoodNeighborKey.id1 >= image.getMaxX()) {
                    // Removing through the iterator rather than the list keeps the iteration
                    // valid.
                    itHood.remove();
                } else if (hoodNeighborKey.id2 < 0 || hoodNeighborKey.id2 >= image.getMaxY()) {
                    itHood.remove();
                }
            }
        }
    }

    /**
     * Creates and registers the neighborhood at the absolute pixel position (xOffset, yOffset)
     * unless one already exists there; adjacent tiles propose the same positions, so this lookup
     * keeps one object per position. The lookup key is (xOffset, yOffset) while the store uses the
     * hood's own getNeighborHoodID. The neighbor keys are copied into a fresh list, and the hood
     * is added as tile listener so it receives the positions reported by later completions.
     */
    private void initTileNeighborhood(IDPair[] neighbors,
                                      int xOffset, int yOffset, int phase, boolean autoNeighborhood) {
        IDPair checkID = new IDPair(xOffset, yOffset);
        TileNeighborhood hoodCheck = neighborHoods.get(checkID);
        if (hoodCheck == null) {
            List<IDPair> neighborList = new ArrayList<IDPair>(4);
            for (IDPair key : neighbors) {
                neighborList.add(key);
            }

            TileNeighborhood newHood = new TileNeighborhood(this, neighborList, xOffset, yOffset, phase, true);
            neighborHoods.put(newHood.getNeighborHoodID(), newHood);
            addTileListener(newHood);
        }
    }

    /**
     * Used by the deprecated initTileNeighborhoods: offsets here are relative, the presence check
     * looking at neighbors[0] plus (xOffset, yOffset), e.g. first neighbor (100,100) with offsets
     * (50,50) is checked at (150,150), so neighbors must not be empty. Phase-3 windows get half
     * the tile edge, 50 for 100-pixel tiles, and other phases the full edge.
     */
    private void initTileNeighborhood(IDPair[] neighbors,
                                      int xOffset, int yOffset, int phase) {
        IDPair baseID = neighbors[0];
        IDPair checkID = new IDPair(baseID.id1 + xOffset, baseID.id2 + yOffset);
        TileNeighborhood hoodCheck = neighborHoods.get(checkID);
        if (hoodCheck == null) {
            List<IDPair> neighborList = new ArrayList<IDPair>(4);
            for (IDPair key : neighbors) {
                neighborList.add(key);
            }

            int tileSize = this.tileSize;
            if (phase == 3) {
                tileSize = this.tileSize / 2;
            }
            TileNeighborhood newHood = new TileNeighborhood(this, neighborList, xOffset, yOffset, phase, tileSize);
            neighborHoods.put(newHood.getNeighborHoodID(), newHood);
            addTileListener(newHood);
        }
    }

    /**
     * For every tile, proposes the eight window positions around the tile origin at half-tile
     * steps and lets initTileNeighborhood create each position once. With 100-pixel tiles and tile
     * (1,0), origin (100,0), the diagonal steps give (50,-50), (50,50), (150,-50), (150,50) and
     * the straight steps give (50,0), (150,0), (100,-50), (100,50).
     */
    private void initTileNeighborhoodsAuto(Point[] tiles) {
        for (int i = 0; i < tiles.length; i++) {
            for (int x = -1; x < 2; x++) {
                for (int y = -1; y < 2; y++) {
                    // skip "middle" tile
                    if (x != 0 || y != 0) {
                        // tileSize is four times the minimum segment size and therefore even, so
                        // these halves are exact.
                        int xOffset = x * tileSize / 2;
                        int yOffset = y * tileSize / 2;

                        int xValue = tiles[i].x * tileSize + xOffset;
                        int yValue = tiles[i].y * tileSize + yOffset;
                        int phase = -1;
                        IDPair[] neighbors = null;

                        // corners (phase 2)
                        if (x != 0 && y != 0) {
                            neighbors = new IDPair[4];
                            neighbors[0] = new IDPair(xValue - tileSize / 2, yValue - tileSize / 2);
                            neighbors[1] = new IDPair(xValue + tileSize / 2, yValue - tileSize / 2);
                            neighbors[2] = new IDPair(xValue - tileSize / 2, yValue + tileSize / 2);
                            neighbors[3] = new IDPair(xValue + tileSize / 2, yValue + tileSize / 2);
                            phase = 2;
                        }
                        // edges (phase 3)
                        else {
                            neighbors = new IDPair[6];
                            neighbors[0] = new IDPair(xValue, yValue - tileSize / 2);
                            neighbors[1] = new IDPair(xValue, yValue + tileSize / 2);
                            neighbors[2] = new IDPair(xValue - tileSize / 2, yValue);
                            neighbors[3] = new IDPair(xValue + tileSize / 2, yValue);
                            neighbors[4] = new IDPair(xValue - tileSize / 2, yValue - tileSize / 2);
                            neighbors[5] = new IDPair(xValue + tileSize / 2, yValue - tileSize / 2);
                            phase = 3;
                        }

                        // The position passed here is absolute, unlike the offsets given to the
                        // four-argument overload.
                        this.initTileNeighborhood(neighbors, xValue, yValue, phase, true);
                    }
                }
            }
        }
        // Pruning runs only after every tile has added its positions, so windows at the image
        // border keep just their in-image neighbor keys.
        this.neighborhoodIntegrityCheck();
    }

    /**
     * main loop, that controlls the segmentation.
     * checks the phases and takes the next tile/neighborhood from the queue and
     * schedules the calculation, according to the current phase.
     */
    public void performTiledSegmentation() {
        // Counts consecutive polls that found nothing and is reset whenever an item is taken.
        int failCounter = 0;
        do {
            boolean fail = true;
            // parallelity level allowed
            if (currentNoOfProcesses.get() >= noOfParallelProcesses) {
                // load free approach
                // after the sleep a new calculation may begin
                // TODO: test performance of different sleep-timer
                try {
                    // At the limit the loop only waits 10 ms and checks again; a slot frees up
                    // when a job's segmentationReady lowers the count.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // The interrupt is printed and the loop goes on; Thread.sleep clears the
                    // interrupt status when it throws, so the interrupt is not seen again.
                    e.printStackTrace();  
                }
            }
            else {
                // if there are still tiles to segment
                // initially only tiles to be segmented
                if (neighborHoodQueue.isEmpty()) {
                    // Tiles are taken only while no neighborhood is queued, so any ready
                    // neighborhood starts before the next tile; poll returns null without blocking
                    // when the queue is empty.
                    Point tile = tileQueue.poll();
                    if (tile != null) {
                        // startTileSegmentation raises the running count itself before its thread
                        // starts.
                        startTileSegmentation(tile);
                        failCounter = 0;
                        fail = false;
                    }
                } 
                // if not tiles then neighborhoods
                else {
                    // A neighborhood whose cut yields no raster starts no job, yet is still
                    // treated as a taken item here.
                    TileNeighborhood hood = neighborHoodQueue.poll();
                    if (hood != null) {
                        startNeighborhoodSegmentation(hood);
                        failCounter = 0;
                        fail = false;
                    }
                }
                // no tile/hood at all will happen at the end,
                // instead sleep and waiting for a tile/hood that's ready
                if (fail) {
                    // Nothing to start: either running jobs have not yet released the next
                    // neighborhood or all work is done; wait 10 ms before polling again.
                    failCounter++;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();  
                    }
                }
            }
        }
        // while there are still running processes or tiles in the queue
        while (currentNoOfProcesses.get() != 0 || !tileQueue.isEmpty() || !neighborHoodQueue.isEmpty()) ;
        // The loop ends only when the running count is 0 and both queues are empty in the same
        // check, so everything below starts after every started tile and neighborhood job has come
        // back through segmentationReady.
        System.out.println("Tiled Segmentation finished!");

        // Drops neighbor keys whose segment is no longer in the map before the global pass reads
        // the links.
        this.removeNullNeighbors();

        // global segmentation process, starts with the next level
        Raster imageRaster = image.getData();
        // Like the image raster above, getData copies the whole edge image into a single Raster,
        // so memory for the full image is needed here.
        Raster edgeRaster = edgeImage == null ? null : edgeImage.getData();
        // Level 4 with ID (0,0) and offset (0,0) covers the full image and works on the same
        // segments map that the tile and neighborhood jobs filled.
        SegmentPlayground segmentator = new SegmentPlayground(
                new IDPair(0,0),
                imageRaster, edgeRaster, segments, segments,
                parameter, bandExtrema, image.getMaxX(), image.getMaxY(),
                4, 0, 0);
        segmentator.addSegmentationListener(this);
        // run executes on the calling thread rather than a new one, so the global pass is finished
        // when this method returns.
        segmentator.run();
    }

    /**
     * Runs once from the constructor: collects every tile index, builds the neighborhoods and
     * fills tileQueue in ascending Morton order, so tiles near each other in the image are queued
     * near each other. Neighborhoods are built before any tile is queued, so each already listens
     * when the first completion event fires.
     */
    private void initTileLoop() {
        // all tiles that belong to the image
        Point[] tiles = image.getTileIndices(null);
        // for ordering the tiles after morton
        HashMap<Integer, Point> mortonMap = new HashMap<Integer, Point>((int) (tiles.length * 0.75) + 1);

        for (int i = 0; i < tiles.length; i++) {
            int index = this.getInterLeaveMortonIndex(tiles[i].x, tiles[i].y);
            mortonMap.put(new Integer(index), tiles[i]);
        }

        // init the neighborhoods between the tiles
        this.initTileNeighborhoodsAuto(tiles);

        // queue the tiles in morton order
        List<Integer> mortonIndexList = getOrderedKeyList(mortonMap);
        // Keys are sorted ascending: tiles (0,0), (0,1), (1,0), (1,1) get indices 0, 1, 2, 3, so
        // the queue goes down the first column before moving right.
        Iterator<Integer> indexIterator = mortonIndexList.iterator();
        while (indexIterator.hasNext()) {
            Integer key = indexIterator.next();
            Point curP = mortonMap.get(key);
            // add throws IllegalStateException if the queue is full; its capacity was sized from
            // the last tile indices in the constructor.
            tileQueue.add(curP);
        }
    }

    /**
     * starts segmentation process with a tile as input
     *
     * @param tile index of the tile
     */
    private void startTileSegmentation(Point tile) {

        // Raised before the thread starts so the main loop never sees a gap between polling a tile
        // and the job counting as running.
        this.currentNoOfProcesses.incrementAndGet();

        // extract tile
        Raster currentTile = image.getTile(tile.x, tile.y);
        // The edge view uses the same tile grid, so the edge tile covers the same pixels as the
        // image tile.
        Raster currentEdgeTile = edgeImage == null ? null : edgeImage.getTile(tile.x, tile.y);
        // calculate initial segmentatorID
        // TODO: or take the real PlanarImageMin as offset
        IDPair segmentatorID = new IDPair(tile.x * tileSize, tile.y * tileSize);
        // The ID tile.x * tileSize, tile.y * tileSize is the tile's pixel origin for an image
        // starting at 0, e.g. tile (2,1) with 100-pixel tiles gives (200,100); the tile raster's
        // own minimum is passed as offset and level 1 marks a tile job.
        SegmentPlayground currentTileSegmentator = new SegmentPlayground(
                segmentatorID,
                currentTile, currentEdgeTile, segments, segments,
                parameter, bandExtrema, image.getMaxX(), image.getMaxY(),
                1, currentTile.getMinX(), currentTile.getMinY());
        currentTileSegmentator.addSegmentationListener(this);
        // One new thread per tile; how many run at once is bounded only through the running count
        // checked in performTiledSegmentation.
        Thread currentSegmentThread = new Thread(currentTileSegmentator);
        currentSegmentThread.start();
    }

    /**
     * The neighborhood's own position, the top-left corner of its box, is used as the cut origin.
     * For the corner point (150,50) in the example, the cut is the 100x100 square from (150,50),
     * across the seams at x 200 and y 100.
     */
    private void startNeighborhoodSegmentation(TileNeighborhood hood) {
        // get neighborhood offset
        IDPair hoodID = hood.getNeighborHoodID();
        int phase = hood.getPhase();
        // fetch segments from neighbors
        if (phase > 1) {
            // For phases 2 and 3 the segments along this window's seams are linked across the
            // seams before the window is cut and segmented.
            this.updateNeighbors(hood);
        }

        // tile offsets
        int xOffset = hoodID.id1;
        int yOffset = hoodID.id2;

        // define tilesize
        int tileSize = this.tileSize;
        // Phase-3 windows are half a tile wide; with 100-pixel tiles the window at (150,0) is cut
        // as the 50x50 square from (150,0).
        if (phase > 2) {
            tileSize = this.tileSize / 2;
        } else if (phase == 1) {
            // Phase 1 is reported but not rejected; the window is then cut at full tile size.
            System.err.println("Phase fail of hood: " + hood.getNeighborHoodID().toString());
        }

        // extract segmentation data of tiles, null if the area can't be cut from the image
        Raster tileData = getUserTile(image, xOffset, yOffset, tileSize, tileSize);
        // getUserTile returns null when even the clipped area cannot be cut; the edge cut uses the
        // same rectangle.
        Raster edgeTileData = edgeImage == null ? null : getUserTile(edgeImage, xOffset, yOffset, tileSize, tileSize);

        // calculate initial segmentatorID
        IDPair segmentatorID = new IDPair(xOffset, yOffset);

        // start segmentation in case that neighbor exists
        if (tileData != null) {
            // Counted only when a job really starts; a window whose cut is null produces no
            // completion, so no position is broadcast for it.
            this.currentNoOfProcesses.incrementAndGet();
            // The window position serves as both segmentator ID and offset, and the window's phase
            // as its level.
            SegmentPlayground segmentator = new SegmentPlayground(
                    segmentatorID,
                    tileData, edgeTileData, segments, segments,
                    parameter, bandExtrema, image.getMaxX(), image.getMaxY(), phase,
                    xOffset, yOffset);
            segmentator.addSegmentationListener(this);
            // Like tiles, each window runs on a new thread with this object registered as its
            // listener.
            Thread currentSegmentThread = new Thread(segmentator);
            currentSegmentThread.start();
        }
    }

    /**
     * Returns a child of a full-image copy covering the requested square, with child coordinates
     * equal to image coordinates; getData copies the whole image on each call, and again in the
     * fallback. When the square crosses the image border, createChild throws RasterFormatException
     * and the rectangle is clamped: in a 230x230 image starting at 0, (150,50) 100x100 becomes
     * width 80, height 100, while (-50,-50) becomes (0,0) 100x100, moved rather than shrunk.
     * Returns null if the clamped rectangle still fails.
     */
    private Raster getUserTile(PlanarImage image, int xOffset, int yOffset, int tileSizeX, int tileSizeY) {
        Raster tileData = null;
        try {
            tileData = image.getData().createChild(xOffset, yOffset, tileSizeX, tileSizeY, xOffset, yOffset, null);
        } catch (RasterFormatException e) {
            // clip the requested area to the image bounds
            int width = tileSizeX;
            int height = tileSizeY;
            int x = xOffset;
            int y = yOffset;
            // x
            if (xOffset < 0) {
                x = 0;
            }
            // A start past the right edge is moved to getMaxX, which makes the width computed
            // below zero.
            if (xOffset > image.getMaxX()) {
                x = image.getMaxX();
            }
            // y
            if (yOffset < 0) {
                y = 0;
            }
            if (yOffset > image.getMaxY()) {
                y = image.getMaxY();
            }
            // x+width
            if (x + tileSizeX > image.getMaxX()) {
                // Width and height are measured from the clamped start, so a start moved to 0
                // keeps the full requested size.
                width = image.getMaxX() - x;
            }
            // y+height
            if (y + tileSizeY > image.getMaxY()) {
                height = image.getMaxY() - y;
            }

            try {
                tileData = image.getData().createChild(x, y, width, height, x, y, null);
            } catch (RasterFormatException ex) {
                // On a second failure the message and rectangle are printed and the method returns
                // null.
                System.err.println(ex.getMessage());
                System.err.println("Specs: " + x + " " + y + " " + width + " " + height);
            }
        }
        return tileData;
    }

    /**
     * Prints a raster's origin, size and the band-0 sample at its far corner (minX + width - 1,
     * minY + height - 1).
     */
    private void printRasterInfo(Raster raster) {
        System.out.println("Min: " + raster.getMinX() + " " + raster.getMinY());
        System.out.println("Ext: " + raster.getWidth() + " " + raster.getHeight());
        System.out.println("Value-test: " + raster.getSample(raster.getMinX() + raster.getWidth() - 1, raster.getMinY() + raster.getHeight() - 1, 0));
    }

    // simply implements Runnable Interface for use as a thread and calls the
    // main segmentation function
    @Override
    public void run() {
        this.performTiledSegmentation();
    }

    /**
     * Finds the segment that absorbed a pixel by scanning keys in a tileSize square centred on it,
     * x outer and y inner, returning the first key whose segment lists the pixel among its
     * members. With 100-pixel tiles and child (200,70), x runs 150..249 and y 20..119, up to
     * 10,000 map lookups. Returns null when no segment keyed inside that square contains the
     * pixel, even if one keyed farther away does.
     */
    private IDPair getParentSegmentID(IDPair child) {

        int initX = child.id1;
        int initY = child.id2;

        for (int x = initX - tileSize / 2; x < initX + tileSize / 2; x++) {
            for (int y = initY - tileSize / 2; y < initY + tileSize / 2; y++) {
                IDPair parentID = new IDPair(x, y);
                Segment parent = segments.get(parentID);

                if (parent != null) {
                    if (parent.getMembers().contains(child)) {

                        return parentID;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Links two segments in both directions. A key with no segment of its own is resolved to the
     * segment that absorbed that pixel. If either side cannot be resolved, or both sides resolve to
     * the same segment, nothing is linked.
     */
    private void updateNeighbor(IDPair segmentKey, IDPair toBeAddedKey) {
        // Lookups use the raw keys first; null means no segment is stored under that pixel
        // position.
        Segment segment = segments.get(segmentKey);
        if (segment != null) {
            Segment neighbor = segments.get(toBeAddedKey);
            if (neighbor != null) {
                // Both keys hold segments directly, so they are linked both ways without an
                // equality check; the only caller passes two adjacent pixels, which are different
                // keys.
                segment.addNeighbor(toBeAddedKey);
                neighbor.addNeighbor(segmentKey);

                // Each segment is put again under its own getKey(). Locking the map excludes only
                // other blocks that synchronize on segments, such as updateNeighbors and
                // extractSegmentsOfHood; ConcurrentHashMap's own get and put do not take this
                // monitor.
                synchronized (segments) {
                    segments.put(segment.getKey(), segment);
                    segments.put(neighbor.getKey(), neighbor);
                }
            } else {
                // Resolve the missing pixel to the segment that absorbed it; the equality check
                // keeps a segment from becoming its own neighbor when both pixels belong to it.
                toBeAddedKey = this.getParentSegmentID(toBeAddedKey);
                if (toBeAddedKey != null && !toBeAddedKey.equals(segmentKey)) {
                    segment.addNeighbor(toBeAddedKey);
                    neighbor = segments.get(toBeAddedKey);
                    neighbor.addNeighbor(segmentKey);
                    synchronized (segments) {
                        segments.put(segment.getKey(), segment);
                        segments.put(neighbor.getKey(), neighbor);
                    }
                }
            }
        } else {
            // Here the first key is resolved, and the second key is then handled as in the
            // branches above.
            segmentKey = this.getParentSegmentID(segmentKey);
            if (segmentKey != null && !segmentKey.equals(toBeAddedKey)) {
                segment = segments.get(segmentKey);
                Segment neighbor = segments.get(toBeAddedKey);
                if (neighbor != null) {
                    segment.addNeighbor(toBeAddedKey);
                    neighbor.addNeighbor(segmentKey);
                    synchronized (segments) {
                        segments.put(segment.getKey(), segment);
                        segments.put(neighbor.getKey(), neighbor);
                    }
                } else {
                    toBeAddedKey = this.getParentSegmentID(toBeAddedKey);
                    if (toBeAddedKey != null && !toBeAddedKey.equals(segmentKey)) {
                        segment.addNeighbor(toBeAddedKey);
                        neighbor = segments.get(toBeAddedKey);
                        neighbor.addNeighbor(segmentKey);
                        synchronized (segments) {
                            segments.put(segment.getKey(), segment);
                            segments.put(neighbor.getKey(), neighbor);
                        }
                    }
                }
            }
        }
    }

    /**
     * Links segments lying on both sides of the window's two seam lines: the vertical line at x =
     * hood x + half the hood's size and the horizontal line at y = hood y + half. If the hood at
     * (150,50) reports size 100, the seams are x = 200 and y = 100, so pixels (199, y) and (200,
     * y) are paired, and likewise (x, 99) and (x, 100).
     */
    private void updateNeighbors(TileNeighborhood hood) {
        int xOffsetVertical = hood.getxOffset() + hood.getTileSize() / 2;
        int yOffsetVertical = hood.getyOffset();
        int xOffsetHorizontal = hood.getxOffset();
        int yOffsetHorizontal = hood.getyOffset() + hood.getTileSize() / 2;
        // The whole scan holds the segments monitor; updateNeighbor locks it again, which Java
        // monitors allow for the same thread.
        synchronized (segments) {
            // The length uses this.tileSize, not the hood's size: with 100-pixel tiles each seam
            // is walked 200 pixels from the window position.
            for (int i = 0; i < 2 * tileSize; i++) {
                IDPair leftKey = new IDPair(xOffsetVertical - 1, yOffsetVertical + i);
                IDPair leftNeighborKey = new IDPair(xOffsetVertical, yOffsetVertical + i);
                this.updateNeighbor(leftKey, leftNeighborKey);

                // Each pair is passed twice with the arguments swapped, although updateNeighbor
                // already asks for the link in both directions.
                IDPair rightKey = new IDPair(xOffsetVertical, yOffsetVertical + i);
                IDPair rightNeighborKey = new IDPair(xOffsetVertical - 1, yOffsetVertical + i);
                this.updateNeighbor(rightKey, rightNeighborKey);

                // Top and bottom pairs straddle the horizontal seam: (x, seamY - 1) above and (x,
                // seamY) below.
                IDPair topKey = new IDPair(xOffsetHorizontal + i, yOffsetHorizontal - 1);
                IDPair topNeighborKey = new IDPair(xOffsetHorizontal + i, yOffsetHorizontal);
                this.updateNeighbor(topKey, topNeighborKey);

                IDPair botKey = new IDPair(xOffsetHorizontal + i, yOffsetHorizontal);
                IDPair botNeighborKey = new IDPair(xOffsetHorizontal + i, yOffsetHorizontal - 1);
                this.updateNeighbor(botKey, botNeighborKey);
            }
        }
    }

    /**
     * Moves every segment keyed inside the 2 * tileSize square starting at the window position out
     * of the global map into a new map and returns it; after the call those segments are held only
     * by the returned map. With 100-pixel tiles and the window at (150,50), keys x 150..349 and y
     * 50..249 are checked.
     */
    private ConcurrentHashMap<IDPair, Segment> extractSegmentsOfHood(TileNeighborhood hood) {
        IDPair point = hood.getNeighborHoodID();
        // TODO: calc capacity
        ConcurrentHashMap<IDPair, Segment> hoodSegments = new ConcurrentHashMap<IDPair, Segment>((int) ((tileSize * tileSize * 4) * 0.75 + 1));
        // Holding the monitor makes the copy-and-remove atomic with respect to updateNeighbor and
        // updateNeighbors, which lock the same map.
        synchronized (segments) {
            for (int y = point.id2; y < point.id2 + tileSize * 2; y++) {
                for (int x = point.id1; x < point.id1 + tileSize * 2; x++) {
                    IDPair key = new IDPair(x, y);
                    Segment cur = segments.get(key);
                    if (cur != null) {
                        hoodSegments.put(key, cur);
                        segments.remove(key);
                    }
                }
            }
        }
        return hoodSegments;
    }

    /**
     * Interleaves the bits of y and x into one index: bit k of y goes to position 2k and bit k of
     * x to 2k + 1, and missing high bits of the shorter value count as 0 through the caught
     * ArrayIndexOutOfBoundsException. For x = 1, y = 2: x bits [1], y bits [0,1], length 4;
     * position 1 takes x bit 0 (+2), position 2 takes y bit 1 (+4), result 6.
     */
    private int getInterLeaveMortonIndex(int x, int y) {
        boolean[] xBits = this.getBitsFromInt(x);
        boolean[] yBits = this.getBitsFromInt(y);
        // Twice the longer bit array, so every bit of both values gets a slot.
        int length = yBits.length * 2;
        if (xBits.length > yBits.length) {
            length = xBits.length * 2;
        }
        int cur;
        int result = 0;
        for (int i = 0; i < length; i++) {
            boolean doIt = false;
            if (i % 2 == 0) {
                try {
                    doIt = yBits[i / 2];
                } catch (ArrayIndexOutOfBoundsException e) {
                }
            } else {
                try {
                    doIt = xBits[i / 2];
                } catch (ArrayIndexOutOfBoundsException e) {
                }
            }

            if (doIt) {
                // Math.pow returns a double; adding 0.5 before flooring yields the exact power of
                // two as an int.
                cur = (int) Math.floor(Math.pow(2, i) + 0.5);
                result += cur;
            }
        }
        return result;
    }

    /**
     * Returns the bits of value least significant first, bits[i] being the 2^i bit, in an array
     * one longer than the smallest exponent with 2^maxPot >= value. Examples: 5 gives maxPot 3 and
     * [1,0,1,0]; 2 gives [0,1]; 1 gives [1]. For value <= 0 the search stops at maxPot 0 and the
     * single bit is false.
     */
    private boolean[] getBitsFromInt(int value) {
        int maxPot = 0;
        while (true) {
            if (Math.pow(2, maxPot) >= value) {
                break;
            } else {
                maxPot++;
            }
        }

        boolean[] bits = new boolean[maxPot + 1];
        Integer test = new Integer(value);
        // Greedy subtraction from the highest power down: test holds the remainder, and a power
        // that still fits sets its bit and is subtracted.
        for (int i = maxPot; i >= 0; i--) {
            int cur = (int) Math.floor(Math.pow(2, i) + 0.5);
            if (cur <= test.intValue()) {
                bits[i] = true;
                test = test - cur;
            } else {
                bits[i] = false;
            }
        }
        return bits;
    }

    /**
     * Returns the map's keys sorted ascending, which turns the Morton map into queue order.
     */
    private List<Integer> getOrderedKeyList(HashMap<Integer, Point> map) {
        List<Integer> keyList = new ArrayList<Integer>();
        Iterator<Integer> mapIt = map.keySet().iterator();
        while (mapIt.hasNext()) {
            keyList.add(mapIt.next());
        }
        Collections.sort(keyList);

        return keyList;
    }

    /**
     * Copies the current keys into a list so callers can iterate while the map changes;
     * ConcurrentHashMap's iterator is weakly consistent, so keys added or removed during the copy
     * may or may not appear.
     */
    private List<IDPair> getKeyList() {
        List<IDPair> keyList = new ArrayList<IDPair>();
        Iterator<IDPair> segIt = segments.keySet().iterator();
        while (segIt.hasNext()) {
            keyList.add(segIt.next());
        }
        return keyList;
    }

    /**
     * Exposes the live queue, not a copy; adding to it directly skips the listener removal that
     * addToNeighborHoodQueue performs.
     */
    public ArrayBlockingQueue<TileNeighborhood> getNeighborHoodQueue() {
        return neighborHoodQueue;
    }

    /**
     * Computes geometry for every key present when the snapshot is taken; elapsed time is printed
     * in whole seconds, so 1,999 ms prints 1.
     */
    private void initGeometry() {
        System.out.print("Geometry calculation started...");
        long start = System.currentTimeMillis();

        List<IDPair> keyList = this.getKeyList();

        Iterator<IDPair> keyIt = keyList.iterator();
        while (keyIt.hasNext()) {
            IDPair currentkey = keyIt.next();
            Segment current = segments.get(currentkey);
            calcGeometry(current);
        }
        long end = System.currentTimeMillis();
        long time = (end - start) / 1000;
        System.out.println("finished! in: " + time + " s");
    }

    /**
     * Builds the segment's outline as the union of one 1x1 rectangle per member pixel at (id1,
     * id2); Area.add merges touching squares, so pixels (0,0) and (1,0) become one 2x1 rectangle.
     * A segment without members gets an empty Area.
     */
    public void calcGeometry(Segment segment) {
        Area segArea = new Area();
        for (IDPair member : segment.getMembers()) {
            Area pixelSurface = new Area(new Rectangle(member.id1, member.id2, 1, 1));
            segArea.add(pixelSurface);
        }
        segment.setSegArea(segArea);

    }

    /**
     * this method is informed by the Event, that a tile/neighborhood is finished
     * and computes the next level of neighbors i.e. the next larger neighborhood
     *
     * @param event the finished segmentation
     */
    @Override
    public void segmentationReady(SegmentationEvent event) {

        // Level 1 is printed as a tile; every other level, including the global level 4, is
        // printed as a hood.
        if (event.getParallelLevel() == 1) {
            System.out.println("Tile ready: " + event.getSegmentatorID().id1 + " " + event.getSegmentatorID().id2 + "\t\t" + currentNoOfProcesses + " " + tileQueue.size() + " " + neighborHoodQueue.size());
        } else {
            System.out.println("Hood ready: " + event.getSegmentatorID().id1 + " " + event.getSegmentatorID().id2 + "\t\t" + currentNoOfProcesses + " " + tileQueue.size() + " " + neighborHoodQueue.size());
        }
        // not all corners are ready
        if (event.getParallelLevel() <= 3) {
            // Levels up to 3 broadcast the finished segmentator ID, a tile origin or window
            // position, to every neighborhood still registered as tile listener.
            this.fireTileNeighborhoodEvent(event.getSegmentatorID());
        } else {
            // Higher levels, of which the global pass uses 4, compute all geometries and then
            // notify the segmentation listeners, on the thread that called segmentationReady.
            this.initGeometry();
            this.fireSegmentationEvent();
        }
        // Every completion lowers the running count, whether the job was a tile, a neighborhood or
        // the global pass. It does so only after the neighborhoods this job completes are queued,
        // so the main loop never sees no running job and empty queues while they are still to come.
        this.currentNoOfProcesses.decrementAndGet();
    }

    /**
     * Deregisters the hood before queueing it so it receives no further positions; add throws
     * IllegalStateException when the queue already holds five entries per tile.
     */
    void addToNeighborHoodQueue(TileNeighborhood hood) {
        this.removeTileListener(hood);
        neighborHoodQueue.add(hood);
    }

    private void fireSegmentationEvent() {
        // Process listeners last to first, notifying those
        // that are interested in this event
        Object[] listeners = segListenerList.getListenerList();
        // Entries in the listener array come in (class, listener) pairs, so the loop steps by two
        // from the last pair; each listener gets its own event carrying the live segments map.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == SegmentationListener.class) {
                SegmentationEvent segmentationEvent =
                        new SegmentationEvent(this, this.segments);
                ((SegmentationListener) listeners[i + 1]).segmentationReady(segmentationEvent);
            }
        }
    }

    public void addSegmentationListener(SegmentationListener listener) {
        try {
            // EventListenerList.add throws IllegalArgumentException when the listener is not an
            // instance of the class; here that is caught and printed rather than passed on.
            segListenerList.add(SegmentationListener.class, listener);
        } catch (Exception e) {
            System.err.println("No Event available!!! addSegmentationListener()");
            e.printStackTrace();
        }
    }

    private void fireTileNeighborhoodEvent(IDPair segmentatorID) {
        // Process listeners last to first, notifying those
        // that are interested in this event
        Object[] listeners = tileListenerList.getListenerList();
        // Same pairwise walk as fireSegmentationEvent; EventListenerList replaces its array on
        // every add or remove, so a neighborhood deregistering itself through
        // addToNeighborHoodQueue while being notified does not disturb this loop.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TileNeighborhoodListener.class) {
                TileNeighborhoodEvent tileNeighborhoodEvent =
                        new TileNeighborhoodEvent(this, segmentatorID);
                ((TileNeighborhoodListener) listeners[i + 1]).neighborIsReady(tileNeighborhoodEvent);
            }
        }
    }

    public void addTileListener(TileNeighborhoodListener listener) {
        try {
            tileListenerList.add(TileNeighborhoodListener.class, listener);
        } catch (Exception e) {
            System.err.println("No Event available!!! addSegmentationListener()");
            e.printStackTrace();
        }
    }

    public void removeTileListener(TileNeighborhoodListener listener) {
        tileListenerList.remove(TileNeighborhoodListener.class, listener);
    }

    /**
     * For every segment, drops neighbor keys that no longer map to a segment, removing them
     * through the neighbor iterator; runs on the loop thread after all tile and window jobs have
     * come back and before the global pass.
     */
    private void removeNullNeighbors() {
        Iterator<IDPair> keyIterator = segments.keySet().iterator();
        while (keyIterator.hasNext()) {
            IDPair key = keyIterator.next();
            Segment segment = segments.get(key);
            Iterator<IDPair> neighborKeys = segment.getNeighbors().iterator();
            while (neighborKeys.hasNext()) {
                IDPair neighborKey = neighborKeys.next();
                Segment neighbor = segments.get(neighborKey);
                if (neighbor == null) {
                    neighborKeys.remove();
                }
            }
        }
    }

    /**
     * Builds window positions case by case, for inner tiles with extra cases for the left column,
     * the top row and the top-left tile, then for the corners and the right and bottom borders,
     * through the relative overload of initTileNeighborhood; initTileLoop calls
     * initTileNeighborhoodsAuto instead.
     */
    @Deprecated
    private void initTileNeighborhoods(Point[] tiles) {
        int maxX = image.getMaxTileX();
        int maxY = image.getMaxTileY();
        for (int i = 0; i < tiles.length; i++) {
            // inner neighborhood
            if (tiles[i].x < maxX && tiles[i].y < maxY) {

                // For inner tile (1,1) with 100-pixel tiles, neighbors[0] is (100,100), so the
                // phase-2 window is checked at (150,150) with the four tile origins (100,100),
                // (100,200), (200,100) and (200,200).
                IDPair[] neighborsLevel2 = new IDPair[4];
                neighborsLevel2[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                neighborsLevel2[1] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize + tileSize);
                neighborsLevel2[2] = new IDPair(tiles[i].x * tileSize + tileSize, tiles[i].y * tileSize);
                neighborsLevel2[3] = new IDPair(tiles[i].x * tileSize + tileSize, tiles[i].y * tileSize + tileSize);
                initTileNeighborhood(neighborsLevel2, tileSize / 2, tileSize / 2, 2);

                IDPair[] neighborsLevel3Right = new IDPair[4];
                neighborsLevel3Right[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                neighborsLevel3Right[1] = new IDPair(tiles[i + 1].x * tileSize, tiles[i].y * tileSize);
                neighborsLevel3Right[2] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize - tileSize / 2);
                neighborsLevel3Right[3] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                // Phase 3 to the right, checked at neighbors[0] + (50,0), i.e. (150,100) for tile
                // (1,1), and created with half the tile size.
                initTileNeighborhood(neighborsLevel3Right, tileSize / 2, 0, 3);

                IDPair[] neighborsLevel3Bottom = new IDPair[4];
                neighborsLevel3Bottom[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                neighborsLevel3Bottom[1] = new IDPair(tiles[i].x * tileSize, tiles[i + 1].y * tileSize);
                neighborsLevel3Bottom[2] = new IDPair(tiles[i].x * tileSize - tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                neighborsLevel3Bottom[3] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                initTileNeighborhood(neighborsLevel3Bottom, 0, tileSize / 2, 3);
                // outer neighborhood
                if (tiles[i].x == 0 && tiles[i].y > 0) {
                    // left neighborhood without top
                    IDPair[] borderNeighbors = new IDPair[2];
                    borderNeighbors[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                    borderNeighbors[1] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize + tileSize);
                    // Left column below the top row: checked at (0, y * 100) + (-50, 50) = (-50, y
                    // * 100 + 50), half a tile left of the image.
                    initTileNeighborhood(borderNeighbors, -tileSize / 2, tileSize / 2, 2);

                    IDPair[] borderNeighborsLevel3Bottom = new IDPair[3];
                    borderNeighborsLevel3Bottom[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                    borderNeighborsLevel3Bottom[1] = new IDPair(tiles[i].x * tileSize - tileSize / 2, tiles[i].y * tileSize - tileSize / 2);
                    borderNeighborsLevel3Bottom[2] = new IDPair(tiles[i].x * tileSize - tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                    initTileNeighborhood(borderNeighborsLevel3Bottom, -tileSize / 2, 0, 3);
                } else if (tiles[i].x > 0 && tiles[i].y == 0) {
                    // top without left part
                    IDPair[] borderNeighbors = new IDPair[2];
                    borderNeighbors[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                    borderNeighbors[1] = new IDPair(tiles[i].x * tileSize + tileSize, tiles[i].y * tileSize);
                    // Top row right of the first tile: checked at (x * 100, 0) + (50, -50) = (x *
                    // 100 + 50, -50), half a tile above the image.
                    initTileNeighborhood(borderNeighbors, tileSize / 2, -tileSize / 2, 2);

                    IDPair[] borderNeighborsLevel3Right = new IDPair[3];
                    borderNeighborsLevel3Right[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                    borderNeighborsLevel3Right[1] = new IDPair(tiles[i].x * tileSize - tileSize / 2, tiles[i].y * tileSize - tileSize / 2);
                    borderNeighborsLevel3Right[2] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize - tileSize / 2);
                    initTileNeighborhood(borderNeighborsLevel3Right, 0, -tileSize / 2, 3);
                } else if (tiles[i].x == 0 && tiles[i].y == 0) {
                    // top left corner
                    IDPair[] borderNeighbors = new IDPair[1];
                    borderNeighbors[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                    // Top-left tile: (0,0) + (-50,-50) puts this window beyond the image corner.
                    initTileNeighborhood(borderNeighbors, -tileSize / 2, -tileSize / 2, 2);

                    IDPair[] borderNeighbors2 = new IDPair[2];
                    borderNeighbors2[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                    borderNeighbors2[1] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize + tileSize);
                    initTileNeighborhood(borderNeighbors2, -tileSize / 2, tileSize / 2, 2);

                    IDPair[] borderNeighbors3 = new IDPair[2];
                    borderNeighbors3[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                    borderNeighbors3[1] = new IDPair(tiles[i].x * tileSize + tileSize, tiles[i].y * tileSize);
                    initTileNeighborhood(borderNeighbors3, tileSize / 2, -tileSize / 2, 2);

                    IDPair[] borderNeighborsLevel3Bottom = new IDPair[3];
                    borderNeighborsLevel3Bottom[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                    borderNeighborsLevel3Bottom[1] = new IDPair(tiles[i].x * tileSize - tileSize / 2, tiles[i].y * tileSize - tileSize / 2);
                    borderNeighborsLevel3Bottom[2] = new IDPair(tiles[i].x * tileSize - tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                    initTileNeighborhood(borderNeighborsLevel3Bottom, 0, -tileSize / 2, 3);

                    IDPair[] borderNeighborsLevel3Right = new IDPair[3];
                    borderNeighborsLevel3Right[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                    borderNeighborsLevel3Right[1] = new IDPair(tiles[i].x * tileSize - tileSize / 2, tiles[i].y * tileSize - tileSize / 2);
                    borderNeighborsLevel3Right[2] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize - tileSize / 2);
                    initTileNeighborhood(borderNeighborsLevel3Right, -tileSize / 2, 0, 3);
                }
            }
            // top right corner
            else if (tiles[i].x == maxX && tiles[i].y == 0) {
                // Top-right tile: windows are placed right of and above the last column, e.g. (x *
                // 100 + 50, -50) for 100-pixel tiles.
                IDPair[] neighbors = new IDPair[1];
                neighbors[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                initTileNeighborhood(neighbors, tileSize / 2, -tileSize / 2, 2);

                IDPair[] neighborsBot = new IDPair[2];
                neighborsBot[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                neighborsBot[1] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize + tileSize);
                initTileNeighborhood(neighborsBot, tileSize / 2, tileSize / 2, 2);

                IDPair[] borderNeighborsLevel3Top = new IDPair[3];
                borderNeighborsLevel3Top[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                borderNeighborsLevel3Top[1] = new IDPair(tiles[i].x * tileSize - tileSize / 2, tiles[i].y * tileSize - tileSize / 2);
                borderNeighborsLevel3Top[2] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize - tileSize / 2);
                initTileNeighborhood(borderNeighborsLevel3Top, 0, -tileSize / 2, 3);

                IDPair[] borderNeighborsLevel3Right = new IDPair[3];
                borderNeighborsLevel3Right[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                borderNeighborsLevel3Right[1] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize - tileSize / 2);
                borderNeighborsLevel3Right[2] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                initTileNeighborhood(borderNeighborsLevel3Right, tileSize / 2, 0, 3);

                IDPair[] borderNeighborsLevel3Bottom = new IDPair[4];
                borderNeighborsLevel3Bottom[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                borderNeighborsLevel3Bottom[1] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize + tileSize);
                borderNeighborsLevel3Bottom[2] = new IDPair(tiles[i].x * tileSize - tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                borderNeighborsLevel3Bottom[3] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                initTileNeighborhood(borderNeighborsLevel3Bottom, 0, tileSize / 2, 3);
            }
            // right border without corners
            else if (tiles[i].x == maxX && tiles[i].y < maxY) {
                IDPair[] neighbors = new IDPair[2];
                neighbors[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                neighbors[1] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize + tileSize);
                initTileNeighborhood(neighbors, tileSize / 2, tileSize / 2, 2);

                IDPair[] borderNeighborsLevel3Right = new IDPair[3];
                borderNeighborsLevel3Right[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                borderNeighborsLevel3Right[1] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize - tileSize / 2);
                borderNeighborsLevel3Right[2] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                initTileNeighborhood(borderNeighborsLevel3Right, tileSize / 2, 0, 3);

                IDPair[] borderNeighborsLevel3Bottom = new IDPair[4];
                borderNeighborsLevel3Bottom[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                borderNeighborsLevel3Bottom[1] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize + tileSize);
                borderNeighborsLevel3Bottom[2] = new IDPair(tiles[i].x * tileSize - tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                borderNeighborsLevel3Bottom[3] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                initTileNeighborhood(borderNeighborsLevel3Bottom, 0, tileSize / 2, 3);
            }
            // bottom left corner
            else if (tiles[i].x == 0 && tiles[i].y == maxY) {

                IDPair[] neighbors = new IDPair[1];
                neighbors[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                initTileNeighborhood(neighbors, -tileSize / 2, tileSize / 2, 2);

                IDPair[] neighborsBot = new IDPair[2];
                neighborsBot[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                neighborsBot[0] = new IDPair(tiles[i].x * tileSize + tileSize, tiles[i].y * tileSize);
                initTileNeighborhood(neighborsBot, tileSize / 2, tileSize / 2, 2);

                IDPair[] borderNeighborsLevel3Bottom = new IDPair[3];
                borderNeighborsLevel3Bottom[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                borderNeighborsLevel3Bottom[1] = new IDPair(tiles[i].x * tileSize - tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                borderNeighborsLevel3Bottom[2] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                initTileNeighborhood(borderNeighborsLevel3Bottom, 0, tileSize / 2, 3);

                IDPair[] borderNeighborsLevel3Right = new IDPair[4];
                borderNeighborsLevel3Right[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                borderNeighborsLevel3Right[1] = new IDPair(tiles[i].x * tileSize + tileSize, tiles[i].y * tileSize);
                borderNeighborsLevel3Right[2] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize - tileSize / 2);
                borderNeighborsLevel3Right[3] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                initTileNeighborhood(borderNeighborsLevel3Right, tileSize / 2, 0, 3);

                IDPair[] borderNeighborsLevel3Left = new IDPair[3];
                borderNeighborsLevel3Left[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                borderNeighborsLevel3Left[1] = new IDPair(tiles[i].x * tileSize - tileSize / 2, tiles[i].y * tileSize - tileSize / 2);
                borderNeighborsLevel3Left[2] = new IDPair(tiles[i].x * tileSize - tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                initTileNeighborhood(borderNeighborsLevel3Left, -tileSize / 2, 0, 3);
            }
            // bottom border without corners
            else if (tiles[i].x < maxX && tiles[i].y == maxY) {

                IDPair[] borderNeighborsLevel3Bottom = new IDPair[3];
                borderNeighborsLevel3Bottom[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                borderNeighborsLevel3Bottom[1] = new IDPair(tiles[i].x * tileSize - tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                borderNeighborsLevel3Bottom[2] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                initTileNeighborhood(borderNeighborsLevel3Bottom, 0, tileSize / 2, 3);

                IDPair[] borderNeighborsLevel3Right = new IDPair[4];
                borderNeighborsLevel3Right[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                borderNeighborsLevel3Right[1] = new IDPair(tiles[i].x * tileSize + tileSize, tiles[i].y * tileSize);
                borderNeighborsLevel3Right[2] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize - tileSize / 2);
                borderNeighborsLevel3Right[3] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                initTileNeighborhood(borderNeighborsLevel3Right, tileSize / 2, 0, 3);
            }
            // bottom right corner
            else if (tiles[i].x == maxX && tiles[i].y == maxY) {
                // Bottom-right tile: the phase-2 window at origin + (50,50) lies beyond both the
                // right and the bottom edge.
                IDPair[] neighbors = new IDPair[1];
                neighbors[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                initTileNeighborhood(neighbors, tileSize / 2, tileSize / 2, 2);

                IDPair[] borderNeighborsLevel3Right = new IDPair[3];
                borderNeighborsLevel3Right[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                borderNeighborsLevel3Right[1] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize - tileSize / 2);
                borderNeighborsLevel3Right[2] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                initTileNeighborhood(borderNeighborsLevel3Right, tileSize / 2, 0, 3);

                IDPair[] borderNeighborsLevel3Bottom = new IDPair[3];
                borderNeighborsLevel3Bottom[0] = new IDPair(tiles[i].x * tileSize, tiles[i].y * tileSize);
                borderNeighborsLevel3Bottom[1] = new IDPair(tiles[i].x * tileSize - tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                borderNeighborsLevel3Bottom[2] = new IDPair(tiles[i].x * tileSize + tileSize / 2, tiles[i].y * tileSize + tileSize / 2);
                initTileNeighborhood(borderNeighborsLevel3Bottom, 0, tileSize / 2, 3);
            }
        }
        // As in the automatic setup, out-of-image neighbor keys are pruned once every case has
        // run.
        neighborhoodIntegrityCheck();
    }
}
