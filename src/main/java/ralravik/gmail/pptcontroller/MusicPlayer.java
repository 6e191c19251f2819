/*
 * Plays a looping track at music volume 1 while a client is connected and turns music-volume
 * changes into paging commands. startBackgroundMusic saves the stream volume and starts the player
 * and a VolumeWatcher thread. stopBackgroundMusic stops the watcher, releases the player and
 * restores the saved volume. Both methods are synchronized on the class and guarded by
 * musicActive, so a repeated start or stop does nothing.
 */
package ralravik.gmail.pptcontroller;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Music播放器，当有客户端连接时以最低音量循环播放音乐，并通过监测音乐音量的变化来发送翻页指令。
 */
public class MusicPlayer {
	/** 当前是否有音乐在播放 */
	private static boolean musicActive = false;
	/** 播放音乐的MediaPlayer */
	private static MediaPlayer mediaPlayer = null;

	/** 启动音乐播放之前保存的，播放完毕之后要恢复的音量 */
	private static int savedVolume = -1;
	/** 检测音频音量变化的线程对象 */
	private static VolumeWatcher volumeWatcher = null;
	/** 服务器线程 */
	private static CommandServer commandServer = null;

	/** 启动音乐播放 */
	public final static synchronized void startBackgroundMusic(
			CommandServer server) {
		if (!musicActive) {
			commandServer = server;
			AudioManager audioManager = (AudioManager) commandServer
					.getContext().getSystemService(Context.AUDIO_SERVICE);
			savedVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Level 1 leaves room to move both up and down, so either volume key gives a change
			// the watcher can detect.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
			mediaPlayer = MediaPlayer.create(commandServer.getContext(),
					R.raw.music);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
			volumeWatcher = new VolumeWatcher(server);
			volumeWatcher.start();
			musicActive = true;
		}
	}

	/** 结束音乐播放 */
	public static synchronized void stopBackgroundMusic(CommandServer server) {
		if (musicActive) {
			// The watcher ends after its current 20 ms sleep; the volume is restored only after
			// that, so the watcher cannot undo it.
			volumeWatcher.running = false;
			try {
				volumeWatcher.join();
			} catch (InterruptedException e) {
			}
			mediaPlayer.stop();
			mediaPlayer.release();
			((AudioManager) server.getContext().getSystemService(
					Context.AUDIO_SERVICE)).setStreamVolume(
					AudioManager.STREAM_MUSIC, savedVolume, 0);
			musicActive = false;
		}
	}

	/** 检测音乐播放过程中音量变化的线程 */
	private static class VolumeWatcher extends Thread {
		/** 服务器线程 */
		private CommandServer server = null;

		/** 是否正在运行 */
		private volatile boolean running = true;
		/** 上一次音量 */
		private int lastVolume = -1;

		public VolumeWatcher(CommandServer server) {
			this.server = server;
		}

		@Override
		public void run() {
			AudioManager audioMgr = (AudioManager) server.getContext()
					.getSystemService(Context.AUDIO_SERVICE);
			// This baseline, 1 after startBackgroundMusic, is the level every change is measured
			// against and restored to.
			lastVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			while (this.running) {
				try {
					Thread.sleep(20);
				} catch (Exception e) {
				}
				int volume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Example: with a baseline of 1, pressing volume up makes it 2 > 1, so PREVIOUS is
				// queued and the level is set back to 1, ready for the next press.
				if (volume > lastVolume) {
					server.sendCommand("PREVIOUS");
					audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC,
							lastVolume, 0);
				} else if (volume < lastVolume) {
					server.sendCommand("NEXT");
					audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC,
							lastVolume, 0);
				}
			}
		}
	}
}
