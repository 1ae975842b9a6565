/*
 * Finds edges in a multi-band PlanarImage on a worker thread and passes the result to registered
 * listeners. The constructor that is called picks the mode: the thresholds constructor selects a
 * Canny pipeline, and the band-count constructor enhances the input and selects the region-growing
 * edge pipeline. run() executes the chosen pipeline, stores the result in edgeImage and then fires
 * an EdgeEvent carrying it, so listeners must be added before run() starts to be notified. The
 * Canny path chains Gaussian smoothing, getGradientDirection, getGradientMagnitude, non-maximum
 * suppression, two thresholds, directional gap filling and an OR across bands.
 */
package edu.eltarix.gis.segmentation;

import edu.eltarix.gis.gui.segmentation.events.EdgeEvent;
import edu.eltarix.gis.gui.segmentation.events.EdgeListener;
import edu.eltarix.gis.images.ImageProcessing;

import java.awt.RenderingHints;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.PlanarImage;
import javax.swing.event.EventListenerList;

public class EdgeDetector implements Runnable{

	private PlanarImage inputImage;
	private PlanarImage edgeImage;
	/**
	 * Lower threshold at index 0 and upper threshold at index 1; it is only read when useCanny is
	 * true, and run() then needs at least two entries.
	 */
	private double[] cannyThresholds;
	/**
	 * Number of trailing bands that getEdges treats as optical; the bands before them count as
	 * SAR.
	 */
	private int opticalBandCount;
	/**
	 * Set by whichever constructor ran; it decides which pipeline run() takes.
	 */
	private boolean useCanny;
	/**
	 * Holds the EdgeListener registrations that fireEdgeEvent notifies once run() finishes.
	 */
	private EventListenerList listenerList=new EventListenerList() ;
	private ImageProcessing imageProcessor;
	
	public EdgeDetector(PlanarImage inputImage, double[] cannyThresholds) {
		this.inputImage = inputImage;
		this.cannyThresholds = cannyThresholds;
		useCanny=true;
		
		this.imageProcessor = new ImageProcessing ();
	}
	
	/**
	 * The passed image is replaced by its enhanced version, so run() works on the enhanced image
	 * rather than the argument; cannyThresholds stays null in this mode.
	 */
	public EdgeDetector(PlanarImage inputImage, int opticalBandCount) {		
		this.opticalBandCount = opticalBandCount;
		useCanny=false;
		
		this.imageProcessor = new ImageProcessing ();
		
		this.inputImage = imageProcessor.getEnhancedImage(inputImage, 256, 0.95, true);
	}
	
	@Override
	public void run(){
		// edgeImage is assigned before fireEdgeEvent so that each EdgeEvent carries the finished
		// result; an exception inside the pipeline ends run() before any event is sent.
		if(useCanny)
			edgeImage = this.getCannyEdges(this.inputImage, cannyThresholds[0], cannyThresholds[1]);
		else
			edgeImage = this.getEdges(this.inputImage , opticalBandCount);

		fireEdgeEvent();
	}
	
	//---------------------------------------------------------------------------
	
	/*
	 * Computes the gradient direction of every band and merges the results into one image.
	 */
	public PlanarImage getEdgeDirection ( PlanarImage image ){
		
		int bandCount = image.getNumBands();
		
		PlanarImage dirImages[] = new PlanarImage [ bandCount ];
		
		ParameterBlock mergeDir = new ParameterBlock ();
		
		// One direction image is computed per band, and bandmerge stacks them in loop order, so
		// output band i holds the direction codes of input band i.
		for( int i = 0; i < bandCount; i++) {
			dirImages[i] = this.getGradientDirection ( imageProcessor.getSelectedBands ( image, new int[]{i} ));
			mergeDir.addSource( dirImages[i]);
		}
		PlanarImage dirImage = imageProcessor.getMyJAI().createNS("bandmerge", mergeDir, null);
		
		return dirImage;
	}
	
