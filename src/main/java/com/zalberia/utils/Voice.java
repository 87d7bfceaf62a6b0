/*
 * Plays audio files through a pool of MediaPlayer instances keyed by increasing ids, and records
 * microphone audio as single-channel AMR-NB to a file. startPlay reuses any player that is not
 * playing, and stopped players stay in the map so they can be reused. Only one MediaRecorder
 * exists at a time, because startRecord stops the previous one first.
 */
package com.zalberia.utils;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class Voice {
	private static TreeMap<Integer, MediaPlayer> players = new TreeMap<Integer, MediaPlayer>();
	private static int nextPlayerId = 0;
	private static MediaRecorder recorder;

	public static int startPlay(String path, float volume) {
		MediaPlayer player = null;
		// The first idle player in ascending id order is reused and its old id is removed, so
		// stopPlay with that old id no longer affects it.
		Iterator<Map.Entry<Integer, MediaPlayer>> it = players.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, MediaPlayer> pair = it.next();
			MediaPlayer p = pair.getValue();
			if (!p.isPlaying()) {
				player = p;
				it.remove();
				break;
			}
		}
		if (player == null) {
			player = new MediaPlayer();
		} else {
			player.reset();
		}

		// Ids start at 1 and each call gets a new one, even when a player is reused or setup
		// fails.
		int playerId = ++nextPlayerId;
		players.put(playerId, player);

		try {
			player.setDataSource(path);
			player.setVolume(volume, volume);
			// prepare is synchronous, so this call blocks until the file is ready.
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return playerId;
	}
	
	public static boolean startRecord(final String path) {
		stopRecord();
		// Without permission it only asks for it and returns false; the caller must call again
		// once permission is granted.
		if (!PermissionHelper.hasPermission(0)) {
			PermissionHelper.setShowSettingsOnDenial(true);
			PermissionHelper.showRationaleOrRequest(0,
					null, "Using this feature requires your authorization to access the microphone.");
			return false;
		}
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 设置音频的来源
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB); // 设置音频保存的格式，这里保存为amr格式
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); // 设置音频的编码方式
			recorder.setAudioChannels(1); // 设置录音的声道，1为单声道，2为立体声
			recorder.setOutputFile(path); // 设置录音的保存路径
			recorder.prepare(); // 准备
			recorder.start(); // 开始录音
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				recorder.stop(); // 停止录制
			} catch (Exception ignored) {
			}
			recorder.release(); // 资源释放
		}
		recorder = null;
		return false;
	}

	public static void stopPlay(int id) {
		MediaPlayer player = players.get(id);
		if (player != null) {
			player.stop();
		}
	}

	public static void stopPlayAll() {
		Iterator<Map.Entry<Integer, MediaPlayer>> it = players.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, MediaPlayer> pair = it.next();
			MediaPlayer p = pair.getValue();
			p.stop();
		}
	}

	/**
	 * Returns false if nothing was recording or if stop threw, for example when stopped before any
	 * audio was captured; the recorder is released either way.
	 */
	public static boolean stopRecord() {
		if (recorder == null)
			return false;
		boolean res = false;
		try {
			recorder.stop();
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		recorder.release();
		recorder = null;
		return res;
	}
}
