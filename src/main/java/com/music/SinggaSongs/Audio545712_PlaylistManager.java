/*
 * Runs playlist work on the IntentService worker thread for four actions: LOAD reads a playlist
 * file through Playlist.PlaylistLoader, EXPAND builds a new playlist from the current one plus
 * tracks taken from four string-array resources, SAVE writes the current playlist, and CANCEL
 * stops work in progress. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences under "STATUS", so the static helpers can report progress to other components
 * without an instance. Outcomes go out as local broadcasts. The static currentPlaylist, set by a
 * successful LOAD or EXPAND or by setCurrentPlaylist, is what EXPAND and SAVE act on. CANCEL is
 * acted on in onStartCommand because intents are queued.
 */
package com.music.SinggaSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545712_PlaylistManager
  extends IntentService
{
  /**
   * Set only by a CANCEL intent and never cleared, so once set, later LOAD intents handled by this
   * instance report CANCELLED_LOADING.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Loader and expander are volatile because they are written on the worker thread and cancelled
   * from the main thread in onStartCommand and onDestroy.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last persisted status; the error and not-loaded broadcasts send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives service instances and is shared with callers through setCurrentPlaylist
   * and getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  
  public Audio545712_PlaylistManager()
  {
    super("Audio545712_PlaylistManager");
  }
  
  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
   * without this extra falls back to one day in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.music.SinggaSongs.Audio545712.PlaylistManager.action.LOAD", null, context, Audio545712_PlaylistManager.class);
    intent.putExtra("com.music.SinggaSongs.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.music.SinggaSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null for a stale, cancelled, failed or unreadable file, setting STALE, NOT_FOUND or
   * ERROR_LOADING; on cancellation or a FAILED state the caller's LOADING status is left in place.
   * On success it sets FRESH and notifies AudioService, but publishing to currentPlaylist is left
   * to onHandleIntent.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failure;
      try
      {
        // Taken before loading, so the load time does not count toward the playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (this.loader.state != Playlist.PlaylistLoader.LoadState.FAILED))
        {
          // Example: with a one-day maximum (86,400,000 ms) and a timestamp 25 hours old, age is
          // 90,000,000, which is larger, so STALE is returned.
          long age = now - this.loader.timestamp;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = new Playlist(this.loader, this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is turned
   * back into its constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.music.SinggaSongs.Audio545712.PlaylistManager", MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  /**
   * Action and broadcast names in this class start with this string, while extra keys use a
   * different prefix.
   */
  public static String getPrefix()
  {
    return "com.music.SinggaSongs.Audio545712.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Fails with ERROR_SAVING and an error broadcast on a null playlist or a null or empty file
   * name; otherwise it goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING if the
   * write throws.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces the loader field, so onDestroy and CANCEL act on this save loader from here on.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(fileName);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
  
  /**
   * Field and preference are written together so that in-process readers and readStatus agree.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    saveStatus("STATUS", playlistStatus);
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.music.SinggaSongs.Audio545712.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.music.SinggaSongs.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.music.SinggaSongs.Audio545712.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, which is acceptable because every setStatus call runs on
        // the worker thread.
        editor.commit();
      }
    }
  }
  
  /**
   * Reads this.status, so callers set the status first, as every call site here does. File name
   * and playlist id are added only when non-null, so receivers must allow them to be absent.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.music.SinggaSongs.Audio545712.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.music.SinggaSongs.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.music.SinggaSongs.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.music.SinggaSongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These helpers read the persisted value, so they still report LOADING or EXPANDING if the
   * process stopped before the status was updated.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast helpers depend on this field, which the framework sets up before any intent is
    // delivered.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is loading or saving is marked cancelled unless the service status is SAVING.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.state == Playlist.PlaylistLoader.LoadState.LOADING) || (this.loader.state == Playlist.PlaylistLoader.LoadState.SAVING))) {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.state == Playlist.PlaylistExpander.ExpanderState.STARTED) || (this.expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.music.SinggaSongs.Audio545712.PlaylistManager.action.LOAD".equals(action))
    {
      // Persisted before the file name is checked, so readers see the load as started at once.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.music.SinggaSongs.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.music.SinggaSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
      // Checked even when a playlist came back: a CANCEL during the load, or a cancelled expander
      // from an earlier EXPAND on this instance, keeps the result from being published.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
      }
      else if (loadedPlaylist == null)
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.music.SinggaSongs.Audio545712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.music.SinggaSongs.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.music.SinggaSongs.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
      }
      else
      {
        if (loadedPlaylist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.music.SinggaSongs.Audio545712.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // Published before the broadcast, so receivers calling getCurrentPlaylist get the new
          // playlist.
          currentPlaylist = loadedPlaylist;
          loadedIntent.putExtra("com.music.SinggaSongs.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.music.SinggaSongs.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
      }
    }
    else if ("com.music.SinggaSongs.Audio545712.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist != null)
      {
        String playlistId = playlist.id;
        // Missing extras default to 0, which is not a valid resource id, so the getStringArray
        // calls below need all four ids supplied.
        int filesResId = intent.getIntExtra("com.music.SinggaSongs.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.music.SinggaSongs.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.music.SinggaSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.music.SinggaSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.music.SinggaSongs.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // Saving also needs the flag; a null file name passes this test and then fails in
        // savePlaylist with ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.music.SinggaSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          expandedPlaylist = null;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          expandedPlaylist = null;
          if (resources != null)
          {
            // The expander starts from the current playlist's id and name and copies its
            // description, artwork, author and version before the tracks are added.
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = this.expander;
              playlistExpander.description = playlist.description;
              playlistExpander.artwork = playlist.artwork;
              playlistExpander.author = playlist.author;
              playlistExpander.version = playlist.version;
              expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // Cancellation of the expander takes precedence over any playlist it produced.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.music.SinggaSongs.Audio545712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // Replaced before the broadcast and before the optional save, so both see the expanded
            // playlist.
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.music.SinggaSongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, fileName);
          }
        }
        else if (!this.cancelled)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else
      {
        // No playlist is loaded, so the error broadcast carries neither file name nor id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if ("com.music.SinggaSongs.Audio545712.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      String fileName = intent.getStringExtra("com.music.SinggaSongs.PlaylistManager.extra.FILENAME");
      // Saves whatever currentPlaylist holds at this moment, including one set through
      // setCurrentPlaylist.
      savePlaylist(currentPlaylist, fileName);
    }
    else if ("com.music.SinggaSongs.Audio545712.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancellation is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.music.SinggaSongs.Audio545712.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // The service stops without waiting for other queued intents, and onDestroy then repeats the
      // loader and expander checks.
      stopSelf();
    }
    // The CANCEL intent is still queued by the superclass, where onHandleIntent does nothing with
    // it.
    return super.onStartCommand(intent, flags, startId);
  }
}