	/*
	 * Actual canny process
	 */
	public PlanarImage getCannyEdges ( PlanarImage image, double lowerThreshold, double upperThreshold ){
		
		System.out.print("Filtering... ");
		// Both the direction image and the magnitude image are taken from this smoothed image, so
		// they line up pixel for pixel.
		PlanarImage filteredImage = imageProcessor.getGaussian( image, 3, 1.f);
		System.out.println("finished!");
		
		System.out.print("Getting gradient directions... ");
		PlanarImage gradiantDirectionImage = this.getGradientDirection ( filteredImage );
		System.out.println("finished!");

		System.out.print("Getting gradient magnitude... ");
		// The 3x3 Sobel pair is used here, matching the kernels in getGradientDirection, whereas
		// getEdges uses the 5x5 pair.
		PlanarImage edgeImage = this.getGradientMagnitude ( filteredImage, false);
		System.out.println("finished!");
		
		System.out.print("Suppressing non maximum magnitudes along edge direction... ");
		PlanarImage dirMaxMagImage = this.suppressNonMaximaAlongEdgeDirection( edgeImage, gradiantDirectionImage);
		System.out.println("finished!");
		
		System.out.print("Thresholding1... ");
		// Both thresholds are applied to the same suppressed magnitudes;
		// gapFillingByThresholdMerging treats any non-zero sample of these results as passing.
		PlanarImage lowerThresholdImage = imageProcessor.getThresholdImage( dirMaxMagImage, lowerThreshold);
		System.out.println("finished!");
		
		System.out.print("Thresholding2... ");
		PlanarImage upperThresholdImage = imageProcessor.getThresholdImage( dirMaxMagImage, upperThreshold);
		System.out.println("finished!");
		
		System.out.print("Gap filling... ");
		// Weak pixels are kept only beside a strong one along its direction code; the band OR then
		// joins the per-band edges into one band, and the result is stretched to 8 bits.
		PlanarImage gapFilledImage = this.gapFillingByThresholdMerging( lowerThresholdImage, upperThresholdImage, gradiantDirectionImage);
		System.out.println("finished!");
		
		System.out.print("Edge merging... ");
		PlanarImage mergedEdgeImage = this.gapFillingByBandMerging( gapFilledImage );
		System.out.println("finished!");
		
		System.out.println("Canny Edge Detection Finished!");
		return imageProcessor.rescaleByMinMaxToNBit( mergedEdgeImage, 8);

	}
	
	/*
	 * This method calculates an edge image, that is used by the region growing
	 */
	public PlanarImage getEdges ( PlanarImage image , int optCount ){
		System.out.print("Performing edge detection...");
		int bandCount = image.getNumBands();
		// The 5x5 Sobel magnitude is computed once for all bands and then split into the SAR and
		// optical groups.
		PlanarImage edgeImage = this.getGradientMagnitude ( image, true );
		
		// Bands are ordered SAR first and optical last: with 5 bands and optCount 2, bands 0 to 2
		// are SAR and bands 3 to 4 are optical.
		int sarCount = bandCount - optCount;

		PlanarImage SAREdgeImage = null, optEdgeImage = null;
		
		if ( sarCount > 0){
			
			/*Select the sar bands*/
			int SARBands[] = new int [ sarCount ];
			for ( int i = 0; i < sarCount; i++){
				SARBands[i] = i;
			}

			SAREdgeImage = imageProcessor.getSelectedBands ( edgeImage, SARBands);

			/*extract high values to separate object from noise*/
			SAREdgeImage = imageProcessor.getThresholdImage( SAREdgeImage , 0.99d);
			
			/*check how many object pixels are in one pixels surrounding by summing all band data*/
			PlanarImage[] imagesSAR = new PlanarImage[SAREdgeImage.getNumBands()];
			
			for( int i = 0; i < sarCount; i++) {
				imagesSAR[i] = imageProcessor.getSelectedBands( SAREdgeImage, new int []{ i });
			}
			
			// bandSum adds the single-band images, so a pixel's value grows with the number of
			// bands that marked it, and the 0.9 threshold is then applied to that sum.
			SAREdgeImage = imageProcessor.bandSum( imagesSAR);
			SAREdgeImage = imageProcessor.getThresholdImage( SAREdgeImage , 0.9d);
			
			/* filter once with the convolution filter */
			SAREdgeImage = imageProcessor.convolutionFilter ( SAREdgeImage );
						
			/*remaining 1 pixels shall be extracted*/
			SAREdgeImage = imageProcessor.getThresholdImage( SAREdgeImage , 0.999d);
		}



		if ( optCount > 0){

			/*select the optical bands in reverse order*/
			int optBands[] = new int [ optCount ];
			// The loop fills optBands back to front: with bandCount 5 and sarCount 3, i=3 goes to
			// index 1 and i=4 to index 0, giving {4, 3}.
			for ( int i = sarCount; i < bandCount; i++ ){
				optBands[bandCount - i - 1] = i;
			}
			
			optEdgeImage =  imageProcessor.getSelectedBands ( edgeImage, optBands);

			/*extract high values to separate object from noise*/
			optEdgeImage = imageProcessor.getThresholdImage( optEdgeImage , 0.99d);

			/*check how many object pixels are in one pixels surrounding by summing all band data*/
			PlanarImage[] imagesOpt = new PlanarImage[optEdgeImage.getNumBands()];
			
			for( int i = 0; i < optCount; i++) {
				imagesOpt[i] = imageProcessor.getSelectedBands( optEdgeImage, new int []{ i });
			}
				
			optEdgeImage = imageProcessor.bandSum( imagesOpt);
			optEdgeImage = imageProcessor.getThresholdImage( optEdgeImage , 0.9d);

			/* filter once with the convolution filter */
			optEdgeImage = imageProcessor.convolutionFilter ( optEdgeImage );

			/*remaining 1 pixels shall be extracted*/
			optEdgeImage = imageProcessor.getThresholdImage( optEdgeImage , 0.999d);
		}
		
		
		
		/*there are no optical bands*/
		if ( optCount == 0){
			edgeImage = SAREdgeImage;
			SAREdgeImage = imageProcessor.rescaleByMinMaxToNBit( SAREdgeImage, 8);
		}
		/*there are no sar bands*/		
		else if( sarCount == 0){
			edgeImage = optEdgeImage;
			optEdgeImage = imageProcessor.rescaleByMinMaxToNBit( optEdgeImage, 8);
		}
		/*both are given*/
		else{
			// With both groups present, a pixel counts as an edge if either group marked it.
			edgeImage = imageProcessor.logicalOr ( SAREdgeImage,  optEdgeImage);
			
			SAREdgeImage = imageProcessor.rescaleByMinMaxToNBit( SAREdgeImage, 8);
			optEdgeImage = imageProcessor.rescaleByMinMaxToNBit( optEdgeImage, 8);
		}
		// Whichever branch ran, the returned edge image is stretched to 8 bits here.
		edgeImage = imageProcessor.rescaleByMinMaxToNBit( edgeImage, 8);	
		
		System.out.println(" finished!");
		return edgeImage;
		
	}
	
