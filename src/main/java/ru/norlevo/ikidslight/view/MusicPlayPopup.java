/*
 * Plays audio from a URL in a full-screen dialog with the track name, a play/pause toggle and a
 * close button. initElements creates the MediaPlayer, starts asynchronous preparation and wires
 * the buttons, which all share the isPaused flag. Playback begins when preparation finishes,
 * unless the user has paused in the meantime. Only the close button stops and releases the player,
 * and the dismiss listener clears the static instance so the next showPopup builds a new one.
 */
package ru.norlevo.ikidslight.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;

public class MusicPlayPopup extends Dialog implements View.OnClickListener, BaseDialogInterface
{
	private static MusicPlayPopup mInstance = null;
	private static Context mContext = null;
	private String mUrl;
	private MediaPlayer mMediaPlayer;
	private Button btnClose;
	private ImageButton btnPlay;
	private String mName;
	/**
	 * True while the user has paused; the prepared callback reads it and the toggle button flips
	 * it.
	 */
	private boolean isPaused = false;
	private MusicPlayPopup(Context context, String url, String name)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mContext = context;
		mUrl = url;
		mName = name;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCanceledOnTouchOutside(false);
		setContentView(R.layout.music_view);
		mInstance = this;
		setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				mInstance = null;
			}
		});
		initElements();
		initListeners();
	}
	
	
	/**
	 * With the same context, an open popup is shown again and the url and name passed here are not
	 * used, so the earlier track keeps playing.
	 */
	public static void showPopup(Context context, String url, String name)
	{
		if (mInstance == null)
			new MusicPlayPopup(context, url, name);
		else
		{
			// если текущий context изменился, то создаем текущий попап, чтобы корректно вывелся текст ошибки
			if (!mContext.equals(context))
			{
				new MusicPlayPopup(context, url, name);
			}
		}
		mInstance.show();
	}
	
	
	/**
	 * Empty, so the back key does not close the dialog and cannot bypass the stop and release done
	 * by the close button.
	 */
	@Override
	public void cancel()
	{
	}
	
	
	@Override
	public void initElements()
	{
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				if (!isPaused)
					mp.start();
			}
		});
		// If setDataSource or prepareAsync throws, the error is only printed; the dialog still
		// opens, but without preparation the callback never starts playback.
		try {
			mMediaPlayer.setDataSource(mUrl);
			mMediaPlayer.prepareAsync();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		isPaused = false;
		
		TextView tv = (TextView)findViewById(R.id.textName);
		tv.setText(mName);
		btnPlay = (ImageButton)findViewById(R.id.btnPause);
		btnPlay.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				if (isPaused)
				{
					mMediaPlayer.start();
					btnPlay.setImageResource(R.drawable.pause_icon);
					isPaused = false;
				}
				else
				{
					mMediaPlayer.pause();
					btnPlay.setImageResource(R.drawable.play_icon);
					isPaused = true;
				}
					
			}
		});
		
		IKidsApplication.getApplication(mContext).getFont();
		
		btnClose = (Button)findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				mMediaPlayer.stop();
				mMediaPlayer.release();
				dismiss();
			}
		});
	} // initElements
	
	
	@Override
	public void initListeners()
	{
    }
	
	
	@Override
	public void onClick(View arg0)
	{
	} // onClick
}
