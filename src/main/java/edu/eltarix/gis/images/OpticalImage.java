package edu.eltarix.gis.images;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.TIFFDecodeParam;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.RenderedOp;

/**
 * Holds one integer plane per input file, indexed [channel][row][column]. Every file must have
 * the first file's width and height.
 */
public class OpticalImage {

	private int[][][] imageStack;
	private int width, height;

	public OpticalImage(String[] filePath){
		int channelCount = filePath.length;

		try{
			RenderedOp temp = getImageFromTiff(filePath[0]);
			width = temp.getWidth();
			height = temp.getHeight();
			// Every channel must have the first file's size, because all planes are allocated with
			// these dimensions.
			imageStack = new int[channelCount][height][width];
			addImageToStack(temp.getAsBufferedImage(),0);

			for (int i = 1; i < channelCount; i++){
				RenderedOp channelImage = getImageFromTiff(filePath[i]);
				if (channelImage.getWidth() != width || channelImage.getHeight() != height)
					throw new IllegalArgumentException(filePath[i] + " differs in size from " + filePath[0]);
				addImageToStack(channelImage.getAsBufferedImage(),i);
			}

		}
		catch(Exception e){
			// Any failure, including a null image for an unsupported sample type, ends the
			// construction, so no image with a missing or partly filled stack is handed out.
			throw new IllegalArgumentException("Cannot load " + Arrays.toString(filePath), e);
		}
	}

	/**
	 * r, g and b are channel indices into the stack. Values are written unscaled, so they are
	 * expected to lie in 0–255.
	 */
	public BufferedImage getColorComposite(int r, int g, int b){
		BufferedImage image = new BufferedImage (width, height, BufferedImage.TYPE_INT_RGB);
		WritableRaster raster = image.getRaster();
		int[] rgb;
		for (int i=0; i<height; i++){
			for (int j=0; j<width; j++){
				rgb = new int[3];
				rgb[0] = imageStack[r][i][j];
				rgb[1] = imageStack[g][i][j];
				rgb[2] = imageStack[b][i][j];

				raster.setPixel(j, i, rgb);
			}
		}
		return image;
	}

	private void addImageToStack(RenderedImage image, int stackIndex){
		Raster imageRaster = image.getData();
		int pixelValue;
		for (int i=0; i<image.getHeight(); i++){
			for (int j=0; j<image.getWidth(); j++){
				// Only the first band of each file is kept.
				pixelValue = imageRaster.getSample(j, i, 0);
				imageStack[stackIndex][i][j] = pixelValue;
			}
		}
	}

	private RenderedOp getImageFromTiff(String path)
	{

		FileSeekableStream stream = null;
		ParameterBlock params = null;
		TIFFDecodeParam decodeParam = null;

		//Preparation for the JAI-"tiff" operation
		try
		{
			stream = new FileSeekableStream(path);
		} catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}

		//Setup parameter block
		params = new ParameterBlock();
		params.add(stream);

		//Decode param
		decodeParam = new TIFFDecodeParam();
		decodeParam.setDecodePaletteAsShorts(true);
		params.add(decodeParam);

		//Create the image
		RenderedOp tiffImage = JAI.create("tiff", params);
		int dataType = tiffImage.getSampleModel().getDataType();

		//We must convert the image in the case of a ushort
		//TODO: Is that the right way to check the "type"
		if (dataType == DataBuffer.TYPE_BYTE){
			System.out.println("TIFF image is type byte.");
			return tiffImage;
		}
		else if (dataType == DataBuffer.TYPE_USHORT){
			System.out.println("TIFF image is type ushort.");
			// Each 16-bit value maps to its high byte: 65535 gives 255, 256 gives 1, and 255 gives
			// 0.
			byte[] tableData = new byte[(1 << 16)];
			for (int i = 0; i < (1 << 16); i++)
				tableData[i]= (byte)(i >> 8);
			LookupTableJAI table = new LookupTableJAI(tableData);
			RenderedOp lookupImage = JAI.create("lookup", tiffImage, table);
			return lookupImage;
		}
		else{
			System.out.println("TIFF image is type "+dataType+", and will not be displayed.");
			// Callers receive null for any sample type other than byte or ushort.
			return null;
		}
	}
}
