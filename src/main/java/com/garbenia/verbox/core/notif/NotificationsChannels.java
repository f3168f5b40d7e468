/*
 * Keeps the Android notification channels for three kinds of notification (message, target,
 * status), with each kind's current channel id held in a JSON object loaded from Config and saved
 * back after changes. The constructor runs checkChannels, which for each kind keeps the stored id
 * if the system has that channel, adopts a system channel whose description contains the id, or
 * creates a new channel with default settings. setSound replaces a channel: it deletes it, creates
 * a copy under a newly generated id with the new sound, and stores that id. A cached list of
 * system channels serves the searches and is cleared after each check pass.
 */
package com.garbenia.verbox.core.notif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.garbenia.verbox.App;
import com.garbenia.verbox.R;
import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.LocaleController;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.face.chat.AndroidUtilities;

import java.util.Arrays;
import java.util.List;

class NotificationsChannels {
  /**
   * Filled on first use by managerGetNotificationChannels and reset to null after each check pass,
   * so the next search reads the system list again.
   */
  private List<NotificationChannel> cachedChannels;

  static final String MESSAGE_ID = "com.garbenia.verbox.MESSAGE";
  static final String TARGET_ID  = "com.garbenia.verbox.TARGET";
  static final String STATUS_ID  = "com.garbenia.verbox.STATUS";

  /**
   * Maps each key constant to its current channel id; entries change when a channel is adopted or
   * replaced and are persisted through SaveNotificationsChannels.
   */
  private final MyJSONObject channels = Config.getInstance().GetNotificationsChannels(
          Arrays.asList(MESSAGE_ID, TARGET_ID, STATUS_ID));
  private NotificationManager mManager;

  NotificationsChannels(){
    checkChannels();
  }

