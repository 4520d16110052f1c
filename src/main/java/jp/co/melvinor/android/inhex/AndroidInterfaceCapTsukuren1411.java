/*
 * Extends the Unity player activity to keep a flag that is true when no wired headset is
 * connected, and to pass sound events to the Unity object SoundEnvInterface. onCreate registers a
 * receiver for headset plug broadcasts and then reads the device state. onResume reads the state
 * again, and between those reads the receiver flips the flag and tells Unity while the window has
 * focus. Volume keys send a press notice to Unity, and a three-button dialog returns the chosen
 * index through SetResult. All of these share the one AudioManager fetched in onCreate.
 */
package jp.co.melvinor.android.inhex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class AndroidInterfaceCapTsukuren1411 extends UnityPlayerActivity {

//*****************************************************************************
// 変数定義
//*****************************************************************************
	
	
    private static AndroidInterfaceCapTsukuren1411 mInstans = null;
    /**
     * The receiver, onResume and onKeyDown all touch this flag on the main thread, because the
     * receiver is registered without a handler.
     */
    private boolean isHeadPhonePluggedOut;	// ヘッドホンが抜かれたフラグ
    
	private AudioManager mAudioManager;		// AudioManager
	
	/**
	 * Set on every headset broadcast, dropped or not. Since it starts at construction time, a
	 * broadcast in the first 50 ms is dropped.
	 */
	private long oldTime = System.currentTimeMillis();
	
    /**
     * Registered once in onCreate and kept registered through pause and resume until onDestroy.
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
	    
	    // Must exist before the isWiredHeadsetOn read below.
	    mAudioManager = (AudioManager)super.getSystemService(Context.AUDIO_SERVICE);	// AudioManager の初期化
	    
	    /// BroadcastReceiver の設定
	    initializeBroadCastReceiver();
	    
	    // The receiver skips the sticky ACTION_HEADSET_PLUG broadcast that registration replays,
	    // so the flag is read from the device here.
	    isHeadPhonePluggedOut = !(mAudioManager.isWiredHeadsetOn());	// ヘッドホンが挿さっている場合はfalseになる
	    
		return;
	}
	
	// オンレジュームのタイミングでヘッドフォン接続フラグを作り直す
	@Override
	protected void onResume() {
		// Resetting from the device here undoes any inversion left by a broadcast that the
		// receiver dropped, since the receiver flips the flag instead of reading the intent.
		super.onResume();
		initHeadPhonePluggedOut();	// ヘッドフォンのフラグの初期化
	}

	// 破棄のタイミングでレシーバーを解除する
	@Override
	protected void onDestroy() {
		// Unregistering a receiver that is not registered throws, so this single call relies on
		// the one registration done in onCreate.
		super.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

//**********************************************************************************************************************************
// @param オーディオフォーカス設定
//**********************************************************************************************************************************    
    public void setAudioFocus() {
    	// A null listener means this activity receives no callback if another app takes focus.
    	mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
    
//**********************************************************************************************************************************
// @param オーディオフォーカス戻す
//**********************************************************************************************************************************    
    public void restoreAudioFocus()
    {
    	// Releases focus using the same null listener that setAudioFocus passed.
    	mAudioManager.abandonAudioFocus(null);
    }
	
//**********************************************************************************************************************************
// @param ヘッドフォンフラグの初期化
//**********************************************************************************************************************************	
	public void initHeadPhonePluggedOut()
	{
		// A connected wired headset gives false, as in onCreate.
		isHeadPhonePluggedOut = !(mAudioManager.isWiredHeadsetOn());
	}
	
	
//**********************************************************************************************************************************
// @param ブロードキャスト初期化
//**********************************************************************************************************************************	   
	private void initializeBroadCastReceiver()
	{
		// The flag stays in step with the device only if every real plug or unplug broadcast
		// reaches the toggle exactly once.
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
				// Because oldTime is updated even on a drop, a burst with gaps under 50 ms is
				// dropped in full. Broadcasts at 0, 30 and 70 ms after an accepted one are all
				// ignored.
				if (now - oldTime < 50)
				{
					oldTime = now;
					return;
				}

				oldTime = now;
				
				// Unity is only told while the app's window has focus. The flag flips in every
				// branch, so the state stays in step even when no message is sent.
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
					// Flips without notifying Unity when the window lacks focus.
					isHeadPhonePluggedOut = !(isHeadPhonePluggedOut);
				}

			}
		};

		// Only wired headset plug broadcasts are matched.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Registered in onCreate and unregistered in onDestroy.
		super.registerReceiver(mReceiver, filter);
		
	}
//**********************************************************************************************************************************
// @param MuteOFF
//**********************************************************************************************************************************	   
	public void SetMuteOFF()
	{
		// Affects only STREAM_MUSIC; the alarm stream that onKeyDown sets is unchanged.
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}
//**********************************************************************************************************************************
// @param 音量ボタン
//**********************************************************************************************************************************	   
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		switch(keyCode){
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			int nowVolIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolIndex = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			// Keeps the written value within range. For a maximum of 15, a volume of 15 becomes 14
			// and 15 is written, and a volume of 3 writes 4.
			if ((nowVolIndex+1) > maxVolIndex)
			{
				nowVolIndex = maxVolIndex - 1;
			}
			
			// A flags value of 0 suppresses the volume panel and the feedback sound. The value is
			// computed from the music stream and written to the alarm stream.
			mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, (nowVolIndex+1), 0);	//フラグは絶対に使わないようにする
			UnityPlayer.UnitySendMessage( "SoundEnvInterface", "OnVolumeButtonPressed", "");
			// The system still processes the key after Unity is told of the press.
			return super.onKeyDown(keyCode,event);
		default:
			return super.onKeyDown(keyCode,event);
		}
	}
	
//**********************************************************************************************************************************
// @param ポップアップ作成
//**********************************************************************************************************************************	   	
	public void GeneratePop(final String title,final String mess,final String yes,final String no,final String nextNo){		
        // The dialog is built on the UI thread of Unity's current activity, so this method can be
        // called from any thread.
        final Activity  activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            	
            @Override
            public void run() {
            	
        		// The results are fixed indexes: yes sends 0, no sends 1 and nextNo sends 2.
        		DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener(){
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				UnityPlayer.UnitySendMessage( "SoundEnvInterface", "SetResult", "0");
        			}
        		};
        		
        		DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UnityPlayer.UnitySendMessage( "SoundEnvInterface", "SetResult", "1");
					}
				};
				
        		DialogInterface.OnClickListener nextListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UnityPlayer.UnitySendMessage( "SoundEnvInterface", "SetResult", "2");
					}
				};
				
				AlertDialog d = new AlertDialog.Builder(activity)
										 .setTitle(title)
										 .setMessage(mess).setPositiveButton(yes,posListener)
										 .setNeutralButton(no,negListener)
										 .setNegativeButton(nextNo, nextListener)
										 .show();
				
				// With cancel and outside-touch dismissal off, the dialog closes only when a
				// button sends its result.
				d.setCanceledOnTouchOutside(false);
				d.setCancelable(false);
            }});
	}
}
