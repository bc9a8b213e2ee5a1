/*
 * Drives the program's JavaFX window end to end under a virtual display. The toolkit starts once
 * per class; before each test openWindow builds a fresh Stage through Main.start, and afterwards
 * the stage and every AWT frame are closed. Tests reach controls by CSS id through node and run UI
 * work on the FX thread through onFx, which blocks until the work is done. Native file dialogs are
 * driven by the external xdotool command in choose. browse is the shared first step for the verify
 * and export tests: it picks a small file and waits until all five checksum fields are filled.
 */
package com.jaltetor.xtras;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.google.common.hash.Hashing;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the program's window as a user does, under Xvfb: each test opens a new main window
 * through Main.start.
 */
class BrknDwnldTest
{
	/**
	 * Empty job. Platform.startup needs one, and choose queues it through onFx so that the call
	 * returns only after every job queued before it on the FX thread has run.
	 */
	private static final Runnable NOTHING = new Runnable()
	{
		@Override
		public void run()
		{
		}
	};
	/**
	 * Ids of the five checksum fields; browse gets each progress indicator's id by swapping "tf_"
	 * for "progress_", so tf_Md5 gives progress_Md5.
	 */
	private static final String[] DIGESTS = {"tf_Crc", "tf_Md5", "tf_Sha", "tf_Sha2", "tf_Sha5"};

	/**
	 * JUnit gives each test a fresh folder, so hello.txt, sized and the reports never clash across
	 * tests.
	 */
	@TempDir
	File dir;

	/**
	 * Set on the FX thread and read from the test thread; the blocking get in onFx orders the
	 * write before any read.
	 */
	private Stage stage;

	@BeforeAll
	static void startToolkit()
	{
		// Platform.startup may run only once per JVM, so it sits in @BeforeAll.
		Platform.startup(NOTHING);
		// Without this, closing the last stage in closeWindow would shut the FX platform down, and
		// the next test's runLater jobs would never run.
		Platform.setImplicitExit(false);
	}

	@BeforeEach
	void openWindow() throws Exception
	{
		// A Stage must be built on the FX thread; onFx waits until start has returned, so every
		// test begins with the window up.
		onFx(new Runnable()
		{
			@Override
			public void run()
			{
				stage = new Stage();
				new Main().start(stage);
			}
		});
	}

	@AfterEach
	void closeWindow() throws Exception
	{
		onFx(new Runnable()
		{
			@Override
			public void run()
			{
				stage.close();
			}
		});
		// The About and License pages open as Swing frames; disposing them keeps webView from
		// finding a previous test's window.
		for (Frame frame : Frame.getFrames())
		{
			frame.dispose();
		}
	}

	@Test
	void startShowsTheWindowWithVerifyAndExportDisabled()
	{
		assertTrue(stage.isShowing());
		assertEquals("Is My Download Broken?", stage.getTitle());
		assertTrue(node("btn_BrknDwnld").isDisable());
		assertTrue(node("btn_Export").isDisable());
		assertTrue(node("tf_Verify").isDisable());
	}

	@Test
	void browseShowsNameSizeAndFiveChecksums() throws Exception
	{
		browse();
		assertEquals("hello.txt", text("tf_FileName"));
		assertEquals("12 Bytes", text("tf_FileSize"));
		assertEquals("af083b2d", text("tf_Crc"));
		assertEquals("6f5902ac237024bdd0c176cb93063dc4", text("tf_Md5"));
		assertEquals("22596363b3de40b06f981fb85d82312e8c0ed511", text("tf_Sha"));
		assertEquals("a948904f2f0f479b8f8197694b30184b0d2ed1c1cd2a1ec0fb85d299a192a447", text("tf_Sha2"));
		assertEquals("db3974a97f2407b7cae1ae637c0030687a11913274d578492558e39c16c017de"
				+ "84eacdc8c62fe34ee4e12b4b1428817f09b6a2760c3f8a664ceae94d2434a593", text("tf_Sha5"));
		assertFalse(node("btn_BrknDwnld").isDisable());
		assertFalse(node("btn_Export").isDisable());
	}

	@Test
	void fileSizeTakesTheLargestUnitWithAtMostTwoDecimals() throws Exception
	{
		// getFileSize is private, so it is reached by reflection on a controller that has no
		// window.
		Method size = BrknDwnldController.class.getDeclaredMethod("getFileSize", File.class);
		size.setAccessible(true);
		BrknDwnldController controller = new BrknDwnldController();
		// Worked cases: 1023 is below 1024, so it stays in bytes; 1536/1024 = 1.5 gives "1.5 KB";
		// 1325025706/1024³ ≈ 1.234 is cut to two decimals, giving "1.23 GB".
		assertEquals("1023 Bytes", size.invoke(controller, sized(1023)));
		assertEquals("1.5 KB", size.invoke(controller, sized(1536)));
		assertEquals("1 MB", size.invoke(controller, sized(1048576)));
		assertEquals("1.23 GB", size.invoke(controller, sized(1325025706L)));
	}

