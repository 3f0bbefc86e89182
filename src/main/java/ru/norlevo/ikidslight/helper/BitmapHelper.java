/*
 * Recolours a bitmap by swapping, copying or blending its red, green and blue channels, and can
 * repeat the result side by side to a new width. ChangeBitmapColor reads every pixel into one
 * row-major int array, rewrites each entry according to the mode, and copies the array into a
 * fresh ARGB_8888 bitmap. ChangeBitmapColorAndWidth runs that first, then tiles the recoloured
 * pixels across the requested width.
 */
package ru.norlevo.ikidslight.helper;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Treats red as the source hue. TO_RED and ORIGINAL_COLOR leave pixels unchanged, and every other
 * mode permutes or mixes the red, green and blue channels; the dark modes also scale them by 2/3.
 */
public class BitmapHelper {
	public static final int TO_RED = 0;
	public static final int TO_GREEN = 1;
	public static final int TO_BLUE = 2;
	public static final int TO_YELLOW = 3;
	public static final int TO_CYAN = 4;
	public static final int TO_MAGENTA = 5;
	public static final int TO_ORANGE = 6;
	public static final int TO_LIME = 7;
	public static final int TO_VIOLET = 8;
	public static final int TO_COLD = 9;
	public static final int TO_GRAY = 10;
	public static final int TO_WHITE = 11;
	
	public static final int TO_DARK_RED = 12;
	public static final int TO_DARK_GREEN = 13;
	public static final int TO_DARK_BLUE = 14;
	public static final int TO_DARK_YELLOW = 15;
	public static final int TO_DARK_CYAN = 16;
	public static final int TO_DARK_MAGENTA = 17;
	public static final int TO_DARK_ORANGE = 18;
	public static final int TO_DARK_LIME = 19;
	public static final int TO_DARK_VIOLET = 20;
	public static final int TO_DARK_COLD = 21;
	
	
	
	public static final int ORIGINAL_COLOR = -1; // original color
	
