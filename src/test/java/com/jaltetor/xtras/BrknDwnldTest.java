package com.jaltetor.xtras;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the program's window as a user does, under Xvfb: each test opens a new main window
 * through Main.start.
 */
class BrknDwnldTest
{
	private Stage stage;

	@BeforeAll
	static void startToolkit()
	{
		Platform.startup(new Runnable()
		{
			@Override
			public void run()
			{
			}
		});
		Platform.setImplicitExit(false);
	}

	@BeforeEach
	void openWindow() throws Exception
	{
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

	private Node node(String id)
	{
		return stage.getScene().lookup("#" + id);
	}

	private static void onFx(Runnable job) throws Exception
	{
		FutureTask<Void> task = new FutureTask<Void>(job, null);
		Platform.runLater(task);
		task.get(30, TimeUnit.SECONDS);
	}
}
