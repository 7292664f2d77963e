/*
 * Drives NativeBindings from a started game and checks what native code would receive: paths and
 * files, device facts, HTTP answers, the main thread queue, images, intents for sharing, browsing
 * and mail, dialogs, the sound thread, purchases and ads. Asynchronous answers are observed by
 * running frames until an expected native call is recorded. Checks for a call that must not happen
 * drain the queue once with runMainThreadQueue instead.
 */
package com.fenvolia.towermadness2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.InAppBilling;
import com.sun.net.httpserver.HttpServer;
import com.vungle.publisher.VunglePub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest extends TestGame
{
	@Test
	public void startRunsTheWholeLifecycle()
	{
		ActivityController<FenvoliaNativeActivity> game = TestGame.launch(null);
		assertTrue(called("NativeLog(Application onCreate)"));
		assertTrue(called("NativeLog(Starting GPGS...)") && called("NativeLog(Starting Drive...)"));
		assertNotNull(game.get().bindings());
		// Pausing, stopping and destroying pass through the activity's Drive and Play Games
		// teardown calls.
		game.pause().stop().destroy();
		assertTrue(game.get().isDestroyed());
	}

	@Test
	public void filesAreWrittenWhereTheGameLooks() throws Exception
	{
		NativeBindings bindings = TestGame.start().bindings();
		String docs = bindings.documentsDirectory();
		// createDirectory makes both levels at once.
		assertTrue(bindings.createDirectory(docs + "/a/b") && new File(docs + "/a/b").isDirectory());
		assertTrue(bindings.atomicWrite(docs + "/a/b/save", "v2".getBytes()));
		assertArrayEquals("v2".getBytes(), Files.readAllBytes(new File(docs + "/a/b/save").toPath()));
		// save is now a file, so a path below it cannot be written, and atomicWrite reports false.
		assertFalse(bindings.atomicWrite(docs + "/a/b/save/x/y", "v3".getBytes()));
		// The file name part is the one expansionFileName builds for version 1.
		assertTrue(bindings.expansionPath().endsWith("/Android/obb/com.fenvolia.towermadness2/main.1.com.fenvolia.towermadness2.obb"));
	}

	@Test
	public void deviceAndAppFacts()
	{
		NativeBindings bindings = TestGame.start().bindings();
		assertEquals("1.0", bindings.appVersion());
		assertEquals(1, bindings.appVersionCode());
		// Compared with the current epoch seconds minus the same offset, within five seconds.
		assertEquals(System.currentTimeMillis() / 1000.0 - 978307200.0, bindings.timeSince2001(), 5.0);
		// 36 characters is the canonical UUID text form: 32 hex digits and four hyphens.
		assertEquals(36, bindings.createUUID().length());
		assertTrue(bindings.xDPI() > 0 && bindings.yDPI() > 0);
		assertEquals(java.util.Locale.getDefault().getLanguage(), bindings.language());
		assertFalse(bindings.dateString().isEmpty());
		assertFalse(bindings.gamepadActive());
		assertFalse(bindings.supportsES3());
	}

	@Test
	public void httpAnswersComeBackThroughTheQueue() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			// The handler echoes the method and the body, so a GET gives "GET:" and a POST of
			// "score=5" gives "POST:score=5".
			byte[] body = (ex.getRequestMethod() + ":" + new String(ex.getRequestBody().readAllBytes())).getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try
		{
			FenvoliaNativeActivity game = TestGame.start();
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// Requests run one after another; a negative rid gets no callback.
			game.bindings().HTTPRequest(url + "/echo", -1);
			game.bindings().HTTPRequest(url + "/echo", 1);
			// Results read (rid, error, body), and a success has a null error.
			frames(game, "HTTPRequestResult(1,null,GET:)");
			// By the time request 1 has answered, request -1, sent before it, has run too, yet it
			// produced no result call.
			assertFalse(called("HTTPRequestResult(-1,null,GET:)"));
			game.bindings().HTTPRequestPOST(url + "/echo", 2, "score=5");
			frames(game, "HTTPRequestResult(2,null,POST:score=5)");
			game.bindings().HTTPRequest(url + "/missing", 3);
			// No context serves /missing, so the server answers 404. The error text names the URL
			// and the body is null.
			frames(game, "HTTPRequestResult(3,File not found: " + url + "/missing,null)");
			game.bindings().HTTPRequest("no url", 4);
			// A malformed URL is reported the same way, with the exception's name and message.
			frames(game, "HTTPRequestResult(4,MalformedURLException: no protocol: no url,null)");
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void mainThreadQueueRunsInOrderAndKeepsWhatAFailureLeft() throws Exception
	{
		NativeBindings bindings = TestGame.start().bindings();
		StringBuilder ran = new StringBuilder();
		// Enqueued from another thread and joined, so task a is queued before the two tasks below.
		Thread producer = new Thread(() -> bindings.addMainThreadTask(() -> ran.append("a")));
		producer.start();
		producer.join();
		bindings.addMainThreadTask(() -> { throw new IllegalStateException("b"); });
		bindings.addMainThreadTask(() -> ran.append("c"));
		try
		{
			// The throwing task b propagates out of runMainThreadQueue after a has run.
			bindings.runMainThreadQueue();
		}
		catch (IllegalStateException e)
		{
		}
		// Only a ran in that pass; c, queued after b, did not.
		assertEquals("a", ran.toString());
		ran.setLength(0);
		try
		{
			bindings.runMainThreadQueue();
		}
		catch (IllegalStateException e)
		{
		}
		assertEquals("", ran.toString());
	}

	/**
	 * Robolectric's native graphics mode decodes bitmaps from the actual JPEG bytes.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void uploadJPEGGivesTheImageSize() throws Exception
	{
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// An all-black 48 by 32 JPEG encoded by ImageIO. uploadJPEG must report those dimensions.
		ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		NativeBindings bindings = TestGame.start().bindings();
		NativeBindings.UploadResult image = bindings.uploadJPEG(jpeg.toByteArray());
		assertEquals(48, image.width);
		assertEquals(32, image.height);
		// Bytes that are not an image give null instead of a result.
		assertNull(bindings.uploadJPEG("not an image".getBytes()));
	}

	@Test
	public void sharingBrowsingAndRedeemLinks()
	{
		// Launched from a tm2 redeem link, the code after the path is handed to native code. A
		// plain launch has no code.
		FenvoliaNativeActivity game = TestGame.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tm2://redeem/ABC123"))).get();
		assertEquals("ABC123", game.bindings().checkForRedeemCode());
		assertNull(TestGame.start().bindings().checkForRedeemCode());

		game.bindings().openBrowser("https://example.com/news");
		assertEquals(Uri.parse("https://example.com/news"), shadowOf(game).getNextStartedActivity().getData());

		// A 2 by 2 screenshot, as four pixels. The '|' in the text must be gone from the shared
		// text.
		game.bindings().shareScreen(new int[4], 2, 2, "my|score", "TM2", "Share");
		// The started activity is a chooser that carries the send Intent in EXTRA_INTENT.
		Intent send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("myscore", send.getStringExtra(Intent.EXTRA_TEXT));
		// The screenshot was written to a non-empty file that the stream extra points at.
		assertTrue(new File(((Uri)send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void resetDialogQueuesResetMenusOnYesOnly()
	{
		FenvoliaNativeActivity game = TestGame.start();
		game.bindings().showResetDialoge();
		// Answering No queues nothing, so one drain is enough to show that ResetMenus was not
		// queued.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		game.bindings().runMainThreadQueue();
		assertFalse(called("ResetMenus()"));
		game.bindings().showResetDialoge();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.reset_title), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frames(game, "ResetMenus()");
	}

	@Test
	public void supportLogIsCopiedAndMailed() throws Exception
	{
		FenvoliaNativeActivity game = TestGame.start();
		File log = new File(game.bindings().documentsDirectory(), "game.log");
		Files.write(log.toPath(), "log line".getBytes());
		// Registers an app for ACTION_SEND of any type, so the mail Intent has somewhere to go.
		Intent send = new Intent(Intent.ACTION_SEND).setType("*/*");
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new android.content.pm.ActivityInfo();
		mail.activityInfo.packageName = "mail";
		mail.activityInfo.name = "Mail";
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(send, mail);
		game.bindings().sendSupportLog(log.getPath());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work posted by the button run before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(game).getNextStartedActivity();
		// The attachment is a copy of the log with the same bytes.
		File copy = new File(((Uri)started.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("log line", new String(Files.readAllBytes(copy.toPath())));
		assertArrayEquals(new String[] {"support@example.com"}, started.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void soundThreadMixesUntilTheGameStopsIt() throws Exception
	{
		NativeBindings bindings = TestGame.start().bindings();
		// Gives the shadow AudioTrack a minimum buffer size before the sound thread starts.
		ShadowAudioTrack.setMinBufferSize(4096);
		bindings.startSoundThread();
		// Waits up to 500 times 10 ms, five seconds, for three buffer writes.
		for (int i = 0; i < 500 && ShadowNativeBindings.audio_writes_ < 3; ++i)
		{
			Thread.sleep(10);
		}
		assertTrue(ShadowNativeBindings.audio_writes_ >= 3);
		// The thread ends once the native side stops the sound. The recorded soundThreadMain(2204)
		// call is checked after that.
		ShadowNativeBindings.stopSound();
		bindings.waitForSoundThread();
		assertTrue(called("soundThreadMain(2204)"));
	}

	@Test
	public void purchasesAnswerUnpaidUntilTheStoreGrantsThem()
	{
		FenvoliaNativeActivity game = TestGame.start();
		assertTrue(game.bindings().purchaseIAP("gems"));
		// Without a grant, the store reports the purchase as not made.
		frames(game, "IAPResult(gems,false)");
		// Granted under the store name with its suffix; restore reports it without the suffix.
		InAppBilling.grant(game, "gems_android");
		game.bindings().restoreIAPs();
		frames(game, "IAPRestoreFinished(true)");
		// IAPRestore(gems) must come directly before IAPRestoreFinished(true).
		assertEquals(ShadowNativeBindings.calls.indexOf("IAPRestore(gems)") + 1, ShadowNativeBindings.calls.indexOf("IAPRestoreFinished(true)"));
		game.bindings().purchaseIAP("gems");
		frames(game, "IAPResult(gems,true)");
	}

	@Test
	public void adsRewardOnlyACompletedView()
	{
		FenvoliaNativeActivity game = TestGame.start();
		// No ad is loaded yet, so vunglePlay starts nothing.
		assertFalse(game.bindings().vunglePlay());
		// Advancing the main looper by the load time makes an ad playable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VunglePub.kAdLoadMillis));
		assertTrue(game.bindings().vungleAdAvailable());
		assertTrue(game.bindings().vunglePlay());
		// Playing uses up the loaded ad.
		assertFalse(game.bindings().vungleAdAvailable());
		frames(game, "VungleReward()");
		ShadowNativeBindings.calls.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VunglePub.kAdLoadMillis));
		VunglePub.closeNextAdEarly();
		assertTrue(game.bindings().vunglePlay());
		shadowOf(Looper.getMainLooper()).idle();
		// Draining the queue once shows that no reward was queued.
		game.bindings().runMainThreadQueue();
		assertFalse(called("VungleReward()"));
	}
}
