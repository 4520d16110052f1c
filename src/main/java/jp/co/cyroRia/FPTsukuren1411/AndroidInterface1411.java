/*
 * Extends the Unity player activity to track whether a wired headset is connected and to report
 * audio events to the Unity object SoundEnvInterface. onCreate registers a receiver for headset
 * plug broadcasts and then reads the current state from AudioManager, and onResume reads it again.
 * The receiver flips the shared isHeadPhonePluggedOut flag on each broadcast it accepts, and sends
 * OnHeadPhonePluggedOut or OnHeadPhonePluggedIn while the window has focus. Volume keys, a mute
 * reset, audio focus calls and a three-button dialog use the same AudioManager and
 * UnitySendMessage paths, and the flag is written to the debug log at each step.
 */
package jp.co.cyroRia.FPTsukuren1411;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Same bridge as the melvinor variant, with extra debug logging of the headphone flag.
 */
public class AndroidInterface1411 extends UnityPlayerActivity {

//*****************************************************************************
// 変数定義
//*****************************************************************************
	
	
    private static AndroidInterface1411 mInstans = null;
    /**
     * True when AudioManager reports no wired headset. The receiver, onResume and onKeyDown all
     * run on the main thread, because the receiver is registered without a handler, so the flag is
     * never touched from two threads.
     */
    private boolean isHeadPhonePluggedOut;	// ヘッドホンが抜かれたフラグ
    
	/**
	 * Fetched in onCreate before anything reads it, so no other method may run before onCreate.
	 */
	private AudioManager mAudioManager;		// AudioManager
	
	/**
	 * Time in milliseconds of the last headset broadcast, whether accepted or dropped. Because it
	 * starts at construction time, a broadcast within 50 ms of creation is dropped.
	 */
	private long oldTime = System.currentTimeMillis();
	
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it stays registered for
     * the activity's lifetime, including while the activity is paused.
     */
    public BroadcastReceiver mReceiver;		// ヘッドフォン検出用のブロードキャストレシーバー
    
//**********************************************************************************************************************************
// 実処理
//**********************************************************************************************************************************    


//**********************************************************************************************************************************
// @param アクティビティ生成
//**********************************************************************************************************************************    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    mInstans = this;
	    isHeadPhonePluggedOut = false;
	    super.onCreate(savedInstanceState);
	    
	    // Must be set before the isWiredHeadsetOn read below.
	    mAudioManager = (AudioManager)super.getSystemService(Context.AUDIO_SERVICE);	// AudioManager の初期化
	    
	    /// BroadcastReceiver の設定
	    initializeBroadCastReceiver();
	    
	    // The receiver skips the sticky ACTION_HEADSET_PLUG broadcast that registration replays,
	    // so the flag is read from the device here.
	    isHeadPhonePluggedOut = !(mAudioManager.isWiredHeadsetOn());	// ヘッドホンが挿さっている場合はfalseになる
	    
	    // Logs the starting value; "first true" means no wired headset was found.
	    if( isHeadPhonePluggedOut )
	    {
	    	Log.d( "AndroidInterface", "first true" );
	    }
	    else
	    {
	    	Log.d( "AndroidInterface", "first false" );
	    }
	    