	@Test
	void verifyPicksTheDigestByLengthAndIgnoresCase() throws Exception
	{
		browse();
		for (String id : DIGESTS)
		{
			// Uppercasing each shown digest checks that case is ignored; the third argument names
			// the field in a failure message.
			assertEquals("Not yet broken", verify(text(id).toUpperCase()), id);
		}
		// Forty zeros have the length of a SHA-1 hex digest but match no field.
		assertEquals("Broken download", verify("0000000000000000000000000000000000000000"));
		assertEquals("You didn't enter a value", verify("  "));
		// These 31 hex digits are one short of an MD5 digest, so they fit no digest length.
		assertEquals("Bad value", verify("6f5902ac237024bdd0c176cb93063dc"));
		assertTrue(node("tf_Result").isVisible());
		// Verify, once enabled for a second, larger file, compares with its SHA-512 too.
		File zeros = sized(1 << 28);
		// 1 << 28 is 268435456 bytes of zeros; Guava hashes the file here so that the expected
		// SHA-512 comes from outside the program.
		String sha512 = com.google.common.io.Files.asByteSource(zeros).hash(Hashing.sha512()).toString();
		choose("btn_Browse", zeros);
		// Polls for at most 3000 × 10 ms = 30 s while the button is disabled.
		for (int i = 0; i < 3000 && node("btn_BrknDwnld").isDisable(); i++)
		{
			Thread.sleep(10);
		}
		assertEquals("Not yet broken", verify(sha512));
	}

	@Test
	void exportWritesAReadOnlyReportAndAddsTheExtension() throws Exception
	{
		browse();
		// The name is given without an extension; the report is expected as report.rtf.
		choose("btn_Export", new File(dir, "report"));
		File report = new File(dir, "report.rtf");
		String written = Files.readString(report.toPath());
		assertTrue(written.contains("File Name: hello.txt\nFile Size: 12 Bytes"), written);
		for (String id : DIGESTS)
		{
			assertTrue(written.contains(": " + text(id) + "\n"), id);
		}
		// The POSIX set prints OWNER_WRITE, GROUP_WRITE and OTHERS_WRITE, so one "WRITE" check
		// covers all three.
		assertFalse(Files.getPosixFilePermissions(report.toPath()).toString().contains("WRITE"));
		// A folder named like the report stands in the way: the user is told.
		new File(dir, "folder.rtf/inside").mkdirs();
		choose("btn_Export", new File(dir, "folder"));
		// Runs on the FX thread: it takes the first window whose scene root is a DialogPane,
		// presses OK and returns the content text, or "" if no dialog is found.
		FutureTask<String> alert = new FutureTask<String>(new Callable<String>()
		{
			@Override
			public String call()
			{
				for (Window window : Window.getWindows())
				{
					if (window.getScene().getRoot() instanceof DialogPane)
					{
						DialogPane pane = (DialogPane) window.getScene().getRoot();
						((Button) pane.lookupButton(ButtonType.OK)).fire();
						return pane.getContentText();
					}
				}
				return "";
			}
		});
		Platform.runLater(alert);
		assertEquals("Export failed", alert.get(30, TimeUnit.SECONDS));
	}

	@Test
	void aboutShowsTheAboutPage() throws Exception
	{
		fire("btn_About");
		assertLoaded(webView("About - Is My Download Broken?"), "abt.html");
	}

	@Test
	void viewLicenseShowsTheLicensePage() throws Exception
	{
		fire("btn_About");
		// The About page's scene, searched below for the first node with the button style class.
		final Scene about = webView("About - Is My Download Broken?").getScene();
		onFx(new Runnable()
		{
			@Override
			public void run()
			{
				((Button) about.lookup(".button")).fire();
			}
		});
		assertLoaded(webView("Is My Download Broken? License"), "LICENSE.html");
	}

