/*
 * Decodes images from files, streams or byte arrays into Bitmaps, downsampling large ones, and
 * transforms Bitmaps by rotating, cropping to a square or scaling. Decoding reads the image twice:
 * a bounds-only pass fills outWidth and outHeight, an inSampleSize is derived from them, and a
 * second pass decodes the pixels at that reduced size. The path and stream overloads lead into
 * decodeFile(File, int) or decodeByteArray, and missing files or IOExceptions give null. rotate
 * and makeSquareAndRotate recycle their input, so callers must use only the returned Bitmap.
 */
package ru.norlevo.ikidslight.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ImageHelper {
	private static final String TAG = ImageHelper.class.getSimpleName();
	public static final int AVATAR_IMAGE_SIZE = 200;
	/**
	 * Default target side in pixels used by decodeFile(File).
	 */
	public static final int IMAGE_SIZE = 1024;
	
	/**
	 * Returns null when the path does not exist; otherwise decodes with the IMAGE_SIZE target.
	 */
	public static Bitmap decodeFile (String image_path) {
	    File f = new File(image_path);
	    if (f.exists()) {
	    	return decodeFile(f);
	    }
	    else {
	    	return null;
	    }
	}
	
	public static Bitmap decodeFile (String image_path, int requiredSize) {
	    File f = new File(image_path);
	    if (f.exists()) {
	    	return decodeFile(f, requiredSize);
	    }
	    else {
	    	return null;
	    }
	}
	
	public static Bitmap decodeFile (File f) {
		return decodeFile(f, IMAGE_SIZE);
	}
	
	//decodes image and scales it to reduce memory consumption
	public static Bitmap decodeFile (File f, int requiredSize) {
	    Bitmap b = null;
	    try {
	    	//Decode image size
	        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
	        boundsOptions.inJustDecodeBounds = true;
	        boundsOptions.inPurgeable= true; // will have a soft reference for the bitmap data so that garbage collection can reclaim them when needed by the system
	        
	        // This pass returns no Bitmap because inJustDecodeBounds is set, and it consumes the
	        // stream, so a new stream is opened for the second pass.
	        FileInputStream fis = new FileInputStream(f);
	        BitmapFactory.decodeStream(fis, null, boundsOptions);
	        fis.close();

	        int scale = 1;
	        // Scaling applies only when both sides exceed requiredSize, and the factor is the
	        // longer side divided by requiredSize, rounded down. For example, 3000x2000 with 1024
	        // gives 2.93 and a scale of 2, while 1500x800 keeps scale 1 because 800 does not
	        // exceed 1024.
	        if (boundsOptions.outHeight > requiredSize && boundsOptions.outWidth > requiredSize) {
	        	scale = (int)Math.max(Math.max((double)boundsOptions.outHeight,(double)boundsOptions.outWidth)/requiredSize, 1);
	        	if (scale == 0) {
	        		scale = 1;
	        	}
	        }

	        //Decode with inSampleSize for scaling
	        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	        decodeOptions.inSampleSize = scale;
	        decodeOptions.inDither = false;
	        decodeOptions.inPurgeable = true;
	        decodeOptions.inInputShareable = true;
	        
	        fis = new FileInputStream(f);
	        b = BitmapFactory.decodeStream(fis, null, decodeOptions);
	        fis.close();
	        }
	    catch (IOException e) {
	    	// A missing or unreadable file ends here and null is returned.
	    	Log.d(TAG, "IOException while decodeFile");
	    }
	    return b;
	}

	public static Bitmap decodeStream(InputStream inputStream, int requiredSize) {
		Bitmap b = null;
		try {
			// The whole stream is buffered in memory because both decoding passes need the data
			// from its start; the caller's stream is closed by this method.
			byte[] bufferOfImage = IOUtils.toByteArray(inputStream);
			inputStream.close();
			b = decodeByteArray(bufferOfImage, requiredSize);
		} catch (IOException e) {
			Log.d(TAG, "IOException");
		}                   
		return b;
	}
	
	//decodes image without scaling
	public static Bitmap decodeFileSimple (File f) {
		Bitmap b = null;
		try {	        
			FileInputStream fis = new FileInputStream(f);
	        // Decodes at full size with no sampling; the result is null on IOException.
	        b = BitmapFactory.decodeStream(fis);
	        fis.close();
		}
		catch (IOException e) {
			Log.d(TAG, "IOException while decodeFile");
		}                   
		return b;
	}
	
	public static Bitmap decodeByteArray (byte[] byteArray, int requiredSize) {
 		//Decode image size
 		BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
 		boundsOptions.inJustDecodeBounds = true;
 		boundsOptions.inPurgeable= true; // will have a soft reference for the bitmap data so that garbage collection can reclaim them when needed by the system
 		BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, boundsOptions);
 		int scale = 1;
 		if (boundsOptions.outHeight > requiredSize && boundsOptions.outWidth > requiredSize) {
 			// Unlike decodeFile, adding 0.999 before truncating rounds the factor up except for
 			// exact multiples: 3000 over 1024 is 2.93, giving 3, while 2048 over 1024 gives
 			// exactly 2.
 			scale = (int)(Math.max(Math.max((double)boundsOptions.outHeight,(double)boundsOptions.outWidth)/requiredSize, 1.0)+0.999);
 			if (scale == 0) {
 				scale = 1;
 			}
 		}
 		//Decode with inSampleSize for scaling
 		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
 		decodeOptions.inSampleSize = scale;
 		decodeOptions.inDither = false;
 		decodeOptions.inPurgeable = true;
 		decodeOptions.inInputShareable = true;
 		// 32 KB scratch buffer handed to the decoder.
 		decodeOptions.inTempStorage = new byte[32 * 1024];
 		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, decodeOptions);
 	}
 	
 	public static Bitmap rotate(Bitmap input, float rotateDegrees) {

 		// Get Bitmap dimensions
 		int w = input.getWidth();
 		int h = input.getHeight();
 		Matrix matrix = new Matrix();
 		matrix.postRotate(rotateDegrees);

 		// Filtering is on; a 90-degree turn of a 400x300 bitmap returns 300x400.
 		Bitmap rotatedBitmap = Bitmap.createBitmap(input, 0, 0, w, h, matrix, true);
 		// The input is recycled here, so callers must not draw or read it afterwards.
 		input.recycle();
 		return rotatedBitmap;
 	}

    public static Bitmap makeSquareAndRotate(Bitmap input, float rotateDegrees, int translateHorizontal, int translateVertical, boolean isTranslateVertical) {

        // Get Bitmap dimensions
        int w = input.getWidth() - translateHorizontal;
        // The crop drops translateHorizontal columns at the left and translateVertical rows at
        // both top and bottom, then takes the largest square. For example, 1280x960 with offsets 0
        // and 80 gives w 1280, h 800 and an 800 square starting at row 80.
        int h = input.getHeight() - 2 * translateVertical;
        int squareSize = Math.min(w, h);

        // Scale so the square side becomes 1024 pixels, for example 1.28 for an 800 square; the
        // negative vertical factor mirrors the image top to bottom when isTranslateVertical is
        // set.
        float sizeProportion = 1024.0f / squareSize;
        Matrix matrix = new Matrix();
        matrix.postScale(sizeProportion, (isTranslateVertical ? -sizeProportion : sizeProportion));
        matrix.postRotate(rotateDegrees);

        Bitmap rotatedBitmap = Bitmap.createBitmap(input, translateHorizontal, translateVertical, squareSize, squareSize, matrix, true);
        input.recycle();
        return rotatedBitmap;
    }
    
    public static Bitmap resize(Bitmap input, int expectedSize) {

        // Get Bitmap dimensions
        int w = input.getWidth();
        int h = input.getHeight();

        // The larger ratio makes the shorter side equal expectedSize and the longer side at least
        // that. For example, 400x200 with 100 gives max(0.25, 0.5) = 0.5 and a 200x100 result.
        // Unlike rotate, the input is not recycled.
        float sizeProportion = Math.max((float) expectedSize / w, (float) expectedSize / h);
        Matrix matrix = new Matrix();
        matrix.postScale(sizeProportion, sizeProportion);

        return Bitmap.createBitmap(input, 0, 0, w, h, matrix, true);
    }
}
