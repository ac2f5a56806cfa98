/*
 * Hosts a full-screen OpenGL game whose logic lives in the native library DG. The Java side
 * forwards lifecycle, key and touch events to native methods, and returns results such as URL
 * replies and music completion through BackFromJava. onCreate stores static references to the
 * activity, shows a splash, builds the data directory path, creates the GL view and then starts
 * unpacking the bundled zip. Only when the unpack finishes is the GL view added to the layout.
 * Music goes through one shared static MediaPlayer. Other code can drive music, dialogs and URLs
 * by posting numbered messages to the static mHandler.
 */
package com.welvitor.franticracefree;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class ActivityPlay extends Activity
implements SensorEventListener

{
    // --------------------------------------------------- STATIC MESSAGE DEFS ----
  public static final int MSG_PLAYMUSIC = 1;
  /**
   * Message codes are matched against Message.what in mHandler, and each handled code reads its
   * arguments from the message's Bundle under fixed keys.
   */
  public static final int MSG_SHOWSIMPLEDIALOG = 2;
  public static final int MSG_SHOWDIALOGFROMURL = 3;
  public static final int MSG_OPENURL = 4;
  public static final int MSG_STARTURL = 5;
  public static final int MSG_SETMUSICVOLUME = 17;
  public static final int MSG_STOPMUSIC = 18;
  public static final int MSG_APPFINISH = 19;
  public static final int MSG_INAPPPRODUCTDATA = 20;  // inapp sku details
  public static final int MSG_INAPPPAYMENT = 21;      // android inapp payments
  public static final int MSG_INITDIALOG_END = 22;    // Splash Progress control

  public static final int MSG_STARTVIDEO = 15;
  public static final int MSG_STOPVIDEO = 16;

   // Permission check
    static final int PERMISSION_STORAGE = 3;

  private static final float TWO_INV_PI = 0.63661975F;

  // -----------------------------------------------------------------------------------
   public static Context stContext = null;
     /**
      * Both this field and stContext start null and are set in onCreate. ap_AppFinish, ap_OpenURL
      * and MessageDlg rely on them, so none of these can work before the activity is created.
      */
     public static ActivityPlay m_MainActivityRef = null;

  /**
   * Absolute path of the directory the bundled zip is extracted into. It is set in onCreate before
   * PermissionStorageDone starts the unpack that reads it.
   */
  public String pathToDatas;

  static RelativeLayout.LayoutParams adsParams;
  /**
   * Root layout from R.layout.play. UnpackTask inserts the GL view at index 0, which places it
   * beneath the splash image and progress bar.
   */
  static RelativeLayout layout;
  public static MyGLSurfaceView mGLView;

  /**
   * Assigned inside the MyGLSurfaceView constructor, not here, and handed to setRenderer there.
   */
  private MyRenderer myRenderer = null;

  /**
   * Splash widgets stay visible until ap_InitDialogEnd hides them and drops these references.
   */
  private static ProgressBar m_ProgressBar = null;
  private static ImageView   m_ProgressSplash = null;


  // Music Player
  static MediaPlayer m_MusicPlayer = null;
  /**
   * One listener instance serves the prepared, error and completion callbacks of the shared
   * player.
   */
  static DGMusicPlayerListener m_MusicPlayerListener = null;
  /**
   * True only between pauseGame pausing a playing track and the next resumeGame, ap_PlayMusic or
   * ap_StopMusic. resumeGame uses it to restart only music it paused itself.
   */
  static boolean m_MusicPaused = false;


  // Jni Library
  static
  {
      // Runs when the class loads, so the library is present before any native method below is
      // called.
      System.loadLibrary("DG");
  }
  /**
   * Receives the data directory with a trailing separator, then the internal files directory with
   * a trailing separator.
   */
  public native void    AndroidSetPath(String datapath,String outpath);
  public native void    AndroidUninit();
  public native void       AndroidGameKeyDown(int keyCode);
  public native void       AndroidGameKeyUp(int keyCode);

  /**
   * Single channel for integer results sent to native code: a URL reply or -404, -601 when a track
   * completes, and fixed values from onStart, onStop, onPause and onResume.
   */
  public static native int  BackFromJava(int param);

  /**
   * Coordinates come from the MotionEvent in view pixels, together with the pointer id, so several
   * fingers can be told apart.
   */
  public static native void AndroidLButtonDown(float x,float y,int id);
  public static native void AndroidLButtonUp(float x,float y,int id);
  public static native void AndroidMove(float x,float y,int id);

  public static native void AndroidResumeAllWav();
  public static native void AndroidPauseAllWav();



    /**
     * Touches views, so it belongs on the UI thread; mHandler routes MSG_INITDIALOG_END here.
     * Nulling the fields makes repeat calls do nothing and releases the splash bitmap.
     */
    public static void 	ap_InitDialogEnd(){
        try
        {
          if(m_ProgressBar != null)
          {
            m_ProgressBar.setVisibility(View.GONE);
            m_ProgressBar = null;
          }
          if(m_ProgressSplash != null)
          {
              m_ProgressSplash.setVisibility(View.GONE);
              m_ProgressSplash.setImageBitmap(null);
              m_ProgressSplash = null;
          }
        }catch(Throwable e) {}
    }

    /**
     * The browser intent is started from stContext, which is an Activity, so no new-task flag is
     * required. Errors, such as no app able to handle the URI, are swallowed.
     */
    public static void  ap_OpenURL(String URLToOpen){
        try{
        Uri uriUrl = Uri.parse(URLToOpen);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        stContext.startActivity(launchBrowser);
        }catch(Throwable e) {}

    }
    /**
     * Reads the first line of the URL on an AsyncTask thread, parses it as an int and reports it
     * through BackFromJava. time_out is in milliseconds: mHandler turns a Bundle timeout of 2.5
     * seconds into 2500, used for both the connect and the read timeout.
     */
    public static void  ap_StartURL(String URLToStart, final float time_out){

        new AsyncTask<String, Void, Void>()
        {
            @Override
            protected Void doInBackground(String... urls)
            {
                // This stays -404 on any failure: a bad URL, a timeout, an empty body (null first
                // line) or non-numeric text.
                int ValTrigger =  -404;
                try
                {
                    URL urlObj = new URL(urls[0]);
                    URLConnection urlConnection = urlObj.openConnection();
                    urlConnection.setConnectTimeout((int)time_out);
                    urlConnection.setReadTimeout((int)time_out);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    try
                    {
                        String line = reader.readLine();
                        // "12" gives 12. " 12" or "abc" throws NumberFormatException, a
                        // RuntimeException, and the value falls back to -404.
                        if (line != null) ValTrigger = Integer.valueOf(line);
                    }
                    finally { reader.close(); }
                }
                catch (IOException | ParseException e)
                {
                    ValTrigger = -404;
                }
                catch (RuntimeException e)
                {
                    ValTrigger = -404;
                }
                catch (Exception e)
                {
                    ValTrigger = -404;
                }
                catch (Throwable e){
                    ValTrigger = -404;
                }
                // Called on the background worker thread, not the UI thread, and it always runs,
                // with the parsed value or -404.
                BackFromJava(ValTrigger);
                return null;
            }
        }.execute(URLToStart);

    }

    /**
     * Creates the player once, then reuses it for every track. reset stops whatever was playing,
     * setDataSource loads the new file, and prepareAsync returns at once; onPrepared starts
     * playback later.
     */
    public static void  ap_PlayMusic(String filename){
        try
        {
            if(m_MusicPlayer == null)
            {
                m_MusicPlayer = new MediaPlayer();
                if(m_MusicPlayerListener == null) m_MusicPlayerListener = new DGMusicPlayerListener();
                m_MusicPlayer.setOnCompletionListener(m_MusicPlayerListener);
                m_MusicPlayer.setOnPreparedListener(m_MusicPlayerListener);
                m_MusicPlayer.setOnErrorListener(m_MusicPlayerListener);
            }
            // Clearing the flag stops resumeGame from restarting a track that this call replaces.
            m_MusicPaused = false;
            // reset returns the player to the Idle state from any state, which setDataSource
            // requires.
            m_MusicPlayer.reset();
            m_MusicPlayer.setDataSource(filename);
        }
        catch(IllegalArgumentException|IllegalStateException|IOException e) {}
        catch(Throwable e){}

        try
        {
            // This has its own try so it runs even after setDataSource fails. In that case the
            // player is still Idle, prepareAsync throws IllegalStateException, and that is
            // swallowed, so nothing plays.
            m_MusicPlayer.prepareAsync();
        } catch(IllegalStateException e)
        {
        }
        catch(Throwable e){}

  }

    /**
     * The same level is applied to left and right; MediaPlayer expects values from 0.0 to 1.0.
     */
    static public void  ap_SetMusicVolume(float vol)
    {
        try
        {
            if(m_MusicPlayer != null) m_MusicPlayer.setVolume(vol, vol);
        }
        catch(Exception e) {}
        catch(Throwable e) {}
    }

    /**
     * After stop the player is in the Stopped state. The next ap_PlayMusic calls reset, so the
     * player can be reused without being recreated.
     */
    static public void  ap_StopMusic()
    {
        try
        {
          m_MusicPaused = false;
          if(m_MusicPlayer != null) m_MusicPlayer.stop();
        }
        catch(Exception e) {}
        catch(Throwable e) {}
    }

    static public class DGMusicPlayerListener
            implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
             try
             {
                // Playback does not loop, so onCompletion fires at the end of each track and
                // reports -601.
                mp.setLooping(false);
                mp.start();
             }catch(Throwable e){}
        }
        @Override
        public boolean onError (MediaPlayer mp, int what, int extra)
        {
            if(mp != null)
            {
                try
                {
                    mp.stop();
                }catch(Throwable e) {}
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call
            // onCompletion, and no -601 is sent for a failed track.
            return true;
        }
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            BackFromJava(-601);
        }
    }



    public static void  ap_AppFinish()
    {
           // Sends the whole task to the background instead of finishing, so the activity and the
           // process keep running.
           m_MainActivityRef.moveTaskToBack(true);
    }


      @Override
      public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
      }


      // ----------------------------------------------------------------------------------
      //                                      MESSAGE DIALOG
      public static void  MessageDlg(String title,String str_message)
      {
          // The dialog cannot be cancelled, so back and outside taps do not close it; only the ok
          // button dismisses it. Failures, such as showing on a finished activity, are swallowed.
          try
          {
              AlertDialog.Builder builder = new AlertDialog.Builder(stContext);
              builder.setTitle(title);
              builder.setMessage(str_message);
              builder.setPositiveButton("ok", new DialogInterface.OnClickListener()
              {
                  @Override
                  public void onClick(DialogInterface dialog, int arg1)
                  {
                      dialog.dismiss();
                  }
              });
              builder.setCancelable(false);
              builder.create().show();
          }catch(Throwable e){}
      }


      /**
       * A Handler built without an explicit Looper binds to the looper of the thread that
       * initializes this class. Each case unpacks its Bundle keys ("music", "vol",
       * "title"/"message", "URLToOpen", "URLToStart"/"timeout") and calls the matching ap_ helper.
       */
      public static final Handler mHandler = new Handler()
      {
        @Override
        public void handleMessage(Message msg)
        {
          // process incoming messages here
          switch (msg.what)
          {
              case MSG_PLAYMUSIC:
              {
                  ap_PlayMusic(msg.getData().getString("music"));
              }break;

              case MSG_SETMUSICVOLUME:
              {
                  ap_SetMusicVolume(msg.getData().getFloat("vol"));
              }break;

              case MSG_STOPMUSIC:
              {
                  ap_StopMusic();
              }break;

              case MSG_APPFINISH: ap_AppFinish(); break;

              case MSG_SHOWSIMPLEDIALOG:
                   {
                      Bundle b = msg.getData();
                      MessageDlg(b.getString("title"), b.getString("message"));
                   }break;

              case MSG_SHOWDIALOGFROMURL:
                   {
                      Bundle b = msg.getData();
                      // The title and message come ready-made in the Bundle, so this case shows
                      // the same dialog as MSG_SHOWSIMPLEDIALOG.
                      MessageDlg(b.getString("title"), b.getString("message"));
                   }break;

               case MSG_OPENURL:
                    {
                      ap_OpenURL(msg.getData().getString("URLToOpen"));
                    }break;

              case MSG_STARTURL:
              {
                      Bundle b = msg.getData();
                      // The timeout arrives in seconds and is passed on in milliseconds.
                      ap_StartURL(b.getString("URLToStart"),b.getFloat("timeout")*1000);
              }break;

              case MSG_INITDIALOG_END:
              {
                  ap_InitDialogEnd();
              }break;

                 default: break;
          }
        }
      };


      // ----------------------------------------------------------------------------------
      //                                      INITIALIZATIONS
      @Override
      protected void onCreate(final Bundle savedInstanceState)
      {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.play);


            // Set first, so the static helpers and mHandler cases have a context as early as
            // possible.
            stContext = this;
            m_MainActivityRef = this;


            layout = findViewById(R.id.mainLayout);

            // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations, and
            // FLAG_KEEP_SCREEN_ON stops the display from sleeping during play.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            SetFullscreen();

            // SHOW SPLASHSCREEN
            try
            {
                // The splash and progress spinner stay up until ap_InitDialogEnd hides them.
                m_ProgressSplash = findViewById(R.id.splashscreen);
                m_ProgressSplash.setVisibility(View.VISIBLE);

                m_ProgressBar = findViewById(R.id.progressRound);
                m_ProgressBar.setVisibility(View.VISIBLE);
            }catch(Throwable e){}


            // GET DIRECTORIES
            String packageName = getPackageName();
            // With package p and app name N, the path becomes <external files
            // dir>/Android/data/p/N/files, nested below the directory getExternalFilesDir returns.
            File  dirname = new File(getExternalFilesDir(null)+File.separator+"Android"+File.separator+"data"+File.separator+
                    packageName+File.separator+getString(R.string.app_name)+File.separator+"files");
            pathToDatas = dirname.getAbsolutePath();

            // CREATE SURFACE VIEW
            mGLView = new MyGLSurfaceView(this);

            // Below API 23 the unpack waits for the storage permission check; from API 23 on it
            // starts at once.
            if (Build.VERSION.SDK_INT < 23)
            {
                askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_STORAGE);
            }
            else PermissionStorageDone();


            try
            {
                // SET NATIVE STORAGE DIRECTORIES
                AndroidSetPath(pathToDatas + File.separator+"DATAS"+File.separator, this.getFilesDir()+File.separator);
            } catch(Throwable e){}
      }

    /**
     * If the permission is already granted and the code is PERMISSION_STORAGE, the unpack starts
     * at once. Otherwise both branches make the same request, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void askForPermission(String permission, int requestCode)
    {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
            } else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
            }
        } else if(requestCode == PERMISSION_STORAGE) PermissionStorageDone();
    }

        @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
   {

    switch (requestCode)
    {
        case PERMISSION_STORAGE:
            // A cancelled request delivers empty arrays, and the length check treats that like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // A denial falls to onDestroy instead, which releases music, calls AndroidUninit
                // and ends the process.
                PermissionStorageDone();
            }else onDestroy();
        break;
    }

   }

   public void PermissionStorageDone()
   {
       // doInBackground reads the pathToDatas field directly; the argument passed here is not
       // read.
       new UnpackTask().execute(pathToDatas);
   }

   @Override
   protected void onStart()
   {
        super.onStart();
        // The native side is told of the start after super.onStart; on stop it is told before
        // super.onStop.
        BackFromJava(-650000);
    }

   @Override
   protected void  onStop()
   {
        BackFromJava(-600000);
        super.onStop();
   }

    @Override
    protected void onDestroy()
    {
        try
        {
            if(m_MusicPlayer != null)
            {
                m_MusicPlayer.stop();
                // The player is released, not just stopped, because it will not be reused; a later
                // ap_PlayMusic would build a new one.
                m_MusicPlayer.release();
                m_MusicPlayer = null;

                m_MusicPlayerListener = null;
            }
        }catch(Throwable e){ m_MusicPlayer = null; }

      // Native teardown runs after music is released and before the process is killed.
      AndroidUninit();

      super.onDestroy();
      // Killing the process also discards every static field and all native library state, so the
      // next launch starts from scratch.
      android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive flags each time the window regains focus, for example after a
        // dialog closes.
        if (hasFocus)
        {
            SetFullscreen();
        }
    }

    @TargetApi(19)
    private void SetFullscreen()
    {
       // Below API 19 nothing is changed. On 19 and up the status and navigation bars are hidden,
       // and IMMERSIVE_STICKY lets a swipe show them only briefly.
       if (Build.VERSION.SDK_INT >= 19)
       getWindow().getDecorView().setSystemUiVisibility (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
          					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
          					| View.SYSTEM_UI_FLAG_FULLSCREEN 
          					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

   /**
    * Native sounds are always paused. Music is paused and flagged only if it is actually playing,
    * so stopped or finished tracks are not marked.
    */
   static void pauseGame()
   {
       try
       {
            AndroidPauseAllWav();
            if(m_MusicPlayer != null)
            {
                if(m_MusicPlayer.isPlaying()) { m_MusicPlayer.pause(); m_MusicPaused = true; }
            }
       }catch(Throwable e){}
   }

   static void resumeGame()
   {
       try
       {
            if(m_MusicPlayer != null)
            {
                // start is called only for music that pauseGame paused and that was not stopped or
                // replaced since.
                if(m_MusicPaused && m_MusicPlayer.isPlaying() == false) m_MusicPlayer.start();
            }
            // The flag is cleared even when nothing restarted, so a later resume cannot start
            // stale music.
            m_MusicPaused = false;
            AndroidResumeAllWav();
       }catch(Throwable e){}
   }


    // ---------------------------------------------------------------------------------------------
  //                                EVENT HANDLERS
  @Override
  protected void onPause()
  {
        // Native code is notified before audio is paused here, and in onResume only after audio
        // has resumed.
        BackFromJava(-500000);
      try
      {
            if (mGLView != null)
            {
                 // MyGLSurfaceView overrides onPause and onResume with empty bodies, so these
                 // calls leave the GL thread running.
                 mGLView.onPause();
            }
            pauseGame();

      }catch(Throwable e){}
      super.onPause();
  }

  @Override
  protected void onResume()
   {
    super.onResume();

    SetFullscreen();

    try
    {
        if (mGLView != null)
        {
                mGLView.onResume();
        }
        resumeGame();
    }catch(Throwable e){}
    BackFromJava(-550000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back reaches native code as key 20 and is not passed to super. The activity's default
        // back handling therefore never runs, and onKeyUp does the same for the release.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            AndroidGameKeyDown(20);
            return false;
        }
        else return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      AndroidGameKeyUp(20);
      return false;
    }
  else return super.onKeyUp(keyCode, event);
   }


  // ---------------------------------------------------------------------- OUR GL SURFACE VIEW --------------
  class MyGLSurfaceView extends GLSurfaceView
  {
    /**
     * Set by the config chooser to the red bit count of the config it picks. The constructor's
     * switch reads it: 5 selects an RGB_565 surface, and any other value selects RGBA_8888.
     */
    public int valred = 8;
    public  MyGLSurfaceView(Activity activity)
    {
      super(activity);


              myRenderer = new MyRenderer(activity);

              // Folds over every config the display offers and keeps the one with the most depth
              // bits, breaking ties by more red bits. A depth-16/red-8 config loses to a
              // depth-24/red-5 one, and a depth-24/red-8 config beats a depth-24/red-5 one.
              setEGLConfigChooser(new EGLConfigChooser()
                      {
                          @Override
                          public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
                          {
                              int[] num_conf = new int[1];
                              // The first call passes a null array only to learn the config count;
                              // the second call fills an array of that size.
                              egl.eglGetConfigs(display,null, 0, num_conf);

                              int configurations = num_conf[0];
                              EGLConfig[] conf = new EGLConfig[configurations];
                              egl.eglGetConfigs(display,conf, configurations, num_conf);
                              EGLConfig result = null;
                              // result starts null, so better takes the first config as it is.
                              // With zero configs the chooser returns null.
                              for (int i = 0; i < configurations; ++i) result = better(result, conf[i], egl, display);
                              return result;
                          }

                          private EGLConfig better(EGLConfig configA, EGLConfig configB, EGL10 egl, EGLDisplay display)
                          {
                              int[] value = new int[1];
                              if (configA == null)    return configB;

                              egl.eglGetConfigAttrib(display, configA, EGL10.EGL_DEPTH_SIZE, value);
                              int depthA = value[0];

                              egl.eglGetConfigAttrib(display, configB, EGL10.EGL_DEPTH_SIZE, value);
                              int depthB = value[0];

                              EGLConfig result;

                              if (depthA > depthB) { result = configA; }
                              else if(depthA < depthB) { result = configB; }
                              else
                              {
                                  egl.eglGetConfigAttrib(display, configA, EGL10.EGL_RED_SIZE, value);
                                  int redA = value[0];

                                  egl.eglGetConfigAttrib(display, configB, EGL10.EGL_RED_SIZE, value);
                                  int redB = value[0];

                                  if (redA > redB) { result = configA; }
                                  else if(redA < redB) { result = configB; }
                                       else
                                       {
                                          // On an equal tie the config already held wins, so among
                                          // equals the earliest config is kept.
                                          result = configA;
                                       }
                              }
                              // This records the red size of each round's winner, so after the
                              // loop valred matches the config returned.
                              egl.eglGetConfigAttrib(display, result, EGL10.EGL_RED_SIZE, value);
                              valred = value[0];

                              return result;
                          }
                      }
              );

      switch(valred)
      {
        case 5: getHolder().setFormat(PixelFormat.RGB_565);break;
        default: getHolder().setFormat(PixelFormat.RGBA_8888); break;
      }
      setRenderer(myRenderer);
      // Frames are drawn only when a render is requested, not continuously. A touch-down calls
      // MyRenderer.ResumeRender before forwarding the touch.
      setRenderMode(RENDERMODE_WHEN_DIRTY);
      // Asks GLSurfaceView to keep the EGL context across pauses, so textures need not be
      // reloaded.
      setPreserveEGLContextOnPause(true);
    }

    /**
     * Both are empty, so GLSurfaceView's own pause and resume of its render thread never happen
     * through these calls.
     */
    @Override
    public void onPause() {}
    @Override
    public void onResume() {}
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
      super.surfaceDestroyed(holder);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
      int action = event.getAction();
      int pointerIndex;
      // Masking removes the pointer index bits. For an action of 0x0105, the masked value is 5
      // (ACTION_POINTER_DOWN) and the index is (0x0105 & 0xff00) >> 8 = 1.
      switch (action & MotionEvent.ACTION_MASK)
      {
        case MotionEvent.ACTION_DOWN:
                        try{
                            MyRenderer.ResumeRender(); // force refresh
                            AndroidLButtonDown(event.getX(0),event.getY(0), event.getPointerId(0));
                        }catch(Throwable e){}

        break;


        case MotionEvent.ACTION_POINTER_DOWN:
                                          pointerIndex =  (action & MotionEvent.ACTION_POINTER_INDEX_MASK)  >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                                          try{
                                                  AndroidLButtonDown(event.getX(pointerIndex),event.getY(pointerIndex),event.getPointerId(pointerIndex));
                                          }catch(Throwable e){}

        break;

        case MotionEvent.ACTION_MOVE:
                                  try
                                  {
                                    // One MOVE event carries all active pointers, so each of them
                                    // is reported.
                                    for(int i =0;i <event.getPointerCount();i++) AndroidMove(event.getX(i),event.getY(i),event.getPointerId(i));
                                  }catch(Throwable e){}
     break;



        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
                               try{
                                  // Up and cancel report only the pointer at index 0; by ACTION_UP
                                  // it is the last finger left.
                                  AndroidLButtonUp(event.getX(0),event.getY(0), event.getPointerId(0));
                                }catch(Throwable e){}
        break;

        case MotionEvent.ACTION_POINTER_UP: pointerIndex =  (action & MotionEvent.ACTION_POINTER_INDEX_MASK)  >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                                            try{
                                                AndroidLButtonUp(event.getX(pointerIndex),event.getY(pointerIndex), event.getPointerId(pointerIndex));
                                            }catch(Throwable e){}
        break;

       }
      // Returning true for every action keeps the rest of the gesture coming to this view.
      return true;
    }
  }

    /**
     * Empty, so sensor accuracy changes are ignored.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


  /**
   * Extracts the raw zip resource into pathToDatas on a background thread. onPostExecute then runs
   * on the UI thread and attaches the GL view, so the GL surface is created only after extraction
   * ends.
   */
  private class UnpackTask extends AsyncTask<String, Integer, Integer>
  {
    public UnpackTask()
    {

    }
    @Override
    protected void onPreExecute()
    {

    }
    @Override
    protected void onPostExecute(Integer result)
    {
      // Index 0 places the GL view below the splash views, which stay on top until
      // ap_InitDialogEnd hides them.
      layout.addView(mGLView, 0);
      ActivityPlay.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override
    protected Integer doInBackground(String... paths)
    {
      // One 2048-byte buffer is reused for every entry.
      byte[] data = new byte[2048];
      ZipInputStream inputStream = null;
      try
      {
        inputStream = new ZipInputStream(getResources().openRawResource(R.raw.datas_zip));
        ZipEntry entry;
        while((entry = inputStream.getNextEntry()) != null)
        {
          // Each entry path is relative to pathToDatas. An existing copy is deleted first, so
          // every launch overwrites it with the bundled version. A file's parent folder must
          // already exist from an earlier directory entry.
          String innerFileName = pathToDatas + File.separator + entry.getName();
          File innerFile = new File(innerFileName);
          if(innerFile.exists()) innerFile.delete();
          if(entry.isDirectory() == false)
          {
            FileOutputStream outputStream = new FileOutputStream(innerFileName);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, 2048);
            try
            {
              // read returns -1 at the end of the current entry, not the end of the zip, so only
              // one file is copied per loop.
              for(int count; (count = inputStream.read(data, 0, 2048)) != -1;) bufferedOutputStream.write(data, 0, count);
              bufferedOutputStream.flush();
            }
            finally { bufferedOutputStream.close(); }
          }
          else innerFile.mkdirs();
          inputStream.closeEntry();
        }
      }
      catch(IOException e)
      {
        // An IOException ends extraction of the remaining entries, but onPostExecute still runs
        // and attaches the view.
        e.printStackTrace();
      }
      finally
      {
        try { if(inputStream != null) inputStream.close(); } catch(IOException e) {}
      }
      // The result is always 1, and onPostExecute does not use it.
      return 1;
    }
  }

    /**
     * Empty, so sensor readings are ignored.
     */
    public void onSensorChanged(SensorEvent event) {


    }


}
