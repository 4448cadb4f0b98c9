package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.Gallery;

import com.caldavel.istorybooks.BookActivity;
import com.caldavel.istorybooks.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Android host's part, as Robolectric plays it: starts the book server, lets ShadowMediaPlayer
 * play any source for TRACK_MILLIS (and err in a wrong state, as a real player does), names a
 * source by its cached file, launches BookActivity with a book's contentUrl, and runs the main
 * looper while the worker threads post to it.
 */
public class BookHost {

	public static final int TRACK_MILLIS = 2000;
	/** The MediaPlayer the activity created last, and the cached file it was given last. */
	public static MediaPlayer player;
	public static String track;

	/** Starts the book server on the port of baseUrl, serving stubs/books. */
	public static void startServer() throws IOException {
		BookServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.baseUrl))
				.getPort(), new File("stubs/books"));
	}

	public static ActivityController<BookActivity> open(String contentUrl,
			boolean portrait) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		startServer();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {

			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every source reports a duration of TRACK_MILLIS and never fails to prepare,
				// unlike a real MediaPlayer, whose duration comes from the decoded file.
				return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {

			@Override
			public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
				player = mp;
				// as a real player: a call in the wrong state is an error, not a crash
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			}
		});
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {

			@Override
			public String toString(FileDescriptor fd, long offset) {
				try {
					Field field = FileDescriptor.class.getDeclaredField("fd");
					field.setAccessible(true);
					track = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd)))
							.getFileName().toString();
					return track;
				} catch (Exception e) {
					return fd.toString();
				}
			}
		});

		Intent intent = new Intent(ctx, BookActivity.class).putExtra("contentUrl",
				contentUrl).setAction(portrait ? "VIEW_PORTRAIT" : "VIEW");
		ActivityController<BookActivity> controller = Robolectric.buildActivity(
				BookActivity.class, intent).setup();
		waitForPages(controller.get());
		return controller;
	}

	/**
	 * Runs the main looper until the gallery has its pages or the activity finishes, at most 20 s;
	 * page changes are not animated, so that the looper comes to rest.
	 */
	public static void waitForPages(BookActivity activity) throws InterruptedException {
		Gallery gallery = activity.findViewById(R.id.book);
		// The real Gallery animates page changes (400 ms by default), but here the duration is set
		// to 0.
		gallery.setAnimationDuration(0);
		for (int i = 0; i < 1000 && gallery.getAdapter() == null
				&& !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

}
