package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.caldavel.istorybooks.BookActivity;
import com.caldavel.istorybooks.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, as the Android host does it (kept out of the default test run):
 * mvn -B -ntp -q test -Dtest=StartBook -Dbook=fox/content.xml [-Dportrait=true] [-Dpage=N]
 * Opens the book on a landscape screen, selects page N (0 by default), lets 2.1 s pass, prints what the screen
 * shows and saves the window as target/book.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class StartBook {

	@Test
	public void start() throws Exception {
		BookActivity activity = BookHost.open(System.getProperty("book", "fox/content.xml"),
				Boolean.getBoolean("portrait")).get();
		Gallery gallery = activity.findViewById(R.id.book);
		if (Integer.getInteger("page") != null) {
			gallery.setSelection(Integer.getInteger("page"));
		}
		// Unlike on a device, no real time passes here: the main looper's clock jumps 2.1 s and
		// runs what falls due, so a TRACK_MILLIS track has already ended.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

		TextView text = activity.findViewById(R.id.text);
		System.out.println("book: " + activity.getIntent().getStringExtra("contentUrl")
				+ (activity.isFinishing() ? " (closed)" : ""));
		System.out.println("pages: " + gallery.getCount() + ", selected: "
				+ gallery.getSelectedItemPosition());
		System.out.println("text view: " + (text == null ? "none" : (text.getVisibility() == View.VISIBLE
				? "" : "(hidden) ") + text.getText()));
		System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("player: " + BookHost.track + (BookHost.player.isPlaying() ? ", playing" : ""));

		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/book.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("window: target/book.png, " + window.getWidth() + "x" + window.getHeight());
	}

}
