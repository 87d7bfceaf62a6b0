/*
 * Checks Voice's player pool and recorder. Each startPlay returns the next id, and a stopped
 * player is reused rather than a new one being created. stopPlayAll stops every player.
 * startRecord asks for the microphone and fails until RECORD_AUDIO is granted.
 */
package com.zalberia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VoiceTest extends AppCase {
	@Test
	public void playersGetIncreasingIdsAndIdleOnesAreReused() {
		String path = new File(activity.getCacheDir(), "hello.amr").getPath();
		// Registers a 5000 ms duration for the path, so the shadow player can prepare and play a
		// file that does not exist.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
		List<MediaPlayer> created = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));

		int first = Voice.startPlay(path, 1f);
		int second = Voice.startPlay(path, 0.5f);
		assertEquals(first + 1, second);
		assertTrue(created.get(0).isPlaying() && created.get(1).isPlaying());
		Voice.stopPlay(first);
		assertFalse(created.get(0).isPlaying());
		// The id still grows to second + 1 even though the first player object is reused, so ids
		// are counted apart from players.
		assertEquals(second + 1, Voice.startPlay(path, 1f));
		assertEquals(2, created.size());
		assertTrue(created.get(0).isPlaying());
		Voice.stopPlayAll();
		assertFalse(created.get(0).isPlaying() || created.get(1).isPlaying());
	}

	@Test
	public void recordingAsksForTheMicrophoneFirst() {
		String path = new File(activity.getCacheDir(), "say.amr").getPath();
		assertFalse(Voice.startRecord(path));
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		assertTrue(Voice.startRecord(path));
		assertTrue(Voice.stopRecord());
		// The second stopRecord has no recording left to stop and returns false.
		assertFalse(Voice.stopRecord());
	}
}
