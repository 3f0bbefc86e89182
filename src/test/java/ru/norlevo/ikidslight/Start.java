package ru.norlevo.ikidslight;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import ru.norlevo.ikidslight.ScreenElements.FolderButton;
import ru.norlevo.ikidslight.activity.MainActivity;

/**
 * The start: MainActivity launched through the launcher intent, as the README says. Prints the
 * folders on screen and any popup, and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Start {

	@Test
	public void start() throws Exception {
		MainActivity activity = Host.launch().get();
		View root = activity.getWindow().getDecorView();
		printFolders(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Popup: " + dialog.getClass().getSimpleName());
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start.png");
	}

	private static void printFolders(View view) {
		if (view instanceof FolderButton && view.isShown()) {
			System.out.println("Folder: " + ((TextView) view.findViewById(R.id.btn_text)).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printFolders(((ViewGroup) view).getChildAt(i));
		}
	}
}