	/*
	 * Summery:
	 * creates  Combination of Vertical and Horizontal filter. The resulting vector has a
	 * pretty high value, if there is an edge in one or both directions.  
	 */
	public PlanarImage getGradientMagnitude( PlanarImage image, boolean is5x5 ){
		
		// The JAI gradientmagnitude operation convolves with both kernels and combines the two
		// responses per pixel as the square root of their squared sum; is5x5 only chooses which
		// kernel pair is passed.
		ParameterBlock params = new ParameterBlock();
		params.addSource(image);
		

		if( is5x5){
			params.add( imageProcessor.get5x5SobelHorizontal ());
			params.add( imageProcessor.get5x5SobelVertical ());
		}else {
			params.add( imageProcessor.get3x3SobelHorizontal ());
			params.add( imageProcessor.get3x3SobelVertical ());
		}
		
		PlanarImage edgeImage = imageProcessor.getMyJAI().createNS("gradientmagnitude", params, imageProcessor.addKernelExtension());
		
		return edgeImage;
	}
	
	/*
	 * This method returns the gradient directions for every pixel of image
	 */
	public PlanarImage getGradientDirection(PlanarImage image){

		int numBands = image.getNumBands();
		
		ParameterBlock convolParamY = new ParameterBlock();
		convolParamY.addSource(image);
		convolParamY.add(imageProcessor.get3x3SobelVertical()); //Sobel vertical
		
		// Gx and Gy must keep their signs, because atan2 uses them to pick the quadrant; the same
		// hints are used for both convolutions, so the two rasters are rendered alike.
		RenderingHints sampleHint = imageProcessor.addDataTypeDoubleRendererFromOp( image );
		PlanarImage Gy = imageProcessor.getMyJAI().createNS("convolve", convolParamY, 
				imageProcessor.addKernelExtension(sampleHint));
		
		ParameterBlock convolParamX = new ParameterBlock();
		convolParamX.addSource(image);
		convolParamX.add( imageProcessor.get3x3SobelHorizontal()); //Sobel horizontal
		
		PlanarImage Gx = imageProcessor.getMyJAI().createNS("convolve", convolParamX,
				imageProcessor.addKernelExtension( sampleHint ));
		
		// The output raster comes from the input image and receives the integer direction codes 1
		// to 4, one per band.
		WritableRaster raster = imageProcessor.createWritableRasterFromRenderedop( image );
		
		Raster gxRaster = Gx.getData();
		Raster gyRaster = Gy.getData();

		// Angles are binned in PI/8 steps. After folding into 0..PI, gx=gy=1 gives PI/4, which
		// lies between PI/8 and 3*PI/8 and yields code 2, the diagonal that the later steps
		// compare along (x-1,y-1) and (x+1,y+1).
		double comparator = Math.PI/8d;

		double minAngle = Double.POSITIVE_INFINITY;
		double maxAngle = Double.NEGATIVE_INFINITY;
		
		for ( int y = 0; y < raster.getHeight(); y++) {
			for ( int x = 0; x < raster.getWidth(); x++) {
				int[] pixel = new int[numBands];
				double[] gyPixel = new double[numBands];
				gyPixel = gyRaster.getPixel(x, y, gyPixel);
				double[] gxPixel = new double[numBands];
				gxPixel = gxRaster.getPixel(x, y, gxPixel);
			    for( int b = 0; b < numBands; b++){
					/* 
					 * the resulting angle is in radian, in the range -PI to PI
					 */
					double angle = Math.atan2( gyPixel[b], gxPixel[b] );
					
					if(angle < minAngle) minAngle = angle;
					if(angle > maxAngle) maxAngle = angle;
					
					/*
					 * only positive angles are used. No matter clock or counterclockwise.
					 */
					if ( angle < 0) angle += Math.PI;
					
					if (angle <= comparator){
						/* |	Direction 1
						 */
						pixel[b] = 1;
					} else if ( angle <= (3*comparator)){
						/*  /	Direction 2
						 */
						pixel[b] = 2;
					} else if ( angle <= (5*comparator)){
						/* -	Direction 4
						 */
						pixel[b] = 4;
					} else if ( angle <= (7*comparator)){
						/*  \	Direction 3
						 */
						pixel[b] = 3;
					} else {
						// Angles above 7*PI/8 are nearly horizontal again, so they share code 1
						// with angles near 0.
						pixel[b] = 1;
					}
			    }
				raster.setPixel(x, y, pixel);
			}
		}
		
		// The direction codes are wrapped with the input's sample and color models, so the result
		// has the same layout as the input image.
		return imageProcessor.createRenderedOpFromWritableRaster( raster, image.getSampleModel(), image.getColorModel());

	}
	
