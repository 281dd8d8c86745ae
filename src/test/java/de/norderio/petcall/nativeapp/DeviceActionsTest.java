package de.norderio.petcall.nativeapp;

import android.content.Context;
import android.net.Uri;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class DeviceActionsTest {
  static final Uri RINGTONE = Uri.parse("content://media/internal/audio/media/7");

  /** A ringtone that the device can play: the user's pick, known to Android's media player. */
  static void installRingtone(Context context) {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RINGTONE), new ShadowMediaPlayer.MediaInfo(4000, 0));
    context.getSharedPreferences("petcall_native_companion", Context.MODE_PRIVATE).edit().putString("ringtone", RINGTONE.toString()).apply();
  }
}