	/**
	 * Only reads from bmp. Every path, including ORIGINAL_COLOR and TO_RED, returns a newly
	 * created bitmap, which the caller then owns.
	 */
	public static Bitmap ChangeBitmapColor(Bitmap bmp, int to_color) {
		
		int bmp_width = bmp.getWidth();
		int bmp_height = bmp.getHeight();
		
		// Holds width × height pixels in rows, so pixel (x, y) lives at index y × width + x.
		int[] pixels = new int[bmp_width * bmp_height];
		
		bmp.getPixels(pixels, 0,bmp_width, 0, 0, bmp_width, bmp_height);
		
		// ORIGINAL_COLOR and TO_RED skip the loop entirely, so the array is copied out unchanged.
		if (to_color != ORIGINAL_COLOR && to_color != TO_RED) {
		
		for (int y = 0; y < bmp_height; y++) {
			for (int x = 0; x < bmp_width; x++) {
				
				int current_pixel = pixels[y * bmp_width + x];
				
				int a, r, g, b;
				
				// Alpha is passed through untouched in every mode.
				a = Color.alpha(current_pixel);
				
				r = Color.red(current_pixel);
				g = Color.green(current_pixel);
				b = Color.blue(current_pixel);
				
				// Lies halfway between red and green. For example, r = 200 and g = 100 give 200 −
				// 50 = 150. The orange, lime, violet and cold modes use it in place of a channel.
				int not_green = r - ((r-g)/2);
				
				switch (to_color) 
				{
				  case TO_GREEN:
					pixels[y * bmp_width + x] = Color.argb(a, g, r, b);
					break;
				  case TO_BLUE:
					pixels[y * bmp_width + x] = Color.argb(a, b, g, r);
					break;
				  case TO_YELLOW:
					pixels[y * bmp_width + x] = Color.argb(a, r, r, b);
					break;
				  case TO_CYAN:
					pixels[y * bmp_width + x] = Color.argb(a, g, r, r);
					break;
				  case TO_MAGENTA:
					pixels[y * bmp_width + x] = Color.argb(a, r, g, r);
					break;
				  case TO_ORANGE:
					pixels[y * bmp_width + x] = Color.argb(a, r, not_green, b);
					break;
				  case TO_LIME:
					pixels[y * bmp_width + x] = Color.argb(a, not_green, r, b);
					break;
				  case TO_VIOLET:
					pixels[y * bmp_width + x] = Color.argb(a, not_green, g, not_green);
					break;
				  case TO_COLD:
					pixels[y * bmp_width + x] = Color.argb(a, not_green, g, r);
					break;
				  case TO_GRAY:
					// r − (r − g) equals g, so gray copies green into all three channels. For
					// example, (200, 100, 50) becomes (100, 100, 100).
					pixels[y * bmp_width + x] = Color.argb(a, r - (r - g), r - (r - g), r - (r - g));
					break;
				  case TO_WHITE:
					// Moves one third of the way from red toward green and uses that value for all
					// three channels. For example, r = 200 and g = 50 give 200 − 50 = 150 in each
					// channel.
					pixels[y * bmp_width + x] = Color.argb(a, r - (r - g)/3, r - (r - g)/3, r - (r - g)/3);
					break;
					
				  case TO_DARK_RED:
					// Multiplying before dividing keeps precision in integer arithmetic. For
					// example, 200 × 2 / 3 = 133. Any channel from 0 to 255 ends in 0..170.
					pixels[y * bmp_width + x] = Color.argb(a, r*2/3, g*2/3, b*2/3);
					break;
				  case TO_DARK_GREEN:
					pixels[y * bmp_width + x] = Color.argb(a, g*2/3, r*2/3, b*2/3);
					break;
				  case TO_DARK_BLUE:
					pixels[y * bmp_width + x] = Color.argb(a, b*2/3, g*2/3, r*2/3);
					break;
				  case TO_DARK_YELLOW:
					pixels[y * bmp_width + x] = Color.argb(a, r*2/3, r*2/3, b*2/3);
					break;
				  case TO_DARK_CYAN:
					pixels[y * bmp_width + x] = Color.argb(a, g*2/3, r*2/3, r*2/3);
					break;
				  case TO_DARK_MAGENTA:
					pixels[y * bmp_width + x] = Color.argb(a, r*2/3, g*2/3, r*2/3);
					break;
				  case TO_DARK_ORANGE:
					pixels[y * bmp_width + x] = Color.argb(a, r*2/3, not_green*2/3, b*2/3);
					break;
				  case TO_DARK_LIME:
					pixels[y * bmp_width + x] = Color.argb(a, not_green*2/3, r*2/3, b*2/3);
					break;
				  case TO_DARK_VIOLET:
					pixels[y * bmp_width + x] = Color.argb(a, not_green*2/3, g*2/3, not_green*2/3);
					break;
				  case TO_DARK_COLD:
					pixels[y * bmp_width + x] = Color.argb(a, not_green*2/3, g*2/3, r*2/3);
					break;
					
				  default:
					  // unknown values keep the original pixel
					  break;
				}
				
			}
		}
		
		}
		
		// The result is always ARGB_8888, whatever the source bitmap's config.
		Bitmap result_bmp = Bitmap.createBitmap(bmp_width, bmp_height, Bitmap.Config.ARGB_8888);
		result_bmp.setPixels(pixels, 0, bmp_width, 0, 0, bmp_width, bmp_height);
		
		return result_bmp;
	}

	/**
	 * The returned bitmap keeps the source height and has width new_width.
	 */
	public static Bitmap ChangeBitmapColorAndWidth(Bitmap bmp, int to_color, int new_width) {
		
		Bitmap recoloured_bmp = ChangeBitmapColor(bmp, to_color);
		
		int bmp_width = recoloured_bmp.getWidth();
		int bmp_height = recoloured_bmp.getHeight();

		int[] pixels = new int[bmp_width * bmp_height];

		recoloured_bmp.getPixels(pixels, 0,bmp_width, 0, 0, bmp_width, bmp_height);
		
		// The intermediate bitmap is recycled once its pixels are in the array, and it is not
		// touched again.
		recoloured_bmp.recycle();
		
		Bitmap result_bmp = Bitmap.createBitmap(new_width, bmp_height, Bitmap.Config.ARGB_8888);
		
		// tile the recoloured bitmap horizontally up to the requested width
		for (int x = 0; x < new_width; x += bmp_width) {
			// The last tile is trimmed to the space left. For example, a 64-pixel image and
			// new_width 150 give tiles at x = 0, 64 and 128, and the last tile is 150 − 128 = 22
			// wide.
			int need_width = bmp_width;
			if (x + need_width >= new_width) {
				need_width = new_width - x;
			}
			
			// Offset 0 with stride bmp_width means each tile copies the leftmost need_width
			// columns of the recoloured image.
			result_bmp.setPixels(pixels, 0, bmp_width, x, 0, need_width, bmp_height);
		}
		return result_bmp;
	}
	
}
