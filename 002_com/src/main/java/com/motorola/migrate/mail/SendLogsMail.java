/*
 * Packages the app's log so it can be sent by email. checkSendLog starts a worker thread that zips
 * migrate.log from internal storage, together with reader_migrate.log when that file exists in a
 * folder on external storage. The thread then hands an email intent carrying the zip to
 * LogsNotification.showNotification.
 */
package com.motorola.migrate.mail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.ZipUtility;

import java.io.File;
import java.io.IOException;

public class SendLogsMail {
	
	private static final String TAG = FLSUtils.SummaryTag.FS_Wtr.prefix("SendLogsMail");
	private Context context;
	private String recipient = "logs@mail.example";
	
	public SendLogsMail(Context ctx ) {
		context = ctx;
	}

	public void checkSendLog() {
		FLSUtils.d(TAG, "checkSendLog()");
		final File logFile;

		logFile = new File(context.getFilesDir(), "/log/migrate.log");
		
		Thread t = new Thread(new Runnable() {

			  public void run()
			  {	
				  File logFromReader = null;
				  File fileToSend = null;
				  try {
					  // The internal log's absolute parent path is appended under external
					  // storage, so this folder mirrors that path; mkdirs creates it, and the zip
					  // is written into it as well.
					  File tempDir = new File(Environment.getExternalStorageDirectory(), logFile.getParent());
					  tempDir.mkdirs();
					  String[] files = tempDir.list();
				      if (files != null) {
				    	  for (int i = 0; i < files.length; i++) {
				    		  if(files[i].equals("reader_migrate.log"))
				    			  logFromReader = new File( tempDir.getAbsolutePath() + File.separator + files[i]);
				    	  }
				      }
			
					  if(logFile.exists()) {
						  if(logFromReader == null)
							  fileToSend = ZipUtility.compressFiles(tempDir.getAbsolutePath(), new File[]{logFile});
						  else {
							  fileToSend = ZipUtility.compressFiles(tempDir.getAbsolutePath(), new File[]{logFile, logFromReader});
							  // The reader log is deleted once it has been zipped, so a later run
							  // will not attach it again unless it is rewritten; migrate.log
							  // itself is kept.
							  logFromReader.delete();
						  }
					  }
		
					  // No notification appears when migrate.log is missing or the zip is empty.
					  if(fileToSend!= null && fileToSend.length() > 0) {
						  LogsNotification.showNotification(context,prepareMessage(fileToSend));
					  }
		
				  } catch (IOException e) {
					  FLSUtils.e(TAG, "Error sending logs - " + e.getMessage());
				  }
			  }

			private Intent prepareMessage(File file) throws IOException {
				FLSUtils.i(TAG,"Attachment file size: " + file.length());

				Intent emailIntent = new Intent();
				// SENDTO with a mailto URI restricts the choice to email apps; the zip is attached
				// as a file URI in EXTRA_STREAM.
				emailIntent
						.setAction(Intent.ACTION_SENDTO)
						.setData(Uri.fromParts("mailto", recipient, null));

				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Migrate Logs");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "do not reply");
				emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				Uri uri = Uri.fromFile(file);
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				
				return emailIntent;
			}
		});
		t.start();
	  }
}
