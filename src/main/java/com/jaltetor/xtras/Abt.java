/*
 * Shows an "About" window that embeds JavaFX content in a Swing frame. main() queues frame
 * creation on the Swing event thread, where a fresh Abt is created, its init runs, and its content
 * pane is borrowed. init adds a 480 by 320 JFXPanel and queues createScene on the JavaFX thread.
 * createScene loads the bundled abt.html into a WebView and places a button under it that opens
 * the license window through Lic. Swing objects are only touched on the Swing thread and JavaFX
 * nodes only on the JavaFX thread.
 */
package com.jaltetor.xtras;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Abt extends JApplet 
{
	private static final long serialVersionUID = -6332115438699890975L;
		private static final int JFXPANEL_WIDTH_INT = 480;
		private static final int JFXPANEL_HEIGHT_INT = 320;
		/**
		 * Each Abt has its own panel, so createScene fills the panel that its init created.
		 */
		private JFXPanel fxContainer;
        
		/**
		 * May be called from any thread, including the JavaFX thread, because all frame work is
		 * handed to the Swing event thread. The frame's content comes from a new Abt, not from the
		 * instance this is called on.
		 */
		public void main()
		{
			SwingUtilities.invokeLater(new Runnable() 
	        {
			@Override
	        public void run() 
	        {
			    JFrame frame = new JFrame("About - Is My Download Broken?");
			    frame.setIconImage(Toolkit.getDefaultToolkit().getImage(Lic.class.getResource("imdb.gif")));
			    frame.setType(Window.Type.POPUP);
			    frame.setResizable(false);
			    // Closing releases only this window, so the rest of the application keeps running.
			    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			    frame.setAlwaysOnTop(true);
			    JApplet applet = new Abt();
			    applet.init();
			    // init must run before this, so the borrowed pane already holds the JFXPanel and
			    // pack() can size the frame from its 480 by 320 preferred size.
			    frame.setContentPane(applet.getContentPane());
			    frame.pack();
			    // A null reference centres the frame on the screen.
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
	
	    // Scene nodes must be built on the JavaFX thread, so the panel stays empty until
	    // createScene has run there.
	    Platform.runLater(new Runnable() {
	        @Override
	        public void run() {
	            createScene();
	        }
	    });
	}
	
	private void createScene() {
		StackPane root = new StackPane();

	    URL url = getClass().getResource("abt.html");
		
	    Button btn = new Button("View License");
		btn.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Every click opens one more license window, and Lic.main passes the work to the
				// Swing thread.
				Lic lic = new Lic();
				lic.main();
			}
		});
		WebView web = new WebView();
		web.setContextMenuEnabled(false);
		WebEngine eng = web.getEngine();
		eng.load(url.toExternalForm());
		
		VBox vBox = new VBox();
		vBox.setSpacing(15);
		// The 10-pixel padding is at the bottom only, so the button stays off the window edge; 15
		// pixels separate the page from the button.
		vBox.setPadding(new Insets(0, 0, 10, 0));
		vBox.setAlignment(Pos.CENTER);
		vBox.getChildren().addAll(web, btn);
	    
	    root.getChildren().addAll(vBox);
	    fxContainer.setScene(new Scene(root));
	}

}
