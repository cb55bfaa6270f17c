/*
 * Wipes local app data and relaunches the app. logOutAfterSync runs the steps in order: it first
 * calls BYFirebaseMessagingService.Service.deleteOldFCMToken, then deletes the database, then
 * empties and removes every shared-preferences file, and last restarts. The restart must stay last
 * because it ends the process.
 */
package com.meltavex.meltavex2.logout;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.meltavex.meltavex2.firebase.BYFirebaseMessagingService;
import com.meltavex.meltavex2.persistence.db.BYDataManager;

import java.io.File;

public class LogoutHelper {
	public static void clearSharedPreferences(Context c) 
	{
	    File sharedPreferenceFile = new File(c.getFilesDir().getParent()+ "/shared_prefs/");
	    String[] sharedPreferences = sharedPreferenceFile.list();
	    for (int i = 0; i < sharedPreferences.length; i++)
	    {
	        SharedPreferences preferences = c.getSharedPreferences(sharedPreferences[i].replace(".xml", ""), Context.MODE_PRIVATE);

           // Clearing through the editor with commit writes synchronously and empties the
           // in-memory copy before the file itself is deleted below.
           preferences.edit().clear().commit();
	    }
	     try {
			Thread.sleep (1000);
		} catch (InterruptedException e) {
		}

	    for (int i = 0; i < sharedPreferences.length; i++)
	    {
	       // this finally deletes the preferences
	        new File(sharedPreferenceFile, sharedPreferences[i]).delete();
	    }
	}
	
	public static void restartApp(Context c)
	{
		Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        c.startActivity(i);
       	// Ends the current process after the launch intent is sent, so no in-memory state carries
       	// over into the new task.
       	System.exit(0);
	}
	
	public static void deleteDb(Context c)
	{
		BYDataManager dataManager = new BYDataManager(c);
		dataManager.getDatabase();
		c.deleteDatabase(BYDataManager.DATABASE_NAME);
	}

	public static void logOutAfterSync(Context c)
	{
		BYFirebaseMessagingService.Service.deleteOldFCMToken(c);
		deleteDb(c);
		clearSharedPreferences(c);
		restartApp(c);
	}
	
}
