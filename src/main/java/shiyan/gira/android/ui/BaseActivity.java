/*
 * Registers each activity with the app manager when it is created and removes it when it is
 * destroyed, so subclasses get this bookkeeping by calling super. It also offers helpers to read
 * screen metrics into a shared Screen object, to log memory figures and to finish the activity
 * from a back button.
 */
package shiyan.gira.android.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import shiyan.gira.android.AppManager;
import shiyan.gira.android.utils.Screen;

public class BaseActivity extends Activity{
	public Screen screen;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        //注册Activity到应用程序管理器中
        AppManager.getAppManager().addActivity(this);
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        //从应用程序管理器中移除当前Activity
        AppManager.getAppManager().finishActivity(this);
    }
	
	/**
	 * Logs the ActivityManager memory figures; availMem >> 10 turns bytes into kilobytes, e.g.
	 * 2097152 bytes prints 2048k.
	 */
	private void displayBriefMemory() { 
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE); 
         
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo(); 
        activityManager.getMemoryInfo(info); 
        System.out.println("系统剩余内存:" + (info.availMem >> 10) + "k"); 
        System.out.println("系统是否处于低内存运行：" + info.lowMemory); 
        System.out.println("当系统剩余内存低于" + info.threshold + "时就看成低内存运行"); 
    } 
	
	/**
	 * Creates screen on the first call and overwrites its height, width, density and dpi on every
	 * call; on any exception the trace is printed and screen keeps its earlier values, or stays
	 * null if it was never created.
	 */
	public void getScreen(){
		try{
			DisplayMetrics metric = new DisplayMetrics();
			if(metric!=null){
			   getWindowManager().getDefaultDisplay().getMetrics(metric);
			   if(screen==null) screen=new Screen();
			   screen._H = metric.heightPixels;
			   screen._W = metric.widthPixels;
			   screen.density = metric.density;
			   screen.densityDpi = metric.densityDpi;
			}
		  }catch(Exception ex){
			  ex.printStackTrace();
		  }
	}
		
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	       return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Meant for a layout onClick; finishing the activity leads to onDestroy, which removes it from
	 * the app manager.
	 */
	public void onBack(View v){
		finish();
	}
}