  private NotificationManager getManager(){
    if(mManager == null) {
      mManager = (NotificationManager) App.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    return mManager;
  }

  private List<NotificationChannel> managerGetNotificationChannels(){
    if(cachedChannels == null)
      cachedChannels = getManager().getNotificationChannels();
    return cachedChannels;
  }

  /**
   * Matches by substring of the description, not by id, and returns the first hit; a null key, an
   * empty or null list, or no match gives null.
   */
  private NotificationChannel searchChannel(final String pKey) {
    List<NotificationChannel> channelList = managerGetNotificationChannels();
    if(channelList != null && !channelList.isEmpty() && pKey != null) {
      for(NotificationChannel c : channelList) {
        if(c != null && c.getDescription() != null && c.getDescription().contains(pKey)){
          return c;
        }
      }
    }
    return null;
  }

  /**
   * Carries the listed settings of pChannel over to a channel with a new id; setSound then
   * overrides the sound on the result.
   */
  private NotificationChannel copy(String pChannelId, NotificationChannel pChannel) {
    NotificationChannel copy = new NotificationChannel(pChannelId, pChannel.getName(), pChannel.getImportance());
    copy.setSound(pChannel.getSound(), pChannel.getAudioAttributes());
    copy.setBypassDnd(pChannel.canBypassDnd());
    copy.setShowBadge(pChannel.canShowBadge());
    copy.setDescription(pChannel.getDescription());
    copy.setGroup(pChannel.getGroup());
    copy.setLightColor(pChannel.getLightColor());
    copy.setVibrationPattern(pChannel.getVibrationPattern());
    copy.enableVibration(pChannel.shouldVibrate());
    copy.enableLights(pChannel.shouldShowLights());
    copy.setLockscreenVisibility(pChannel.getLockscreenVisibility());
    return copy;
  }
  /**
   * The status channel is built without reading settings; the other kinds read their sound from
   * Config.pref_settings, and an unknown key yields null.
   */
  private NotificationChannel getNewNotificationChannel(String pKey, String pChannelId){
    if(pKey.equals(STATUS_ID)){
      NotificationChannel channel = new NotificationChannel(pChannelId, "Status", NotificationManager.IMPORTANCE_LOW);
      channel.enableLights(false);
      channel.enableVibration(false);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      channel.setShowBadge(false);
      channel.setSound(null, null);
      return channel;
    }

    // Settings are filled under the same lock used for reading them, so a sound lookup never sees
    // an empty settings object.
    synchronized (Config.pref_settings){
      if(Config.pref_settings.length() == 0)
        Config.FillSettings();
    }

    NotificationChannel channel = null;
    switch (pKey){
      case MESSAGE_ID:
        channel = new NotificationChannel(pChannelId, LocaleController.getString("set_sound_mess", R.string.set_sound_mess), NotificationManager.IMPORTANCE_DEFAULT);
        synchronized (Config.pref_settings){
          channel.setSound(Config.pref_settings.Get_notif_sound("key_notif_sound_mess"), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        }
        break;
      case TARGET_ID:
        channel = new NotificationChannel(pChannelId, LocaleController.getString("novyy_celevoy_klient", R.string.novyy_celevoy_klient), NotificationManager.IMPORTANCE_DEFAULT);
        synchronized (Config.pref_settings){
          channel.setSound(Config.pref_settings.Get_notif_sound("key_notif_sound_target"), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        }
        break;
    }
    if(channel != null){
      channel.enableLights(true);
      channel.enableVibration(true);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      channel.setShowBadge(true);
      return channel;
    }
    return null;
  }
  /**
   * Three outcomes: the id already exists and nothing changes; a channel is found by description
   * and its id is recorded under pKey; or a new channel with id pChannelId is created, which
   * leaves the map unchanged.
   */
  private void checkChannel(String pKey, String pChannelId){
    if(getManager().getNotificationChannel(pChannelId) != null)
      return;
    NotificationChannel found = searchChannel(pChannelId);
    if(found != null) {
      channels.Put(pKey, found.getId());
    } else {
      NotificationChannel channel = getNewNotificationChannel(pKey, pChannelId);
      if(channel == null)
        return;
      getManager().createNotificationChannel(channel);
    }
  }
  /**
   * Order matters: all three checks run against one cached list, then the cache is dropped so
   * later searches see channels created here, then the map is saved.
   */
  private void checkChannels(){
    checkChannel(MESSAGE_ID, getMessageId());
    checkChannel(TARGET_ID, getTargetId());
    checkChannel(STATUS_ID, getStatusId());
    cachedChannels = null;
    Config.getInstance().SaveNotificationsChannels(channels);
  }

  private void checkChannels(String pKey, String pChannelId){
    checkChannel(pKey, pChannelId);
    cachedChannels = null;
    Config.getInstance().SaveNotificationsChannels(channels);
  }

  private void setSound(Uri pSoundUri, String pKey, String pChannelId){
    NotificationChannel channel = getManager().getNotificationChannel(pChannelId);
    if(channel == null){
      // checkChannels may adopt an existing channel under another id, so the id is read again.
      checkChannels(pKey, pChannelId);
      pChannelId = channels.Get_str(pKey);
      channel = getManager().getNotificationChannel(pChannelId);
    }
    // The old channel is deleted before the copy is created under the id from
    // AndroidUtilities.generateHash(pKey, 10), and that new id replaces the old one in the map.
    getManager().deleteNotificationChannel(pChannelId);
    NotificationChannel copy = copy(AndroidUtilities.generateHash(pKey, 10), channel);
    copy.setSound(pSoundUri, channel.getAudioAttributes());
    getManager().createNotificationChannel(copy);
    channels.Put(pKey, copy.getId());
    Config.getInstance().SaveNotificationsChannels(channels);
  }

  /**
   * Returns null when the system has no channel with this id.
   */
  private Uri getSound(String pChannelId){
    final NotificationChannel channel = getManager().getNotificationChannel(pChannelId);
    if(channel != null) {
      return channel.getSound();
    }
    return null;
  }

  String getMessageId(){
    return channels.Get_str(MESSAGE_ID);
  }
  String getTargetId(){
    return channels.Get_str(TARGET_ID);
  }
  String getStatusId(){
    return channels.Get_str(STATUS_ID);
  }
  void setMessageSound(Uri pSoundUri){
    setSound(pSoundUri, MESSAGE_ID, getMessageId());
  }
  void setTargetSound(Uri pSoundUri){
    setSound(pSoundUri, TARGET_ID, getTargetId());
  }
  Uri getMessageSound(){
    return getSound(getMessageId());
  }
  Uri getTargetSound(){
    return getSound(getTargetId());
  }

  /**
   * Channels exist only from API 26 (O); below that, null is returned.
   */
  public NotificationChannel getChannel(String channelId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return getManager().getNotificationChannel(channelId);
    } else {
      return null;
    }
  }
}
