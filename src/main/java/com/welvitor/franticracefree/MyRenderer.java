/*
 * Drives a native game engine from the "DG" library inside a GLSurfaceView and relays requests to
 * ActivityPlay's handler. The first onSurfaceChanged sets the viewport, tells the engine the size
 * and runs the one-time init. Each later onDrawFrame requests the next frame, runs one engine step
 * unless rendering is paused, and sleeps to hold about 30 frames per second. The message methods
 * each post one message, and the handler's thread does the work.
 */
package com.welvitor.franticracefree;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MyRenderer implements GLSurfaceView.Renderer  {
	
	Activity mActivity;
	
	static {
		// Runs when the class is initialized, so the native methods are bound before any renderer
		// exists; if the library is missing, the load throws here.
		System.loadLibrary("DG");
	}
	
	
	public native int  AndroidLoop();

	public native void AndroidInit(int width, int height, char c0, char c1, String Computername);   

	public native void AndroidOnSurfaceChanged(int width, int height);   
	
	public native void AndroidReLoadAllTextures();
	
	/**
	 * Static timing state shared by onDrawFrame and CheckInit; a start time of 0 makes the next
	 * delta huge, so that frame never sleeps.
	 */
	static long m_StartTime = 0, m_EndTime = 0, m_DeltaTime = 0;
	public static int m_Width = 320, m_Height = 240;
	
	private boolean m_EngineInitialized;
	/**
	 * Static, so PauseRender and ResumeRender reach every instance; onDrawFrame still requests
	 * frames while this is set and only skips the engine step.
	 */
	private static boolean m_PauseRender = false;
	
	public static void PauseRender()
	{
		m_PauseRender = true;
	}
	
	public static void ResumeRender()
	{
		m_PauseRender = false;
	}
	
	
	/**
	 * The product ID travels under the Bundle key "inApp_ID", which the handler must read back
	 * with the same key.
	 */
	public void InAppProductData(String inApp_ID)
	{
		Message msg;
		Bundle bundle;	
			
		msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_INAPPPRODUCTDATA;
		
		bundle = msg.getData();
		bundle.putString( "inApp_ID", inApp_ID );		
		
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void InAppPayment(String inApp_ID)
	{
		Message msg;
		Bundle bundle;	
			
		msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_INAPPPAYMENT;
		
		bundle = msg.getData();
		bundle.putString( "inApp_ID", inApp_ID );
		
		ActivityPlay.mHandler.sendMessage(msg);
	}

	/**
	 * The timeout goes into the same Bundle as a float under "timeout", next to the URL.
	 */
	public void StartURL(String URLToStart, float timeout)
	{
		Message msg;
		Bundle bundle;				

		msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_STARTURL;

		bundle = msg.getData();
		bundle.putString( "URLToStart", URLToStart );
		bundle.putFloat("timeout", timeout);

		ActivityPlay.mHandler.sendMessage(msg);
	}


	public void OpenURL(String URLToOpen)
	{
		Message msg;
		Bundle bundle;				

		msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_OPENURL;

		bundle = msg.getData();
		bundle.putString( "URLToOpen", URLToOpen );

		ActivityPlay.mHandler.sendMessage(msg);
	}


	public void ShowDialog(String title, String message)
	{
		Message msg;
		Bundle bundle;

		msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_SHOWSIMPLEDIALOG;

		bundle = msg.getData();
		bundle.putString( "title", title );
		bundle.putString( "message", message );

		ActivityPlay.mHandler.sendMessage(msg);
	}

	public void Exit()	{
		Message msg;
		
		msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_APPFINISH;

		ActivityPlay.mHandler.sendMessage(msg);
	}

	public void EndInit()	{
		Message msg;
		
		msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_INITDIALOG_END;

		ActivityPlay.mHandler.sendMessage(msg);

	}

	/**
	 * The video name is passed as a string under "video"; the handler decides how to play it.
	 */
	public void PlayVideo(String video)	{
		Message msg;
		Bundle  bundle;				
		
		msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_STARTVIDEO;

		bundle = msg.getData();
		bundle.putString("video", video);

		ActivityPlay.mHandler.sendMessage(msg);
	}

	public void StopVideo() {
		Message msg;
		
		msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_STOPVIDEO;

		ActivityPlay.mHandler.sendMessage(msg);
	}

	public void PlayMusic(String music)	{
		Message msg;
		Bundle  bundle;				
		
		msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_PLAYMUSIC;

		bundle = msg.getData();
		bundle.putString("music", music);

		ActivityPlay.mHandler.sendMessage(msg);
	}

	public void SetMusicVolume(float vol) {
		Message msg;
		Bundle  bundle;				
			
		msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_SETMUSICVOLUME;

		bundle = msg.getData();
		bundle.putFloat("vol", vol);

		ActivityPlay.mHandler.sendMessage(msg);
	}

	public void StopMusic()	{
		Message msg;
		
		msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_STOPMUSIC;

		ActivityPlay.mHandler.sendMessage(msg);
	}    

	MyRenderer(Activity activity)	{
		mActivity = activity;
		m_EngineInitialized = false;
	}

	public String getUserName() {
		return "UserName";
	}
	
	/**
	 * Init runs once per renderer: EndInit is posted only after AndroidInit returns, and the flag
	 * is set last.
	 */
	public void CheckInit() {
		if(!m_EngineInitialized) {
			// Padded, so a locale without a country passes two spaces.
			String countryCode = mActivity.getResources().getConfiguration().locale.getCountry () + "  ";
			AndroidInit(m_Width, m_Height, countryCode.charAt(0), countryCode.charAt(1), getUserName());
			m_StartTime = 0;
            EndInit();
			m_EngineInitialized = true;
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Skips the reload on the first surface, since the engine is only initialized later in
		// onSurfaceChanged; on a recreated surface it reloads textures into the new context.
		if(m_EngineInitialized)		
			AndroidReLoadAllTextures();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		m_Width = w; m_Height = h;
		gl.glViewport(0, 0, w, h);
		// With render-when-dirty, frames come only from requestRender, which onDrawFrame calls
		// each time.
		ActivityPlay.mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		AndroidOnSurfaceChanged(w, h);
		// On the first change the engine gets the surface size before AndroidInit runs.
		CheckInit();
	}	

	@Override
	public void onDrawFrame(GL10 gl) {
		// Called before the pause check, so frames keep coming while paused and the loop resumes
		// without an outside request.
		ActivityPlay.mGLView.requestRender();
		if(!m_PauseRender) {
			AndroidLoop();
			// Keep each frame at least 33 ms long (about 30 frames per second)
			m_EndTime = System.currentTimeMillis();
			m_DeltaTime = m_EndTime - m_StartTime;
			// If a step took 20 ms, the thread sleeps 13 ms, which brings the frame to 33 ms.
			if (m_DeltaTime < 33) {
				try {
					Thread.sleep(33 - m_DeltaTime);
				} catch (java.lang.InterruptedException ex) {}
			}

			// The clock is read after the sleep, so the next delta also counts the time spent
			// outside onDrawFrame.
			m_StartTime = System.currentTimeMillis();
		}
	}	
}
