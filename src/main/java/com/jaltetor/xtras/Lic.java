/*
 * Shows a license window in the same way as the about window: main() queues frame creation on the
 * Swing event thread, where a fresh Lic is created, its init runs, and its content pane becomes
 * the frame's content. init adds a 480 by 320 JFXPanel and queues createScene on the JavaFX
 * thread. createScene only loads the bundled LICENSE.html into a WebView, with no other controls.
 */
package com.jaltetor.xtras;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Lic extends JApplet 
{
	private static final long serialVersionUID = -6332115438699890975L;
		private static final int JFXPANEL_WIDTH_INT = 480;
		private static final int JFXPANEL_HEIGHT_INT = 320;
		/**
		 * Each Lic has its own panel, so createScene sets the scene of the panel that its init
		 * created.
		 */
		private JFXPanel fxContainer;
        
		public void main()
		{

			SwingUtilities.invokeLater(new Runnable() 
	        {
			// Silences the compiler's warnings about APIs deprecated for removal, such as JApplet,
			// used inside run.
			@SuppressWarnings("removal")
			@Override
	        public void run() 
	        {
			    JFrame frame = new JFrame("Is My Download Broken? License");
			    frame.setIconImage(Toolkit.getDefaultToolkit().getImage(Lic.class.getResource("imdb.gif")));
			    frame.setType(Window.Type.POPUP);
			    frame.setResizable(false);
			    frame.setAlwaysOnTop(true);
			    // Closing releases only this window and leaves the main application running.
			    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			    JApplet applet = new Lic();
			    // init has to run before the content pane is taken, so that pack() sees the
			    // JFXPanel's preferred size.
			    applet.init();
			    frame.setContentPane(applet.getContentPane());
			    frame.pack();
			    frame.setLocationRelativeTo(null);
			    frame.setVisible(true);
			    applet.start();
			}
		});
		}

	@Override
	public void init() 
	{

	    fxContainer = new JFXPanel();
	    fxContainer.setPreferredSize(new Dimension(JFXPANEL_WIDTH_INT, JFXPANEL_HEIGHT_INT));
	    add(fxContainer, BorderLayout.CENTER);
	
	    // Scene nodes must be created on the JavaFX thread; until then the panel shows nothing.
	    Platform.runLater(new Runnable() {
	        @Override
	        public void run() {
	            createScene();
	        }
	    });
	}

	private void createScene() {
		StackPane root = new StackPane();

	       URL url = getClass().getResource("LICENSE.html");
		WebView web = new WebView();
		// Turns off the WebView's right-click menu.
		web.setContextMenuEnabled(false);
		WebEngine eng = web.getEngine();
		// The page loads asynchronously and appears once loading is done.
		eng.load(url.toExternalForm());
	    
	       root.getChildren().addAll(web);
	       fxContainer.setScene(new Scene(root));
	}
}