	/*
	 * This algorithm is compiled of a non-maximum suppression by edge direction.
	 */
	public PlanarImage suppressNonMaximaAlongEdgeDirection(PlanarImage gradientMagnitudeImage, PlanarImage gradientDirectionImage) {
		
		int numBands = gradientMagnitudeImage.getNumBands();

		// Neighbours are read from magRaster, the unchanged input, while results go to a separate
		// raster, so zeroing a pixel never changes the comparison for neighbours scanned later.
		WritableRaster raster = imageProcessor.createWritableRasterFromRenderedop( gradientMagnitudeImage );
		Raster magRaster = gradientMagnitudeImage.getData();
		Raster dirRaster = gradientDirectionImage.getData();

		for ( int y = 0; y < raster.getHeight(); y++) {
			for ( int x = 0; x < raster.getWidth(); x++) {
				double[] pixel = new double[numBands];
				double[] magPixel = new double[numBands];
				magPixel = magRaster.getPixel(x, y, magPixel);
				int[] dirPixel = new int[numBands];
				dirPixel = dirRaster.getPixel(x, y, dirPixel);
				
				// pixel aliases magPixel, so zeroed bands are written into that per-pixel array,
				// which is allocated fresh for each pixel.
				pixel = magPixel;

			    for( int b = 0; b < numBands; b++){
					double magLeft = 0.0d;
					double magRight = 0.0d;
					/* 
					 * read both neighbours along the direction; neighbours outside the image count as 0
					 */
					switch ( dirPixel[b] ){
						case 1:
							try { magLeft = magRaster.getSampleDouble( x - 1, y, b );
							} catch(ArrayIndexOutOfBoundsException e) {}
							try { magRight = magRaster.getSampleDouble( x + 1, y, b );
							} catch(ArrayIndexOutOfBoundsException e) {}
							break;
						case 2:
							try { magLeft = magRaster.getSampleDouble( x - 1, y - 1, b );
							} catch(ArrayIndexOutOfBoundsException e) {}
							try { magRight = magRaster.getSampleDouble( x + 1, y + 1, b );
							} catch(ArrayIndexOutOfBoundsException e) {}
							break;
						case 3:
							try { magLeft = magRaster.getSampleDouble( x - 1, y + 1, b );
							} catch(ArrayIndexOutOfBoundsException e) {}
							try { magRight = magRaster.getSampleDouble( x + 1, y - 1, b );
							} catch(ArrayIndexOutOfBoundsException e) {}
							break;
						case 4:
							try { magLeft = magRaster.getSampleDouble( x, y - 1, b );
							} catch(ArrayIndexOutOfBoundsException e) {}
							try { magRight = magRaster.getSampleDouble( x, y + 1, b );
							} catch(ArrayIndexOutOfBoundsException e) {}
							break;
					}

					// A pixel survives only if it is at least as large as both neighbours, so
					// equal values on a plateau all survive. A centre of 5 between 3 and 4 is
					// kept, while a centre of 4 beside a 5 is zeroed. A code outside 1 to 4 leaves
					// both neighbours at 0.
					if ( ( ( pixel[b] < magLeft ) || (pixel[b] < magRight ) )) {
						pixel[b] = 0;
					}
			    }
				raster.setPixel(x, y, pixel);
			}
		}
		
		return imageProcessor.createRenderedOpFromWritableRaster( raster, gradientMagnitudeImage.getSampleModel(), gradientMagnitudeImage.getColorModel());
	}
	