		return;
	}
	
	// オンレジュームのタイミングでヘッドフォン接続フラグを作り直す
	@Override
	protected void onResume() {
		// Re-reading here resets the flag to the device state. The receiver flips the flag instead
		// of reading the intent, so a broadcast dropped by the 50 ms check would otherwise leave
		// it inverted.
		super.onResume();
		initHeadPhonePluggedOut();	// ヘッドフォンのフラグの初期化
	}

	// 破棄のタイミングでレシーバーを解除する
	@Override
	protected void onDestroy() {
		// Pairs with the single registerReceiver call in onCreate. Unregistering a receiver that
		// is not registered throws, so mReceiver must not be replaced or unregistered anywhere
		// else.
		super.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

//**********************************************************************************************************************************
// @param オーディオフォーカス設定
//**********************************************************************************************************************************    
    public void setAudioFocus() {
    	// Passes no focus listener, so this activity gets no callback when another app takes
    	// focus. AUDIOFOCUS_GAIN asks for focus of unknown length on the music stream.
    	mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
    
//**********************************************************************************************************************************
// @param オーディオフォーカス戻す
//**********************************************************************************************************************************    
    public void restoreAudioFocus()
    {
    	// Passes the same null listener that setAudioFocus used.
    	mAudioManager.abandonAudioFocus(null);
    }
	
//**********************************************************************************************************************************
// @param ヘッドフォンフラグの初期化
//**********************************************************************************************************************************	
	public void initHeadPhonePluggedOut()
	{
		// Uses the same inverse as onCreate, where a connected wired headset gives false, and the
		// log lines reuse the "first" wording from onCreate.
		isHeadPhonePluggedOut = !(mAudioManager.isWiredHeadsetOn());
		
		if( isHeadPhonePluggedOut )
	    {
	    	Log.d( "AndroidInterface", "first true" );
	    }
	    else
	    {
	    	Log.d( "AndroidInterface", "first false" );
	    }
	}
	
	
//**********************************************************************************************************************************
// @param ブロードキャスト初期化
//**********************************************************************************************************************************	   
	private void initializeBroadCastReceiver()
	{
		// The receiver ignores the intent's extras and only flips the flag, so the flag stays
		// right only while every real plug or unplug broadcast is counted exactly once.
		mReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{			
				// The sticky broadcast that registration replays only repeats the state that onCreate
				// and onResume read, so toggling on it would invert the flag.
				if (isInitialStickyBroadcast())
				{
					return;
				}

				// 50ms以内の連続通知は無視する
				long now = System.currentTimeMillis();
				// Example: after an accepted broadcast at 0 ms, broadcasts at 30 ms and 70 ms are
				// both dropped, because oldTime moves to 30 and 70 minus 30 is 40. A gap of at
				// least 50 ms since the last broadcast is needed.
				if (now - oldTime < 50)
				{
					oldTime = now;
					return;
				}

				oldTime = now;
				
				// Logs the flag before it is flipped.
				if(isHeadPhonePluggedOut)
				{
					Log.d( "AndroidInterface", "isHeadPhonePluggedOut true" );
				}
				else
				{
					Log.d( "AndroidInterface", "isHeadPhonePluggedOut false" );
				}

				// With window focus, the flag is flipped and Unity is told the new state. Without
				// focus, the else branch flips it silently, so Unity only hears of changes made
				// while the app is in front.
				if( UnityPlayer.currentActivity.hasWindowFocus() && !isHeadPhonePluggedOut )
				{
					isHeadPhonePluggedOut = true;
					UnityPlayer.UnitySendMessage( "SoundEnvInterface", "OnHeadPhonePluggedOut", "");
				}
				else if( UnityPlayer.currentActivity.hasWindowFocus() && isHeadPhonePluggedOut )
				{
					isHeadPhonePluggedOut = false;
					UnityPlayer.UnitySendMessage( "SoundEnvInterface", "OnHeadPhonePluggedIn", "");
				}
				else
				{
					isHeadPhonePluggedOut = !(isHeadPhonePluggedOut);
				}

			}
		};

		// Only ACTION_HEADSET_PLUG is matched, so other audio route broadcasts never reach the
		// receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		// The receiver is unregistered in onDestroy.
		super.registerReceiver(mReceiver, filter);
		
	}
//**********************************************************************************************************************************
// @param MuteOFF
//**********************************************************************************************************************************	   
	public void SetMuteOFF()
	{
		// Unmutes only STREAM_MUSIC; the alarm stream that onKeyDown writes is left as it is.
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}
//**********************************************************************************************************************************
// @param 音量ボタン
//**********************************************************************************************************************************	   
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		
		// Logs the flag on every key press, including keys other than the volume keys.
		if( isHeadPhonePluggedOut )
		{
			Log.d( "AndroidInterface", "Button isHeadPhonePluggedOut true" );
		}
		else
		{
			Log.d( "AndroidInterface", "Button isHeadPhonePluggedOut false" );
		}
		
		switch(keyCode){
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			int nowVolIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolIndex = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			// Clamps the written value to the music maximum. With a maximum of 15, a volume of 15
			// becomes 14 and 15 is written, while a volume of 7 writes 8.
			if ((nowVolIndex+1) > maxVolIndex)
			{
				nowVolIndex = maxVolIndex - 1;
			}
			
			// Flags of 0 show no volume panel and play no sound. The index comes from the music
			// stream's range but is written to the alarm stream.
			mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, (nowVolIndex+1), 0);	//フラグは絶対に使わないようにする
			UnityPlayer.UnitySendMessage( "SoundEnvInterface", "OnVolumeButtonPressed", "");
			// Calling super keeps the system's own handling of the key after Unity has been told
			// of the press.
			return super.onKeyDown(keyCode,event);
		default:
			return super.onKeyDown(keyCode,event);
		}
	}
	
//**********************************************************************************************************************************
// @param ポップアップ作成
//**********************************************************************************************************************************	   	
	public void GeneratePop(final String title,final String mess,final String yes,final String no,final String nextNo){
		// Uses Unity's current activity rather than this one, and posts to its UI thread because
		// the dialog has to be built there, whichever thread calls this method.
		final Activity  activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() 
        {  	
            @Override
            public void run() {
            	
        		// The buttons map to results: yes sends 0, no sends 1 and nextNo sends 2 to
        		// SetResult.
        		DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener(){
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				UnityPlayer.UnitySendMessage( "SoundEnvInterface", "SetResult", "0");
        			}
        		};
        		
        		DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() 
        		{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UnityPlayer.UnitySendMessage( "SoundEnvInterface", "SetResult", "1");
					}
				};
				
        		DialogInterface.OnClickListener nextListener = new DialogInterface.OnClickListener() 
        		{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UnityPlayer.UnitySendMessage( "SoundEnvInterface", "SetResult", "2");
					}
				};
				
				// no is bound to the neutral slot and nextNo to the negative slot, so where the
				// buttons appear on screen follows the platform's layout of those slots, not the
				// parameter order.
				AlertDialog d = new AlertDialog.Builder(activity)
										 .setTitle(title)
										 .setMessage(mess).setPositiveButton(yes,posListener)
										 .setNeutralButton(no,negListener)
										 .setNegativeButton(nextNo, nextListener)
										 .show();
				
				// Outside touches and the back key cannot dismiss the dialog, so it closes only
				// through a button, and each button sends SetResult.
				d.setCanceledOnTouchOutside(false);
				d.setCancelable(false);
				
				
            }
        });
	}
}