	/**
	 * Chooses a file holding "hello world" and a newline through the Browse button and waits for
	 * the five checksums, each with its progress indicator hidden again.
	 */
	private void browse() throws Exception
	{
		// Always the same name, so the expected name "hello.txt" and the "12 Bytes" size hold.
		File file = new File(dir, "hello.txt");
		Files.writeString(file.toPath(), "hello world\n");
		choose("btn_Browse", file);
		for (String id : DIGESTS)
		{
			Node progress = node(id.replace("tf_", "progress_"));
			// Waits up to 300 × 100 ms = 30 s per field, until its text is non-empty and its
			// progress indicator is hidden.
			for (int i = 0; i < 300 && (text(id).isEmpty() || progress.isVisible()); i++)
			{
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Fires the button, types the path into the file dialog it opens (the visible window of class
	 * Java that is not the main window) and presses Return.
	 */
	private void choose(String button, File file) throws Exception
	{
		fire(button);
		String dialog = "";
		// Any visible Java-class window whose name does not start with the main title is taken as
		// the dialog; the last such id wins.
		for (int i = 0; i < 300 && dialog.isEmpty(); i++)
		{
			Thread.sleep(100);
			for (String id : xdotool("search", "--onlyvisible", "--class", "Java").split("\\s+"))
			{
				if (!id.isEmpty() && !xdotool("getwindowname", id).startsWith(stage.getTitle()))
				{
					dialog = id;
				}
			}
		}
		// Retries at most 10 times, stopping once the dialog's id no longer appears in the search
		// output.
		for (int i = 0; i < 10 && xdotool("search", "--onlyvisible", "--class", "Java").contains(dialog); i++)
		{
			// The focus given to a new dialog can fall back to the root window, so the path is
			// typed again until Return closes the dialog. A "/" opens the open dialog's location
			// field: the rest of the path follows once it is up.
			xdotool("windowfocus", "--sync", dialog, "key", "ctrl+a", "type", "/");
			Thread.sleep(500);
			// substring(1) drops the leading "/", which was already typed to open the location
			// field.
			xdotool("type", "--delay", "20", file.getPath().substring(1));
			Thread.sleep(500);
			xdotool("key", "Return");
			Thread.sleep(1000);
		}
		// The handler goes on after the dialog returns; this waits until it is done.
		onFx(NOTHING);
	}

	private String verify(final String value) throws Exception
	{
		onFx(new Runnable()
		{
			@Override
			public void run()
			{
				((TextField) node("tf_Verify")).setText(value);
				((Button) node("btn_BrknDwnld")).fire();
			}
		});
		// Read after onFx returns, so the label already shows what the click handler set.
		return ((Label) node("tf_Result")).getText();
	}

	/**
	 * Waits for the visible Swing frame of that title and returns the WebView of the scene in its
	 * JFXPanel.
	 */
	private static WebView webView(String title) throws Exception
	{
		for (int i = 0; i < 300; i++)
		{
			for (Frame frame : Frame.getFrames())
			{
				if (frame.isVisible() && title.equals(frame.getTitle()))
				{
					// Expects the frame's first content component to be a JFXPanel; its scene is
					// set on the FX thread and can still be null, so the loop retries.
					Scene scene = ((JFXPanel) ((JFrame) frame).getContentPane().getComponent(0)).getScene();
					if (scene != null)
					{
						return (WebView) scene.lookup(".web-view");
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError(title + " did not open");
	}

	/**
	 * Waits until the WebView has loaded the page that its location names.
	 */
	private static void assertLoaded(final WebView web, String page) throws Exception
	{
		String loaded = "";
		for (int i = 0; i < 300 && !loaded.endsWith(page); i++)
		{
			Thread.sleep(100);
			FutureTask<String> location = new FutureTask<String>(new Callable<String>()
			{
				@Override
				public String call()
				{
					WebEngine engine = web.getEngine();
					// The location counts only once loading has succeeded; until then "" keeps the
					// poll going for up to 30 s.
					return engine.getLoadWorker().getState() == Worker.State.SUCCEEDED ? engine.getLocation() : "";
				}
			});
			Platform.runLater(location);
			loaded = location.get(30, TimeUnit.SECONDS);
		}
		assertTrue(loaded.endsWith(page), page + " not loaded");
	}

	private File sized(long length) throws Exception
	{
		File file = new File(dir, "sized");
		// Every call reuses the file named "sized"; setLength grows or cuts it to the new length
		// without writing the contents.
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.setLength(length);
		raf.close();
		return file;
	}

	private static String xdotool(String... args) throws Exception
	{
		String[] command = new String[args.length + 1];
		command[0] = "xdotool";
		System.arraycopy(args, 0, command, 1, args.length);
		// stderr is merged into the output so that error text is returned too; the output is read
		// only after the process has exited within 30 s.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		assertTrue(process.waitFor(30, TimeUnit.SECONDS), "xdotool timed out");
		return new String(process.getInputStream().readAllBytes());
	}

	private String text(String id)
	{
		return ((TextField) node(id)).getText();
	}

	private void fire(final String id) throws Exception
	{
		onFx(new Runnable()
		{
			@Override
			public void run()
			{
				((Button) node(id)).fire();
			}
		});
	}

	private Node node(String id)
	{
		// A CSS id selector; it returns null when no node has that id.
		return stage.getScene().lookup("#" + id);
	}

	private static void onFx(Runnable job) throws Exception
	{
		// get rethrows any failure of the job wrapped in ExecutionException, or times out after 30
		// s; this must not be called on the FX thread, since the queued task could not run while
		// that thread is blocked.
		FutureTask<Void> task = new FutureTask<Void>(job, null);
		Platform.runLater(task);
		task.get(30, TimeUnit.SECONDS);
	}
}
