/*
 * Program entry point: launch starts the JavaFX runtime and calls start on the JavaFX thread.
 * start loads BrknDwnld.fxml into a fixed-size 590 by 480 window, with its stylesheet and icon.
 */
package com.jaltetor.xtras;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class Main extends Application
{
	@Override
	public void start(Stage primaryStage)
	{
		try 
		{
			// Loading the FXML builds the node tree and also creates and initializes its
			// controller.
			AnchorPane root = FXMLLoader.load(getClass().getResource("BrknDwnld.fxml"));
			Scene scene = new Scene(root,590,480);
			scene.getStylesheets().add(getClass().getResource("BrknDwnld.css").toExternalForm());
			primaryStage.setResizable(false);
			primaryStage.setTitle("Is My Download Broken?");
			primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream("imdb.gif")));
	        primaryStage.setScene(scene);
			primaryStage.show();
		} 
		catch(Exception exp) 
		{
			// On any failure, such as a missing resource, the trace is printed and the stage is
			// never shown.
			exp.printStackTrace();
		}
	}
	
	public static void main(String[] args) 
	{
			launch(args);
	}
}
