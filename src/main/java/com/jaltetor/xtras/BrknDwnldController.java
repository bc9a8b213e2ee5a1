/*
 * Backs the main window: the FXML loader injects the controls and then calls initialize, which
 * disables verifying, exporting and the output fields. Browse shows a file picker on the JavaFX
 * thread, fills in the name and readable size, and calls hash(), which starts one background
 * thread each for CRC-32, MD5, SHA-1, SHA-256 and SHA-512. Each thread passes its hex digest to
 * showDigest on the JavaFX thread, which counts the results for the current file and unlocks
 * verify and export at five. Verify picks the digest to compare from the length of the typed
 * value; export writes a read-only text report. The fields hashing and hashed are only read or
 * written on the JavaFX thread.
 */
package com.jaltetor.xtras;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.media.AudioClip;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

public class BrknDwnldController extends Main
{

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private Button btn_About;

    @FXML
    private Button btn_BrknDwnld;

    @FXML
    private Button btn_Browse;

    @FXML
    private Button btn_Export;

    @FXML
    private Label tf_Result;

    @FXML
    private TextField tf_Crc;

    @FXML
    private TextField tf_FileName;

    @FXML
    private TextField tf_FileSize;

    @FXML
    private TextField tf_Md5;

    @FXML
    private TextField tf_Sha;

    @FXML
    private TextField tf_Sha2;

    @FXML
    private TextField tf_Sha5;

    @FXML
    private TextField tf_Verify;

    @FXML
    private ProgressIndicator progress_Crc;
    
    @FXML
    private ProgressIndicator progress_Md5;
    
    @FXML
    private ProgressIndicator progress_Sha;

    @FXML
    private ProgressIndicator progress_Sha2;

    @FXML
    private ProgressIndicator progress_Sha5;

    // The file last given to hash(), and how many of its five digests are shown.
    private File hashing;
    /**
     * Reset to 0 in hash() and raised only by showDigest. Files are compared by reference, so
     * picking the same path twice still discards the digests still pending from the first pick.
     */
    private int hashed;

    @FXML
    void btnAboutclicked(ActionEvent event) 
    {
    		// Abt.main builds its window on the Swing thread, and each click opens a new one.
    		Abt about = new Abt();
    		about.main();
    }

    @FXML
    void btnBrknDwnldclicked(ActionEvent event) 
    {
    	    try
            {
	            tf_Result.setVisible(true);
	            // Trimming keeps pasted leading or trailing spaces from changing the length that
	            // the switch uses.
	            String txt = tf_Verify.getText().trim();
	
	            // The length of the entered value selects the checksum to compare with
	            switch (txt.length())
	            {
	            // Eight hex digits is the CRC-32 form written by hash() with %08x.
	            case 8:
	            		if(tf_Crc.getText().equalsIgnoreCase(txt))
	            		{
	            			showInfo(true);
	            		}
	            		else
	            		{
	            			showInfo(false);
	            		}
	            		break;
	
	            // For example, a 32-character MD5 typed in upper case still matches, because
	            // equalsIgnoreCase is used and the shown digests are lower-case hex.
	            case 32:
	            		if(tf_Md5.getText().equalsIgnoreCase(txt))
	            		{
	            			showInfo(true);
	            		}
	            		else
	            		{
	            			showInfo(false);
	            		}
	            		break;
	
	            case 40:
	                	if(tf_Sha.getText().equalsIgnoreCase(txt))
	            		{
	            			showInfo(true);
	            		}
	            		else
	            		{
	            			showInfo(false);
	            		}
	            		break;
	
	            case 64:
	            		if(tf_Sha2.getText().equalsIgnoreCase(txt))
	            		{
	            			showInfo(true);
	            		}
	            		else
	            		{
	            			showInfo(false);
	            		}
	            		break;
	
	            // SHA-512 gives 64 bytes, which is 128 hex digits.
	            case 128:
	            		if(tf_Sha5.getText().equalsIgnoreCase(txt))
	            		{
	            			showInfo(true);
	            		}
	            		else
	            		{
	            			showInfo(false);
	            		}
	            		break;
	
	            // Reached only when the field is empty or holds only whitespace.
	            case 0:
	                    tf_Result.setText("You didn't enter a value");
	                    break;
	
	            // Any other length, for example 10 characters, is rejected without a comparison.
	            default:
	            			tf_Result.setText("Bad value");
	            			break;
	            }
            }
    	    catch(Exception exp)
    	    {
    	    	// Do nothing
    	    }
    }

