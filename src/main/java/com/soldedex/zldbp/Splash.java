/*
 * Launch screen. On first run, a background thread extracts the zipped database from assets to
 * AppConfig.dbfile, then HomeActivity opens; later runs go straight to HomeActivity. The "first"
 * preference defaults to 1 and is set to 0 only after a successful extraction, so a failed one
 * repeats on the next launch. The worker thread reports its result through MyHandler.
 */
package com.soldedex.zldbp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.leo.util.Misc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Splash extends AppActivity {
	private static final String TAG = "SPLASH ";
	private ProgressBar pBar;
	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs there.
	 */
	MyHandler myHandler = new MyHandler();
	/**
	 * A single-thread scheduler that only initSplashAd uses.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Delay in seconds before initSplashAd opens the home screen.
	 */
	int time = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		int first = perferences.getInt("first", 1);
		 pBar = (ProgressBar) findViewById(R.id.progressBar1);
		
		if (first == 1) {
			aq = new AQuery(this);
			aq.id(R.id.tv_init).text("正在为第一次使用初始化数据...");
			//使用多线程避免页面阻塞
			new Thread(new MyThread()).start();
		} else {
		    startActivity(new Intent(Splash.this, HomeActivity.class));
		    finish();
		    overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
		}

	}

	/**
	 * 隐藏进度条，延时后进入主界面
	 */
	private void initSplashAd() {
		
		pBar.setVisibility(View.GONE);
		// Runs once on the scheduler thread after time seconds.
		scheduler.schedule(new Runnable() {  
            @Override  
            public void run() {  
            	
           	    startActivity(new Intent(Splash.this, HomeActivity.class));
         	    finish();
         	    overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);

            }  
        }, time, TimeUnit.SECONDS);  
	}

	class MyThread implements Runnable {

		@Override
		public void run() {
			Message msg = new Message();
			//解压数据文件，失败时为2，不记录已初始化，下次启动重新解压
			msg.what = unzipDb() ? 1 : 2;
			myHandler.sendMessage(msg);
		}

	}

	class MyHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
   			 // 1 means extraction succeeded and 2 means it failed.
   			 switch(msg.what)
			 {
				  case 1:
					  SharedPreferences.Editor mEditor = perferences.edit();
					  mEditor.putInt("first", 0);
					  // commit writes synchronously, so the flag is saved before the screen
					  // changes.
					  mEditor.commit();
					  //启动主界面
					  startActivity(new Intent(Splash.this, HomeActivity.class));
					  finish();
					  overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
				     break;
				  case 2:
					  Misc.showToast("初始化数据失败，请重试!");
					  // On failure, the activity closes without opening the home screen.
					  finish();
					  break;
			 } 
		}

	}
	public boolean unzipDb() {  
	    // Every zip entry is written to this one path, and each FileOutputStream truncates it, so
	    // the last entry's content is what remains.
	    String outFileName = AppConfig.dbfile;  //要解压缩出来的文件  
	    try {  
	        InputStream myInput = getAssets().open(AppConfig.dbZip); 
	        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
	        		myInput));  
	        ZipEntry ze;  
	        int size = 0;  
	        Log.v("Extract Data", TAG+outFileName);  
	  
	        while ((ze = zis.getNextEntry()) != null) {  
	            ByteArrayOutputStream byos = new ByteArrayOutputStream();  
	            final int BUFFER_SIZE = 1024;  
	            byte[] buffer = new byte[BUFFER_SIZE];   
	            // ZipEntry.getSize returns -1 when the size is unknown, which leaves the bar
	            // without a usable maximum.
	            pBar.setMax((int)ze.getSize());

				OutputStream myOutput = new FileOutputStream(outFileName);
				int count;
				// Copies in chunks of up to 1024 bytes, staged through byos, which is reset after
				// each write.
				while ((count = zis.read(buffer))!=-1) {  
	                byos.write(buffer, 0, count);  
	                byte[] bytes = byos.toByteArray(); 
	                myOutput.write(bytes);  
	                byos.reset();  
	                
				// size keeps adding up across entries and is never reset per entry.
				size += count;
				pBar.setProgress(size);

	            }  

	            myOutput.close();  
	            zis.closeEntry();  
	        }  
	        zis.close();  
	        return true;
	    } catch (IOException e) {  
	        Log.v("Extract Data", "Error EEEEE!" + e.getMessage());  
	        e.printStackTrace();  
	        return false;
	    }  
	}


}