	/*
	 * here the lower thresholded image is going to merge with the upper one.
	 */
	public PlanarImage gapFillingByThresholdMerging ( PlanarImage lowerThresholdImage, PlanarImage upperThresholdImage, 
			PlanarImage gradientDirectionImage ){
		
		// All three images are read with the upper image's band count and raster size, so they
		// must share dimensions and band count.
		int numBands = upperThresholdImage.getNumBands();

		// The output starts empty and takes each pixel of the upper-threshold image as the scan
		// reaches it; the neighbours of strong pixels are filled on top.
		WritableRaster raster = imageProcessor.createWritableRasterFromRenderedop( upperThresholdImage );
		Raster lowerRaster = lowerThresholdImage.getData();
		Raster upperRaster = upperThresholdImage.getData();
		Raster dirRaster = gradientDirectionImage.getData();
		
		for ( int y = 0; y < raster.getHeight(); y++) {
			for ( int x = 0; x < raster.getWidth(); x++) {
				
			    int[] highPixel = new int[numBands];
			    highPixel = upperRaster.getPixel( x, y, highPixel );
			    
			    int[] dirPixel = new int[numBands];
			    dirPixel = dirRaster.getPixel( x, y, dirPixel );
			    
			    for( int b = 0; b < numBands; b++){
			    	int magLeft = 0;
			    	int magRight = 0;
			    	int uppSample = highPixel[ b ];
			    	
			    	/*copy the sample of the upper threshold image, keeping a fill from a strong
			    	 * neighbour scanned before*/
			    	raster.setSample( x, y, b, Math.max( uppSample, raster.getSample( x, y, b )));
			    	
			    	// Only strong pixels spread, and only to their two direct neighbours along the
			    	// direction code; a weak pixel set to 1 this way does not spread further,
			    	// because spreading is keyed on the upper image alone.
			    	if(uppSample > 0){
					/*	|
					 */
						switch(dirPixel[b]){
							case 1:
								// A neighbour outside the raster makes getSample throw, and the
								// catch skips only that side.
								try {
									int xIndex = x-1;
									int yIndex = y;
									magLeft = lowerRaster.getSample( xIndex, yIndex, b );
									raster.setSample( xIndex, yIndex, b, assignPixelValue(magLeft, upperRaster, xIndex, yIndex, b));
								} catch (ArrayIndexOutOfBoundsException e) {}
								try {
									int xIndex = x+1;
									int yIndex = y;
									magRight = lowerRaster.getSample( xIndex, yIndex, b );
									raster.setSample( xIndex, yIndex, b, assignPixelValue(magRight, upperRaster, xIndex, yIndex, b));
								} catch (ArrayIndexOutOfBoundsException e) {}
								break;
						/*	/
						 */
							case 2:
								try {
									int xIndex = x-1;
									int yIndex = y-1;
									magLeft = lowerRaster.getSample( xIndex, yIndex, b );
									raster.setSample( xIndex, yIndex, b, assignPixelValue(magLeft, upperRaster, xIndex, yIndex, b));
								} catch (ArrayIndexOutOfBoundsException e) {}
								try {
									int xIndex = x+1;
									int yIndex = y+1;
									magRight = lowerRaster.getSample( xIndex, yIndex, b );
									raster.setSample( xIndex, yIndex, b, assignPixelValue(magRight, upperRaster, xIndex, yIndex, b));
								} catch (ArrayIndexOutOfBoundsException e) {}
								break;
							/*	\
							 */
							case 3:
								try {
									int xIndex = x-1;
									int yIndex = y+1;
									magLeft = lowerRaster.getSample( xIndex, yIndex, b );
									raster.setSample( xIndex, yIndex, b, assignPixelValue(magLeft, upperRaster, xIndex, yIndex, b));
								} catch (ArrayIndexOutOfBoundsException e) {}
								try {
									int xIndex = x+1;
									int yIndex = y-1;
									magRight = lowerRaster.getSample( xIndex, yIndex, b );
									raster.setSample( xIndex, yIndex, b, assignPixelValue(magRight, upperRaster, xIndex, yIndex, b));
								} catch (ArrayIndexOutOfBoundsException e) {}
								break;
							/*	-
							 */
							case 4:
								try {
									int xIndex = x;
									int yIndex = y-1;
									magLeft = lowerRaster.getSample( xIndex, yIndex, b );
									raster.setSample( xIndex, yIndex, b, assignPixelValue(magLeft, upperRaster, xIndex, yIndex, b));
								} catch (ArrayIndexOutOfBoundsException e) {}
								try {
									int xIndex = x;
									int yIndex = y+1;
									magRight = lowerRaster.getSample( xIndex, yIndex, b );
									raster.setSample( xIndex, yIndex, b, assignPixelValue(magRight, upperRaster, xIndex, yIndex, b));
								} catch (ArrayIndexOutOfBoundsException e) {}
								break;
						}
			    	}
			    }
			}
		}
		
		return imageProcessor.createRenderedOpFromWritableRaster( raster, upperThresholdImage.getSampleModel(), upperThresholdImage.getColorModel() );

	}
	