    @FXML
    void btnBrowseclicked(ActionEvent event) 
    {
    	// The picker runs after the click handler returns, on the JavaFX thread, where dialogs
    	// must be shown.
    	Platform.runLater(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					FileChooser filepicker = new FileChooser();
					filepicker.setTitle("Select a file");
					File file = filepicker.showOpenDialog(null);
					
					
					if(file.exists())
					{
						tf_FileName.setDisable(false);
						tf_FileSize.setDisable(false);
						
						// Old digests are cleared before hashing starts, so values from the
						// previous file never sit beside the new name.
						tf_FileName.clear();
						tf_FileSize.clear();
						
						tf_Crc.clear();
						tf_Md5.clear();
						tf_Sha.clear();
						tf_Sha2.clear();
						tf_Sha5.clear();
						
						
						tf_FileName.setText(file.getName());
						tf_FileSize.setText(getFileSize(file));
						// Returns at once; the digest fields fill in later as each thread
						// finishes.
						hash(file);
					}
				}
				catch(Exception exp)
				{
					// If user cancels do nothing
				}
				
			}
		});
		
    }

    @FXML
    void btnExportclicked(ActionEvent event) 
    {	
    		// The save dialog must be shown on the JavaFX thread.
    		Platform.runLater(new Runnable() 
    		{
			@Override
			public void run() 
			{
				try
				{
					FileChooser filepicker = new FileChooser();
					// The filter only affects what the dialog lists. The check below adds the
					// extension when it is missing, so a typed name "log" becomes "log.rtf".
					ExtensionFilter extFilter = new ExtensionFilter("IMDB log file", "*.rtf");
				    filepicker.getExtensionFilters().add(extFilter);
				    File file = filepicker.showSaveDialog(null);
				    
						if(!file.getAbsolutePath().endsWith(".rtf"))
					    {
					    		file = new File(file.getAbsolutePath()+".rtf");
					    }
						
				    // An earlier export to the same name was left read-only, so it is deleted
				    // before being written again.
				    if(file.exists())
				    {
				    		file.delete();
				    }

				    String hr = "==============================================================";
					String title = "Is My Download Broken? - A cross-platform checksum utility";
					String version = "Version 1.0";
					String copyright = "Copyright \u00A9 2014 Sam Example";
					String info = "For more info check out @ http://checksum-tool.example/";
					Date date = new Date();
					StringBuffer  buffer = new StringBuffer();
					
					// "d" and "M" print without padding. "HH" is the 24-hour clock.
					SimpleDateFormat dateformat = new SimpleDateFormat("d-M-y");
					SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm:ss");
				    // The report holds the field texts as they are shown, under a header with the
				    // date (for example "5-3-14") and the time.
				    buffer.append(hr+"\n"+title+"\n"+version+"\n"+copyright+"\n"+info+"\n"+hr+"\n\n"+"Generated on: "+dateformat.format(date)+"\t"+timeformat.format(date)+
				    			  
				    			  "\n\nFile Name: "+tf_FileName.getText()+"\nFile Size: "+tf_FileSize.getText()+
				    			  
				    			  "\n\nCRC-32: "+tf_Crc.getText()+"\n\nMd5: "+tf_Md5.getText()+"\n\nSHA-1: "+tf_Sha.getText()+
				    			  
				    			  "\n\nSHA-256: "+tf_Sha2.getText()+"\n\nSHA-512: "+tf_Sha5.getText()+"\n\n"+hr);
				    
				    file.createNewFile();
				    FileWriter writer = new FileWriter(file);
				    writer.write(buffer.toString());
				    writer.flush();
				    writer.close();
				    // Set file to read only
				    file.setReadOnly();
				}
				catch(IOException exp)
				{
					new Alert(AlertType.ERROR, "Export failed").showAndWait();
				}
				catch(Exception exp)
				{
					// Do Nothing
				}
			}
		});
    }

    @FXML
    void initialize() 
    {
    	// Verifying and exporting stay disabled until all five digests of a chosen file are
    	// shown.
    	btn_BrknDwnld.setDisable(true);
    	btn_Export.setDisable(true);
    	
    	tf_Verify.setDisable(true);
    	tf_Crc.setDisable(true);
    	tf_FileName.setDisable(true);
    	tf_FileSize.setDisable(true);
    	tf_Md5.setDisable(true);
    	tf_Sha.setDisable(true);
    	tf_Sha2.setDisable(true);
    	tf_Sha5.setDisable(true);
    }
    
    /**
     * Starts five threads. Each reads the whole file on its own and, on the JavaFX thread, fills
     * only its own field and indicator, unless another file has been chosen since. A failure in
     * one thread leaves the other fields unaffected.
     */
    private void hash(final File file)
    {	
    		// Set before any thread starts, so results still arriving for a file chosen earlier
    		// fail the identity check in showDigest.
    		hashing = file;
    		hashed = 0;
    		// Locked again for the new file until all five of its digests arrive.
    		btn_BrknDwnld.setDisable(true);
    		btn_Export.setDisable(true);
    		Thread t1 = new Thread(new Runnable() 
    		{
			@Override
			public void run() 
			{
					try
					{
						// Files.hash reads the whole file, so the file is read five times, once by
						// each thread.
						HashCode crcCode =  Files.hash(file, Hashing.crc32());
						// %08x pads with leading zeros to eight lower-case digits; for example,
						// 0x1a2b gives "00001a2b", which matches the length-8 case in
						// verification.
						String crcValue = String.format("%08x", crcCode.asInt());
				        Thread.sleep(100);
				        // Controls may only be changed on the JavaFX thread, so the result is
				        // handed back through runLater.
				        Platform.runLater(new Runnable()
				        {
				        	@Override
				        	public void run()
				        	{
				        		showDigest(file, tf_Crc, progress_Crc, crcValue);
				        	}
				        });
					}
					catch(Exception exp)
					{
						// do nothing
					}
				}
		});
		
		Thread t2 = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					HashCode md5Code =  Files.hash(file, Hashing.md5());
			        String md5Value = md5Code.toString();
			        Thread.sleep(100);
			        Platform.runLater(new Runnable()
			        {
			        	@Override
			        	public void run()
			        	{
			        		showDigest(file, tf_Md5, progress_Md5, md5Value);
			        	}
			        });
				}
				catch(Exception exp)
				{
					// do nothing
				}
					
			}
		});
		
		Thread t3 = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
					try
					{
						HashCode sha1Code =  Files.hash(file, Hashing.sha1());
				        String sha1Value = sha1Code.toString();
				        Thread.sleep(100);
				        Platform.runLater(new Runnable()
				        {
				        	@Override
				        	public void run()
				        	{
				        		showDigest(file, tf_Sha, progress_Sha, sha1Value);
				        	}
				        });
					}
					catch(Exception exp)
					{
						// do nothing
					}
				}
		});

		Thread t4 = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					HashCode sha256Code =  Files.hash(file, Hashing.sha256());
			        String sha256Value = sha256Code.toString();
			        Thread.sleep(100);
			        Platform.runLater(new Runnable()
			        {
			        	@Override
			        	public void run()
			        	{
			        		showDigest(file, tf_Sha2, progress_Sha2, sha256Value);
			        	}
			        });
				}
				catch(Exception exp)
				{
					// do nothing
				}
					
			}
		});
		
		Thread t5 = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					HashCode sha512Code =  Files.hash(file, Hashing.sha512());
			        String sha512Value = sha512Code.toString();
			        Thread.sleep(100);
			        Platform.runLater(new Runnable()
			        {
			        	@Override
			        	public void run()
			        	{
			        		showDigest(file, tf_Sha5, progress_Sha5, sha512Value);
			        	}
			        });
				}
				catch(Exception exp)
				{
					// do nothing
				}
					
			}
		});
		// Each indicator is shown before its thread starts, and only showDigest hides it again.
		t1.setName("CRC Thread");
		progress_Crc.setVisible(true);
	     t1.start();
		t2.setName("MD5 Thread");
		progress_Md5.setVisible(true);
	     t2.start();
		t3.setName("SHA-1 Thread");
		progress_Sha.setVisible(true);
	     t3.start();
		t4.setName("SHA-256 Thread");
		progress_Sha2.setVisible(true);
	     t4.start();
		t5.setName("SHA-512 Thread");
		progress_Sha5.setVisible(true);
	     t5.start();
	}
    
    /**
     * Divides by 1024 while the quotient is at least 1, up to TB. For example, 1536 bytes gives
     * "1.5 KB" and 1048576 gives "1 MB"; "#.##" keeps at most two decimals and drops trailing
     * zeros.
     */
    private String getFileSize(File file)
    {
    		double file_size = file.length();
    		String unit = " Bytes";
    		
    		if((file_size / 1024) >= 1)
    		{
    			file_size = file_size / 1024;
    			unit = " KB";
    		}
    		
    		if((file_size / 1024) >= 1)
    		{
    			file_size = file_size / 1024;
    			unit = " MB";
    		}
    		
    		if((file_size / 1024) >= 1)
    		{
    			file_size = file_size / 1024;
    			unit = " GB";
    		}
    		
    		// Nothing goes beyond TB, so 2048 TB is shown as "2048 TB".
    		if((file_size / 1024) >= 1)
    		{
    			file_size = file_size / 1024;
    			unit = " TB";
    		}

    		DecimalFormat two_dform = new DecimalFormat("#.##");
    		return(two_dform.format(file_size)+unit);
    }
    
    /**
     * Runs on the JavaFX thread when a thread of hash() has its digest. Only the file chosen last
     * is shown, and verifying and exporting are enabled once all five of its digests are there.
     */
    private void showDigest(File file, TextField field, ProgressIndicator progress, String value)
    {
    		// Compared by reference with the last file passed to hash(), so digests of an earlier
    		// pick are dropped.
    		if(file == hashing)
    		{
    			field.setDisable(false);
    			field.setText(value);
    			progress.setVisible(false);
    			hashed++;
    			// Five is the number of threads that hash() starts.
    			if(hashed == 5)
    			{
    				btn_BrknDwnld.setDisable(false);
    				btn_Export.setDisable(false);
    				tf_Verify.setDisable(false);
    			}
    		}
    }
    
    private void showInfo(boolean match)
    {
    		if(match)
    		{
	            // The sound is loaded from the resource next to Main, and a new clip is made on
	            // each match.
	            AudioClip win = new AudioClip(Main.class.getResource("win.mp3").toString());
	            win.play();
	            tf_Result.setText("Not yet broken");
    		}
    		else
    		{
                tf_Result.setText("Broken download");
    		}
    }
}