	/*
	 * Merges all bands into one image by a logical or.
	 */
	public PlanarImage gapFillingByBandMerging ( PlanarImage bandStackImage ){
		
		int numBands = bandStackImage.getNumBands();
		
		// Band 0 seeds the OR chain and each further band is OR-ed into it, so the result has one
		// band; a single-band image yields just band 0.
		PlanarImage startImage = imageProcessor.getBandByCombine( bandStackImage, 0);
		for(int i = 1; i < numBands; i++){
			PlanarImage currentImage = imageProcessor.getBandByCombine( bandStackImage, i);
			ParameterBlock orParam = new ParameterBlock();
			orParam.addSource( startImage);
			orParam.addSource( currentImage);
			
			startImage = imageProcessor.getMyJAI().createNS("or", orParam, null);
		}
				
		return startImage;
	}
	
	/**
	 * Returns 1 if the neighbour passed the lower threshold or is itself strong in the upper
	 * image, else 0, so filled samples are binary whatever the input values were.
	 */
	private int assignPixelValue(int testPix, Raster raster, int x, int y, int b) {
		int pixValue=0;
		if (testPix>0 || raster.getSample(x, y, b)>0) {
			pixValue=1;
		}
		return pixValue;
	}
	
	
	
	//-----------------------------------------EVENT HANDLING-----------------------------------------------------------------------
	
	public void addEdgeListener(EdgeListener listener) {
		// Failures are only logged, so the caller is not told when registration did not happen.
		try {
			this.listenerList.add(EdgeListener.class, listener);
			System.out.println("EdgeListener successfully added to listenerList!");
		} catch (Exception e) {
			System.err.println("No Event available!!! addEdgeListener()");
			e.printStackTrace();
		}
	}
	
	private void fireEdgeEvent() {
		Object[] listeners = this.listenerList.getListenerList();
		// EventListenerList stores class and listener in alternating slots, so the loop steps by
		// two from the end and notifies the most recently added listener first; each listener gets
		// its own event holding edgeImage.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == EdgeListener.class) {
				EdgeEvent edgeEvent=new EdgeEvent(this, edgeImage);
				((EdgeListener) listeners[i + 1]).edgeReady( edgeEvent );
			}
		}
		System.out.println("EdgeEvent send!");
	}

}
