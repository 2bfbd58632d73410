/*
 * Shows one conversation with the contact whose login arrives in the "from" extra, loading the
 * latest limit messages from local storage into a list adapter. The user can send text, a photo
 * attachment, or a voice clip recorded while a button is held. Each send writes a "not sent" row
 * on a background thread, then posts back to the UI thread to refresh the list and call
 * restartService, which registers the broadcast receiver and starts the background service; a
 * "Take Message List" broadcast triggers the next refresh. Static maps keep each contact's page
 * size and scroll position, and each message's voice playback position, across activity instances.
 * A selection mode entered from the context menu lets the options menu delete several messages by
 * internal_id.
 */
package ru.ellavia.mxmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.ellavia.mxmessenger.communication.MyUtils;
import ru.ellavia.mxmessenger.imageutils.FileLoader;
import ru.ellavia.mxmessenger.imageutils.ImageLoader;
import ru.ellavia.mxmessenger.tools.LocalStorageHandler;
import ru.ellavia.mxmessenger.types.Contact;
import ru.ellavia.mxmessenger.types.Message;

/**
 * The activity is the seek bar listener for every voice row; rows are told apart by the seek bar
 * tag, which getView sets to the adapter position.
 */
public class Messaging extends Activity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Callbacks from playMessage to the row that asked for playback. Positions and totals are
     * MediaPlayer milliseconds, and the row implementation posts to a Handler before it touches
     * views.
     */
    public interface OnPlaySound {
        // stop_status: -1 playback error, 1 replaced by another track, 2 playback completed
        void onStop(Message message, int stop_status);
        /**
         * Called after prepare and any resume seek, just before the player starts, with the
         * starting position and the track duration.
         */
        void onStart(Message message, int position, int total);
        /**
         * Called from the 250 ms polling task on the UI thread, only while the player reports that
         * it is playing.
         */
        void onPlay(Message message, int position, int total);
    }
    /**
     * Created in the constructor, registered in restartService and unregistered in onPause.
     */
    private MessageReceiver messageReceiver;
    private MessageListAdapter messageAdapter;
    private EditText messageText;
    private Button sendMessageButton;
    private Button sendAudioButton;
    private Button downloadPreviosMessages;
    private Button attachButton;
    private Button cancelButton;
    private RelativeLayout container;
    private ProgressBar progressBar;
    private EditText messageHistoryText;
    private Cursor dbCursor;
    ListView list;
    private LocalStorageHandler localstoragehandler;
    Contact contact;
    /**
     * Login of the contact being viewed. It keys the static per-contact maps, and a message whose
     * user_from equals it is drawn as an incoming row.
     */
    String from;
    /**
     * Number of newest messages fetched from storage. It starts at 30, grows by 30 on each "load
     * previous" tap, and is remembered per contact in lastLimitList.
     */
    private int limit = 30;
    /**
     * True from onCreate until updateData first finds messages. While it is true,
     * showDownloadButton does nothing.
     */
    boolean firstLoaded;
    /**
     * Two-choice picker: gallery pick (request code 1) or camera capture (request code 0), matched
     * by onActivityResult.
     */
    AlertDialog.Builder builder;
    /**
     * imgLoader draws image rows, and its fileCache maps a message url to the local file used for
     * sharing, reloading and full-screen view; fileLoader fetches voice files before playback.
     */
    public ImageLoader imgLoader;
    public FileLoader fileLoader;
    /**
     * Holds the pending attachment; the send thread reads the bitmap back from this view's
     * drawable.
     */
    private ImageView attachImageView;
    private RelativeLayout attachRelativeLayout;
    private Vibrator vib;
    /**
     * Non-null only between recordStart and releaseRecorder, so ACTION_UP uses it to tell whether
     * recording actually began.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Cache path chosen by recordStart. The same path becomes the url of the outgoing audio
     * message, or is deleted if recording fails.
     */
    private String recordFileName;
    // true while the voice button is held down
    private boolean recordPressed = false;
    /**
     * Created by the first playMessage, then reset and reused for each later track, and released
     * in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Single-thread poller created for each playback and shut down by mpStop.
     */
    private ScheduledExecutorService scheduledExecutorService;
    private Timer timer;
    /**
     * Holds System.nanoTime() at record start; the display shows the difference from the current
     * nanoTime. stopTimer sets it to 0.
     */
    private Long timerValue;
    private TextView timerValueText;
    /**
     * Message loaded in the player. It is reported to onStop when replaced, and
     * onStopTrackingTouch compares its internal_id to decide whether to seek the live player.
     */
    public Message mediaPlayerMessage;

    /**
     * Contact login to page size, kept for the life of the process so reopening a chat fetches as
     * many messages as before.
     */
    private static HashMap<String, Integer> lastLimitList = new HashMap<String, Integer>();
    /**
     * Contact login to first visible row, saved in onPause, reload and delete. updateData applies
     * it once and then stores -1.
     */
    private static HashMap<String, Integer> scrollPosition = new HashMap<String, Integer>();
    /**
     * Message internal_id to last playback position in ms. It is written by seek bar drags, onPlay
     * and onStop, and read by playMessage to resume and by rows to set progress.
     */
    private static HashMap<Integer, Integer> mediaPlayerPosition = new HashMap<Integer, Integer>();
    /**
     * The attachment state is static, so onCreate can restore the preview through
     * showHideAttachImage, in the chat with lastAttachFrom only.
     */
    private static boolean sendAttach = false;
    /**
     * Preview bitmap and the contact it was picked for, set by previewCapturedImage so a recreated
     * activity can show it again.
     */
    private static Bitmap lastAttachBitmap = null;
    private static String lastAttachFrom = null;
    private static final int MESSAGE_CANNOT_BE_SENT = 0;
    /**
     * internal_id of the message whose playback has started, or -1. Rows skip resetting their play
     * controls for this id when they rebind.
     */
    private static int mediaPlayerFileId = -1;

    /**
     * Selection mode flag; it drives checkbox visibility in rows and whether options menu items
     * are shown.
     */
    private boolean selectable = false;
    /**
     * internal_ids of checked rows, kept as strings so they compare equal to String.valueOf of
     * checkbox tags.
     */
    private ArrayList<String> selectedIdList = new ArrayList<String>();

    /**
     * The receiver is created here so it exists before restartService registers it.
     */
    public Messaging() {
        messageReceiver = new MessageReceiver();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The tag is the row position, so getItem finds the message, and progress is in ms because the
     * bar's max is the track length. The position is saved even when nothing plays so the next
     * playMessage resumes there; the live player is sought only when it is playing this same
     * message.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        try {
            Message message = messageAdapter.getItem(Integer.valueOf(String.valueOf(seekBar.getTag())));
            int seek = seekBar.getProgress();
            Messaging.mediaPlayerPosition.put(message.internal_id, seek);
            if (mediaPlayer != null && mediaPlayer.isPlaying() && mediaPlayerMessage.internal_id == message.internal_id) {
                mediaPlayer.seekTo(seek);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the timer only if one exists, then resets the display to zero, hides it and shows
     * the text field again. It needs timerValueText, so it runs only after onCreate has found the
     * views.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timerValue = 0L;
        timerValueText.setText(timerValueFormat(timerValue));
        timerValueText.setVisibility(View.GONE);
        messageText.setVisibility(View.VISIBLE);
    }

    /**
     * Formats a nanosecond span as minutes, seconds and milliseconds. Example: 65,250,000,000 ns
     * gives minutes 1, seconds 65 % 60 = 5 and millis 65250 % 1000 = 250, so "01:05:250".
     */
    private String timerValueFormat(Long timerValue) {
        return String.format("%02d:%02d:%03d",
                TimeUnit.NANOSECONDS.toMinutes(timerValue),
                TimeUnit.NANOSECONDS.toSeconds(timerValue) % 60,
                TimeUnit.NANOSECONDS.toMillis(timerValue) % 1000);
    }

    /**
     * Calls stopTimer first so a second start never leaves an old Timer running, then swaps the
     * text field for the timer display.
     */
    public void startTimer() {
        stopTimer();
        timerValueText.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.GONE);
        timerValue = System.nanoTime();
        timer = new Timer();
        Integer period = 71;
        // The TimerTask runs on the Timer's own thread every 71 ms at fixed rate, so the text is
        // updated through runOnUiThread.
        timer.scheduleAtFixedRate(
            new TimerTask() {
                public void run() {
                    runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                timerValueText.setText(timerValueFormat(System.nanoTime() - timerValue));
                            }
                        }
                    );
                }
            },
            0, period
        );
    }

    public void vibrate(long milliseconds) {
        vib.vibrate(milliseconds);
    }

    public void vibrate() {
        vib.vibrate(100);
    }

    /**
     * Stops any voice playback first, then picks a new cache file and drops any old recorder
     * without deleting its file. MediaRecorder needs the source, format, encoder, output, prepare,
     * start order used below. On failure the partial file is deleted, and the timer starts only on
     * success.
     */
    public void recordStart() {
        mpStop();
        recordFileName = MyUtils.getRandomCacheFileName();
        try {
            releaseRecorder(false);
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(recordFileName);
            mediaRecorder.prepare();
            mediaRecorder.start();
            startTimer();
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder(true);
        }
    }

    /**
     * stop can throw, for example when recording never really started; the exception is logged and
     * the recorder is still released and the timer reset. playSound is true when the voice button
     * is released and false from onPause.
     */
    public void recordStop(boolean playSound) {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        releaseRecorder(false);
        stopTimer();
        if (playSound) {
            playSound(R.raw.rec_start, false, true);
        }
    }

    /**
     * Releases and clears the recorder if present. The file is deleted only when deleteFile is
     * true, which happens only on the recordStart failure path.
     */
    private void releaseRecorder(boolean deleteFile) {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (deleteFile) {
            MyUtils.deleteFile(recordFileName);
        }
    }

    /**
     * Reloads the newest limit messages for this contact into the adapter. A saved scroll position
     * wins over goToBottom and is consumed; otherwise goToBottom selects the last row. The title
     * is reset to the contact name even after an exception, replacing the interim title set by
     * restartService.
     */
    public void updateData(boolean goToBottom) {
        try {
            Message[] list = localstoragehandler.fetchMessagesFromDataBase(from, limit);
            // An empty result leaves the adapter untouched until it is attached. The adapter is
            // attached to the list only after its first non-empty message list, because getCount
            // cannot work before that.
            if (list.length > 0 || this.list.getAdapter() != null) {
                messageAdapter.setMessageList(list);
                if (this.list.getAdapter() == null) {
                    this.list.setAdapter(messageAdapter);
                } else {
                    messageAdapter.notifyDataSetChanged();
                }
                // A stored -1 means the saved position has already been used.
                if (scrollPosition.get(from) != null && scrollPosition.get(from) != -1) {
                    this.list.setSelection(scrollPosition.get(from));
                    scrollPosition.put(from, -1);
                } else if (goToBottom) {
                    this.list.setSelection(messageAdapter.getCount() - 1);
                }
                firstLoaded = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setTitle(contact.name);
    }

    /**
     * Shows "load previous" only after the first load and only when at least 30 rows are loaded.
     * Example: a chat with 12 messages never shows it, because fewer than a page exist.
     */
    protected void showDownloadButton() {
        if (downloadPreviosMessages.getVisibility() != View.VISIBLE && !this.firstLoaded && this.messageAdapter != null && this.messageAdapter.getCount() >= 30) {
            downloadPreviosMessages.setVisibility(View.VISIBLE);
        }
    }

    protected void hideDownloadButton() {
        if (downloadPreviosMessages.getVisibility() != View.GONE) {
            downloadPreviosMessages.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps exactly one of the two buttons visible: send while there is text or a pending
     * attachment, the microphone otherwise.
     */
    protected void manageSendButtons() {
        if (messageText.length() > 0 || sendAttach) {
            sendAudioButton.setVisibility(View.GONE);
            sendMessageButton.setVisibility(View.VISIBLE);
        } else {
            sendAudioButton.setVisibility(View.VISIBLE);
            sendMessageButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything can call updateData; the keyboard check near the end of onCreate
        // sees it still true.
        firstLoaded = true;
        localstoragehandler = new LocalStorageHandler(this);
        messageAdapter = new MessageListAdapter(this); 
        setContentView(R.layout.messaging_screen);
        this.messageText = (EditText) findViewById(R.id.message);
        this.list = (ListView) findViewById(R.id.list);
        this.sendMessageButton = (Button) findViewById(R.id.sendMessageButton);
        this.sendAudioButton = (Button) findViewById(R.id.sendAudioButton);
        this.downloadPreviosMessages = (Button) findViewById(R.id.button);
        this.attachButton = (Button) findViewById(R.id.attachButton);
        this.cancelButton = (Button) findViewById(R.id.cancelButton);
        this.attachImageView = (ImageView) findViewById(R.id.attachImageView);
        this.attachRelativeLayout = (RelativeLayout) findViewById(R.id.attachRelativeLayout);
        this.container = (RelativeLayout) findViewById(R.id.container);
        this.progressBar = (ProgressBar) findViewById(R.id.progress);
        this.timerValueText = (TextView) findViewById(R.id.message_activity_timer_value);

        // Requires the starting intent to carry extras with a "from" login; the contact row is
        // then looked up by it.
        from = getIntent().getExtras().getString("from");
        contact = localstoragehandler.fetchOneContactFromDataBase(from);
        setTitle(contact.name);
        MyUtils.updateActionBar(this, contact.photoUri);
        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Reuses this contact's remembered page size, or stores the default 30 on the first visit.
        if (Messaging.lastLimitList.get(from) != null) limit = Messaging.lastLimitList.get(from);
        else {
            limit = 30;
            Messaging.lastLimitList.put(from, limit);
        }
        list.setDivider(null);
        imgLoader = new ImageLoader(this);
        fileLoader = new FileLoader(this);

        hideDownloadButton();
        // Loads 30 more older messages and keeps the same row on screen. Example: 30 rows with
        // first visible 0, then 60 after reload, gives 30 new rows, so selection moves to 30, the
        // row that was at the top.
        downloadPreviosMessages.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int prev_count = messageAdapter.getCount();
                int prev_first_position = list.getFirstVisiblePosition();
                Messaging.this.limit = Messaging.this.limit + 30;
                Messaging.lastLimitList.put(Messaging.this.from, Messaging.this.limit);
                Messaging.this.updateData(false);
                int new_count = messageAdapter.getCount();
                int new_message_count = new_count - prev_count;
                int new_first_position = prev_first_position + new_message_count;
                list.setSelection(new_first_position);
                Messaging.this.hideDownloadButton();
            }
        });

        this.builder = new AlertDialog.Builder(this);
        this.builder.setTitle("Отправка фотографии");
        CharSequence[] items = {"Фото из альбома", "Снимок с камеры"};
        this.builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Intent cameraIntent;
                // Item 0 opens the gallery with request code 1, and item 1 opens the camera with
                // request code 0; onActivityResult handles the two codes differently.
                switch(item) {
                    case 0:
                        cameraIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(cameraIntent, 1);
                    break;
                    case 1:
                        cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(cameraIntent, 0);
                    break;
                    default:
                        dialog.dismiss();
                    break;
                }
            }
        });

        this.attachButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Messaging.this.builder.show();
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Messaging.this.showHideAttachImage(false, null);
            }
        });

        // Sends text and/or the pending attachment. Text is cleared at once and the progress bar
        // replaces the send button until the background save finishes.
        this.sendMessageButton.setOnClickListener(new View.OnClickListener() {
            CharSequence message;
            // Created when the listener is built on the UI thread, so posts from the worker thread
            // run on the UI thread.
            Handler handler = new Handler();

            public void onClick(View arg0) {
                message = Messaging.this.messageText.getText();
                if (message.length() > 0 || Messaging.sendAttach) {
                    final Message _msg = new Message();
                    _msg.message = message.toString();
                    _msg.user_from = MyUtils.settings.getString("login", "");
                    _msg.user_to = Messaging.this.from;
                    if (Messaging.sendAttach) {
                        // Placeholder url, replaced by the cached file name on the worker thread;
                        // if caching fails, rowId stays -1 and the failure toast is shown.
                        _msg.url = "nophoto";
                    }
                    Messaging.this.messageText.setText("");
                    Messaging.this.sendMessageButton.setVisibility(View.GONE);
                    Messaging.this.progressBar.setVisibility(View.VISIBLE);
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            // The type is taken from the static attachment flag at the moment the
                            // worker runs.
                            _msg.message_type = (Messaging.sendAttach) ? "image" : "text";
                            _msg.message_status = "not sent";
                            long rowId = -1;
                            if (Messaging.sendAttach) {
                                // Saves the previewed bitmap to a cache file; a null name means
                                // nothing was saved, so no row is written.
                                String filename = MyUtils.saveBitmapToCache(((BitmapDrawable) Messaging.this.attachImageView.getDrawable()).getBitmap(), null);
                                if (filename != null) {
                                    _msg.url = filename;
                                    rowId = Messaging.this.localstoragehandler.addSentMessageToDataBase(_msg);
                                }
                            } else {
                                rowId = Messaging.this.localstoragehandler.addSentMessageToDataBase(_msg);
                            }
                            // -1 from addSentMessageToDataBase means the row was not stored.
                            if (rowId != -1) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Messaging.this.messageText.setText("");
                                        // The preview is cleared only after a successful save, so
                                        // a failed send keeps the attachment for another try.
                                        if (Messaging.sendAttach) {
                                            Messaging.this.showHideAttachImage(false, null);
                                        }
                                        Messaging.this.updateData(true);
                                        Messaging.this.restartService();
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), R.string.message_cannot_be_sent, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            // Posted on every path so the progress bar always goes away and the
                            // right send button returns.
                            handler.post(new Runnable() {
                                public void run() {
                                    Messaging.this.progressBar.setVisibility(View.GONE);
                                    Messaging.this.manageSendButtons();
                                }
                            });
                        }
                    };
                    thread.start();
                }
            }
        });

        // Press-and-hold recording. Down plays the start cue with startRecord set, and recording
        // begins only when the cue finishes while the button is still held. Only down and up are
        // acted on, and returning true consumes every event so this view keeps getting them.
        this.sendAudioButton.setOnTouchListener(new View.OnTouchListener() {
            Handler handler = new Handler();
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d("audio", "start record");
                    recordPressed = true;
                    playSound(R.raw.rec_start, true, true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d("audio", "stop record");
                    // The file name was set by recordStart. A release before recording started,
                    // clips of 100 ms or less, or no file, send nothing.
                    recordPressed = false;
                    // Read before recordStop, which nulls mediaRecorder through releaseRecorder.
                    boolean recorded = mediaRecorder != null;
                    Messaging.this.recordStop(true);
                    if (recorded && MyUtils.fileExists(recordFileName) && MyUtils.getTrackLength(recordFileName) > 100) {
                        final Message _msg = new Message();
                        _msg.user_from = MyUtils.settings.getString("login", "");
                        _msg.user_to = Messaging.this.from;
                        _msg.message_type = "audio";
                        _msg.message_status = "not sent";
                        _msg.url = recordFileName;
                        // Both send buttons are hidden while the audio row is saved;
                        // manageSendButtons brings the right one back afterwards.
                        Messaging.this.sendAudioButton.setVisibility(View.GONE);
                        Messaging.this.sendMessageButton.setVisibility(View.GONE);
                        Messaging.this.progressBar.setVisibility(View.VISIBLE);
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                if (Messaging.this.localstoragehandler.addSentMessageToDataBase(_msg) != -1) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Messaging.this.updateData(true);
                                            Messaging.this.restartService();
                                        }
                                    });
                                } else {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), R.string.message_cannot_be_sent, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                handler.post(new Runnable() {
                                    public void run() {
                                        Messaging.this.progressBar.setVisibility(View.GONE);
                                        Messaging.this.manageSendButtons();
                                    }
                                });
                            }
                        };
                        thread.start();
                    }
                }
                return true;
            }
        });

        // Only afterTextChanged is used, to swap the send and microphone buttons as text appears
        // or is cleared.
        this.messageText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Log.d("message text", "changed");
                Messaging.this.manageSendButtons();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        this.list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            // The button shows only while the top row is visible, and hides as soon as the list
            // scrolls away from it.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    Messaging.this.showDownloadButton();
                } else {
                    Messaging.this.hideDownloadButton();
                }
            }
        });

        // Long-press on a message row opens the menu built in onCreateContextMenu.
        registerForContextMenu(this.list);
        // Restores a pending attachment only for the contact it was picked for. Otherwise this
        // hides the preview and clears the static sendAttach flag.
        this.showHideAttachImage(sendAttach && from.equals(lastAttachFrom), lastAttachBitmap);
        // Still true here, so the soft keyboard is hidden on entry.
        if (this.firstLoaded) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.messageText.getWindowToken(), 0);
        }
        restartService();
    }

    /**
     * Plays a raw resource cue on its own one-shot player, released when the cue ends. startRecord
     * chains into recordStart; vibrate adds a 100 ms buzz as the cue starts.
     */
    public void playSound(int resId, boolean startRecord, boolean vibrate) {
        try {
            MediaPlayer mp = MediaPlayer.create(this, resId);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setVolume(1,1);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    // The player is released when the cue ends. Only then, if requested and the
                    // voice button is still held, does recording begin.
                    if (startRecord && recordPressed) {
                        recordStart();
                    }
                }
            });
            mp.start();
            if (vibrate) {
                vibrate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the player only if it is playing and shuts down the poller. It keeps the player object
     * so playMessage can reset and reuse it, and it clears mediaPlayerFileId.
     */
    public void mpStop() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (scheduledExecutorService != null) {
                scheduledExecutorService.shutdownNow();
                scheduledExecutorService = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Messaging.mediaPlayerFileId = -1;
    }

    /**
     * Frees the player's resources; called from onDestroy.
     */
    public void mpRelease() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays a voice message from the local file path in message.url. A reused player is stopped
     * and reset to its idle state, because MediaPlayer accepts setDataSource only there. prepare
     * runs synchronously, and playback resumes from the saved position only if it is before the
     * end. Any exception stops playback and reports status -1.
     */
    public void playMessage(final Message message, final OnPlaySound onPlaySound) {
        try {
            if (mediaPlayer == null ) {
                mediaPlayer = new MediaPlayer();
            } else {
                if (onPlaySound != null) {
                    // Status 1 reports the message being replaced by the new track.
                    onPlaySound.onStop(mediaPlayerMessage, 1);
                }
                mpStop();
                mediaPlayer.reset();
            }
            mediaPlayerMessage = message;
            mediaPlayer.setDataSource(mediaPlayerMessage.url);
            mediaPlayer.setVolume(1,1);
            mediaPlayer.prepare();
            Log.d("play sound", String.valueOf(mediaPlayer.getDuration()));
            // Example: a saved 5000 ms on a 12000 ms track seeks to 5000, while a saved value
            // equal to the duration, stored when the track completed, fails the check, so playback
            // starts from 0.
            Integer position = Messaging.mediaPlayerPosition.get(message.internal_id);
            if (position != null) {
                try {
                    if (position < mediaPlayer.getDuration()) {
                        mediaPlayer.seekTo(Messaging.mediaPlayerPosition.get(message.internal_id));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // On natural end the poller is stopped and status 2 is reported.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mpStop();
                    if (onPlaySound != null) {
                        onPlaySound.onStop(message, 2);
                    }
                }
            });
            if (onPlaySound != null) {
                onPlaySound.onStart(message, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            }
            mediaPlayer.start();
            // Polls every 250 ms after a 1 ms delay. The executor thread hops to the UI thread
            // before reading the player and calling onPlay.
            scheduledExecutorService = Executors.newScheduledThreadPool(1);
            scheduledExecutorService.scheduleWithFixedDelay(
                new Runnable() {
                    public void run() {
                        runOnUiThread(
                            new Runnable() {
                                public void run() {
                                    try {
                                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                            if (onPlaySound != null) {
                                                onPlaySound.onPlay(mediaPlayerMessage, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                                            }
                                            Log.d("player position", String.valueOf(mediaPlayer.getCurrentPosition()));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        );
                    }
                },
            1, 250, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            mpStop();
            if (onPlaySound != null) {
                onPlaySound.onStop(mediaPlayerMessage, -1);
            }
        }
    }

    /**
     * Camera results (code 0) may carry a content uri; if not, the small bitmap in the "data"
     * extra is used. Gallery results (code 1) always use the uri. Results other than RESULT_OK are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch(requestCode) {
            case 0:
                if(resultCode == RESULT_OK){
                    Uri selectedImage = imageReturnedIntent.getData();
                    Bitmap imageBitmap = null;
                    if (selectedImage == null) {
                        imageBitmap = (Bitmap) imageReturnedIntent.getExtras().get("data");
                    }
                    previewCapturedImage(selectedImage, imageBitmap);
                }
            break;
            case 1:
                if(resultCode == RESULT_OK){
                    Uri selectedImage = imageReturnedIntent.getData();
                    previewCapturedImage(selectedImage, null);
                }
            break;
        }
    }

    /**
     * Scales so the longer side equals scaleSize and keeps the aspect ratio, enlarging smaller
     * images too. Example: 3000x2000 with 1536 gives width 1536, factor 2000/3000 = 0.667 and
     * height 1024; a square becomes 1536x1536.
     */
    public Bitmap resizeImageForImageView(Bitmap bitmap, int scaleSize) {
        Bitmap resizedBitmap = null;
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        int newWidth = -1;
        int newHeight = -1;
        float multFactor = -1.0F;
        if (originalHeight > originalWidth) {
            newHeight = scaleSize ;
            multFactor = (float) originalWidth/(float) originalHeight;
            newWidth = (int) (newHeight * multFactor);
        } else if (originalWidth > originalHeight) {
            newWidth = scaleSize ;
            multFactor = (float) originalHeight/ (float) originalWidth;
            newHeight = (int) (newWidth * multFactor);
        } else if (originalHeight == originalWidth) {
            newHeight = scaleSize ;
            newWidth = scaleSize ;
        }
        resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        return resizedBitmap;
    }

    /**
     * Showing sets the static attachment flag, swaps the input container for the preview and the
     * attach button for cancel. A null bitmap keeps whatever the image view already holds. Hiding
     * clears the flag, so onCreate will not restore the preview. Either way the send buttons are
     * recomputed.
     */
    private void showHideAttachImage(boolean show, Bitmap bitmap) {
        if (show) {
            sendAttach = true;
            if (bitmap != null) {
                this.attachImageView.setImageBitmap(bitmap);
            }
            this.attachRelativeLayout.setVisibility(View.VISIBLE);
            this.container.setVisibility(View.GONE);
            this.cancelButton.setVisibility(View.VISIBLE);
            this.attachButton.setVisibility(View.GONE);
        } else {
            this.attachRelativeLayout.setVisibility(View.GONE);
            this.container.setVisibility(View.VISIBLE);
            this.cancelButton.setVisibility(View.GONE);
            this.attachButton.setVisibility(View.VISIBLE);
            sendAttach = false;
        }
        manageSendButtons();
    }

    /**
     * Turns a picked or captured image into the pending attachment. A file path is decoded at full
     * size, resized so its longer side is 1536, and rotated by EXIF only when a file path exists;
     * camera thumbnails skip rotation. Any exception hides the preview instead.
     */
    private void previewCapturedImage(Uri selectedImage, Bitmap externalBitmap) {
        try {
            String picturePath = null;
            Bitmap bitmap = null;
            if (externalBitmap != null) {
                bitmap = externalBitmap;
            } else {
                picturePath  = getPath(selectedImage);
                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeFile(picturePath, options);
            }
            Bitmap resizedBitmap = resizeImageForImageView(bitmap, 1536);
            Bitmap thumbnail_r = resizedBitmap;
            if (picturePath != null) {
                thumbnail_r = imageOrientationValidator(resizedBitmap, picturePath);
            }
            // Stored statically with the contact so onCreate can show the same preview after the
            // activity is recreated.
            lastAttachBitmap = thumbnail_r;
            lastAttachFrom = from;
            this.showHideAttachImage(true, thumbnail_r);
        } catch (Exception e) {
            this.showHideAttachImage(false, null);
            e.printStackTrace();
        }
    }

    /**
     * EXIF is read from the original file while rotating the already-resized bitmap, so the
     * rotation matches what the camera recorded.
     */
    private Bitmap imageOrientationValidator(Bitmap bitmap, String path) {
        try {
            ExifInterface ei = new ExifInterface(path);
            // A missing tag defaults to ORIENTATION_NORMAL. Flipped and other values leave the
            // bitmap unchanged, as does an IOException.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateImage(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateImage(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateImage(bitmap, 270);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Rotates with a filtered matrix copy. On OutOfMemoryError it recycles the source, deletes a
     * file under external storage named from the current time if one exists, and returns null,
     * which the caller passes on unchanged.
     */
    private Bitmap rotateImage(Bitmap source, float angle) {
        Bitmap bitmap = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try {
            bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (OutOfMemoryError err) {
            source.recycle();
            CharSequence s = DateFormat.format("MM-dd-yy-hh-mm-ss", new Date().getTime());
            String fullPath = Environment.getExternalStorageDirectory () + "/RYB_pic/" + s.toString() + ".jpg";
            if (new File(fullPath).exists()) {
                new File(fullPath).delete();
            }
            err.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns the smaller of the rounded height and width ratios, or 1 when the image already
     * fits. Example: 4000x3000 with a 1000x1000 request gives a height ratio of 3 and a width
     * ratio of 4, so 3.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Looks up the file path stored in the MediaStore DATA column for the uri. managedQuery ties
     * the cursor to the activity lifecycle; a uri with no row makes getString throw, which
     * previewCapturedImage catches.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Removes a posted notification by id through the system NotificationManager.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
    }

    /**
     * Undoes restartService's registration, stops playback and any recording without the cue, and
     * saves the first visible row so the next updateData returns to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(messageReceiver);
        mpStop();
        recordStop(false);
        Messaging.scrollPosition.put(Messaging.this.from, Messaging.this.list.getFirstVisiblePosition());
    }
    @Override
    protected void onResume() {
        // Registers the receiver again, starts the service and refreshes the list each time the
        // screen returns.
        super.onResume();
        restartService();
        MyUtils.restoreSettingsContext(this);
    }

    /**
     * Registers the receiver for the message-list broadcast, shows an interim title, clears the
     * playing-file marker and starts the service. The refresh is posted to the UI thread through a
     * Handler from a new thread, so updateData runs after the current UI work and restores the
     * title.
     */
    protected void restartService() {
        IntentFilter i = new IntentFilter();
        i.addAction("Take Message List");
        registerReceiver(messageReceiver, i);
        setTitle("Обновление...");
        Messaging.mediaPlayerFileId = -1;
        MyUtils.startService(this);
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        updateData(true);
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    protected void onDestroy() {
        // Closes the storage handler and releases the player when the activity goes away.
        super.onDestroy();
        if (this.localstoragehandler != null) {
            this.localstoragehandler.close();
        }
        if (this.dbCursor != null) {
            this.dbCursor.close();
        }
        mpRelease();
    }

    /**
     * Inflates the message menu, then removes reload when there is no real url, or the message is
     * unsent or failed. Resend stays only for failed messages.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == this.list.getId()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.message, menu);
            try {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                Message message = this.messageAdapter.getItem(info.position);
                if (message.url == null || message.url.length() <= 0 || message.url.equals("nophoto") || "not sent".equals(message.message_status) || "fail".equals(message.message_status)) {
                    menu.removeItem(R.id.reload);
                }
                if (!"fail".equals(message.message_status)) {
                    menu.removeItem(R.id.resend);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The menu acts on the message at the long-pressed position. If that lookup fails, the item
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Message message = null;
        try {
            message = this.messageAdapter.getItem(info.position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (message == null) return super.onContextItemSelected(item);
        else {
            switch (item.getItemId()) {
                // Enters selection mode with nothing checked, shows the count as the title,
                // rebuilds the options menu so its items appear, and redraws rows with checkboxes.
                case R.id.hideSelect:
                    if (!selectable) {
                        selectable = true;
                        selectedIdList = new ArrayList<String>();
                        updateSelectedItemCount();
                        invalidateOptionsMenu();
                        messageAdapter.notifyDataSetChanged();
                    }
                break;
                // Shares the text and, when url is set, a copy of its cached file as an image
                // stream through a chooser; text alone goes out as text/plain. Failures are only
                // logged.
                case R.id.share:
                    try {
                        boolean text = (message.message != null && message.message.length() > 0);
                        boolean image = (message.url != null && message.url.length() > 0);
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        if (text) {
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message.message);
                        }
                        if (image) {
                            File tmpFile = MyUtils.getShareFile(null);
                            File shareImage = new File(imgLoader.fileCache.getFullFileName(message.url));
                            MyUtils.copyFile(shareImage, tmpFile);
                            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(tmpFile));
                            shareIntent.setType("image/*");
                            startActivity(Intent.createChooser(shareIntent, "Mx Messenger"));
                        } else if (text) {
                            shareIntent.setType("text/plain");
                            startActivity(shareIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                break;
                // Copies only non-empty text to the clipboard and confirms with a toast.
                case R.id.copy:
                    try {
                        if (message.message != null && message.message.length() > 0) {
                            MyUtils.setClipboard(Messaging.this, message.message);
                            MyUtils.toast(Messaging.this, "Текст сообщения скопирован в буффер обмена.");
                        }
                    } catch (Exception e) {
                    }
                break;
                // Deletes the cached file and memory entry for the image so the loader fetches it
                // again on redraw; the scroll position is saved first so the refresh keeps the
                // same rows in view.
                case R.id.reload:
                    try {
                        boolean image = (message.url != null && message.url.length() > 0 && !message.url.equals("nophoto"));
                        if (image) {
                            String fileName = imgLoader.fileCache.getFullFileName(message.url);
                            new File(fileName).delete();
                            imgLoader.memoryCache.remove(message.url);
                            Messaging.scrollPosition.put(Messaging.this.from, Messaging.this.list.getFirstVisiblePosition());
                            Messaging.this.updateData(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                break;
                // Marks a failed message "not sent" again, refreshes the list and starts the
                // service.
                case R.id.resend:
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("message_status", "not sent");
                    localstoragehandler.changeMessage(message.internal_id, contentValues);
                    updateData(false);
                    MyUtils.startService(this);
                break;
                case R.id.hide:
                    // Deletion uses internal_id: unsent messages all have id 0.
                    localstoragehandler.deleteMessageById(String.valueOf(message.internal_id));
                    // Saves the view position so the list stays in place after the row disappears.
                    Messaging.scrollPosition.put(Messaging.this.from, Messaging.this.list.getFirstVisiblePosition());
                    updateData(false);
                break;
                default: return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Shows the count of checked rows as the title while selection mode is on.
     */
    public void updateSelectedItemCount() {
        setTitle("Элем.: " + String.valueOf(selectedIdList.size()));
    }

    /**
     * Inflates the selection actions but hides them all outside selection mode;
     * invalidateOptionsMenu calls this again when the mode changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.messages_check, menu);
        if (!selectable) {
            for(int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setVisible(false);
            }
        }
        return result;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.messages_check_all:
                // Starts from an empty list so repeated "check all" adds no duplicates.
                selectedIdList = new ArrayList<String>();
                // Selects only the loaded messages, up to limit. internal_ids are stored as strings
                // to match the checkbox tags.
                for (Message message : this.messageAdapter.messages) {
                    selectedIdList.add(String.valueOf(message.internal_id));
                }
                updateSelectedItemCount();
                this.messageAdapter.notifyDataSetChanged();
            break;
            // Leaves selection mode, hides the actions and restores the contact name; hideSelect
            // starts the next selection from an empty list.
            case R.id.messages_check_cancel:
                selectable = false;
                invalidateOptionsMenu();
                setTitle(localstoragehandler.getContactName(from));
                this.messageAdapter.notifyDataSetChanged();
            break;
            case R.id.messages_uncheck_all:
                selectedIdList = new ArrayList<String>();
                updateSelectedItemCount();
                this.messageAdapter.notifyDataSetChanged();
            break;
            case R.id.messages_trash:
                // Deletes every checked id in one call and reloads; with nothing checked, a toast
                // asks the user to pick messages.
                if (selectedIdList.size() > 0) {
                    localstoragehandler.deleteMessagesByIdList(selectedIdList.toArray(new String[0]));
                    this.updateData(false);
                } else {
                    MyUtils.toast(Messaging.this, "Выберите сообщения для удаления.");
                }
            break;
            default: return super.onMenuItemSelected(featureId, item);
        }
        return true;
    }

    /**
     * On the message-list broadcast it refreshes to the bottom, marks this contact's messages as
     * read, updates the badge count, and broadcasts "Take Friend List" so the friend list can
     * refresh.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Broadcast receiver", "received a messages");
            String action = intent.getAction();
            if (action != null && action.equals("Take Message List")) {
                Messaging.this.updateData(true);
                Messaging.this.localstoragehandler.markMessagesAsRead(Messaging.this.from);
                MyUtils.updateBadgeCount();
                Intent friendListIntent = new Intent("Take Friend List");
                sendBroadcast(friendListIntent);
            }
        }
    }

    /**
     * Adapter over the array that updateData supplies. getCount dereferences the array, so it must
     * be set before the adapter is attached to the list.
     */
    private class MessageListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Messaging act;
        private Message[] messages = null;
        public MessageListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            this.act = (Messaging) context;
        }

        public void setMessageList(Message[] list) {
            this.messages = list;
        }

        public int getCount() {
            return messages.length;
        }

        public Message getItem(int position) {
            return this.messages[position];
        }

        /**
         * Every row reports id 0; rows are addressed by position and internal_id instead.
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Two view types keep incoming and outgoing layouts apart, so a recycled view always has
         * the layout its type needs.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is incoming (sent by the contact) and uses in_row; type 1 is outgoing and
            // uses out_row.
            Message msg = this.getItem(position);
            if (msg.user_from.equals(Messaging.this.from)) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * Caches the row's child views. Some may be null when a layout lacks them, which is why
         * imageStatus2 is checked before use.
         */
        class ViewHolder {
            TextView message;
            TextView date;
            ImageView image;
            ImageView imageStatus;
            ImageView imageStatus2;
            RelativeLayout playerLayout;
            ImageView playerPause;
            ImageView playerPlay;
            TextView playerTime;
            SeekBar seekBar;
            CheckBox checkBox;
            int soundTotal;
            int position;
        }

        /**
         * Binds one row, reusing a recycled view's holder when given. Every section sets
         * visibility both ways, because a recycled view may still show parts from another message.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Message msg = this.getItem(position);
            msg.tag = position;
            int itemType = this.getItemViewType(position);
            if (convertView == null) {
                if (itemType == 0) convertView = mInflater.inflate(R.layout.in_row, null);
                else convertView = mInflater.inflate(R.layout.out_row, null);
                holder = new ViewHolder();
                holder.message = (TextView)convertView.findViewById(R.id.message);
                holder.date = (TextView)convertView.findViewById(R.id.date);
                holder.image = (ImageView)convertView.findViewById(R.id.image);
                holder.checkBox = (CheckBox)convertView.findViewById(R.id.messageCheckBox);
                holder.imageStatus = (ImageView)convertView.findViewById(R.id.imageStatus);
                holder.imageStatus2 = (ImageView)convertView.findViewById(R.id.imageStatus2);
                holder.playerPause = (ImageView)convertView.findViewById(R.id.playerPause);
                holder.playerPlay = (ImageView)convertView.findViewById(R.id.playerPlay);
                holder.playerLayout = (RelativeLayout)convertView.findViewById(R.id.playerLayout);
                holder.playerTime = (TextView)convertView.findViewById(R.id.playerTime);
                holder.seekBar = (SeekBar)convertView.findViewById(R.id.seekBar);
                convertView.setTag(holder);
            } else holder = (ViewHolder)convertView.getTag();

            // Image rows: the "nophoto" placeholder shows a fixed drawable while the real url goes
            // through imgLoader, and hidden messages are drawn at half alpha.
            if (msg.url != null && msg.url.length() > 0 && "image".equals(msg.message_type)) {
                if (msg.url.equals("nophoto")) {
                    holder.image.setBackgroundResource(R.drawable.noimage);
                } else {
                    act.imgLoader.DisplayImage(msg.url, holder.image);
                }
                holder.image.setVisibility(View.VISIBLE);
                // The click handler reads the position back from the tag, so a recycled view opens
                // the message it currently shows.
                holder.image.setTag(position);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Message msg = MessageListAdapter.this.getItem(Integer.valueOf(String.valueOf(v.getTag())));
                        Intent i = new Intent(Messaging.this, FullScreenImage.class );
                        i.putExtra("image_file", act.imgLoader.fileCache.getFullFileName(msg.url));
                        i.putExtra("text", msg.message);
                        Messaging.this.startActivity(i);
                    }
                });
                holder.image.setAlpha(msg.hidden == 1 ? 0.5f : 1);
            } else holder.image.setVisibility(View.GONE);

            // Voice rows: each bind queues the file with fileLoader. On start the controls are
            // reset unless this message is playing; on completion the bar's max becomes the track
            // length in ms, progress comes from the saved position, and the length is shown as
            // mm:ss, e.g. 83,400 ms gives "01:23".
            if (msg.url != null && msg.url.length() > 0 && "audio".equals(msg.message_type)) {
                final ViewHolder audioHolder = holder;
                Messaging.this.fileLoader.queueFile(msg.url, new FileLoader.FileLoaderAction() {
                    // Created during the bind on the UI thread, so loader callbacks from other
                    // threads update views there.
                    Handler handler = new Handler();
                    public void onDownloadStart(final String url) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (Messaging.mediaPlayerFileId != msg.internal_id) {
                                    audioHolder.playerTime.setText("--:--");
                                    audioHolder.playerPlay.setVisibility(View.VISIBLE);
                                    audioHolder.playerPause.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                    public void onDownloadComplete(final String url, final String filename) {
                        handler.post(new Runnable() {
                            public void run() {
                                audioHolder.soundTotal = MyUtils.getTrackLength(filename);
                                audioHolder.seekBar.setMax(audioHolder.soundTotal);
                                if (Messaging.mediaPlayerPosition.containsKey(msg.internal_id)) {
                                    audioHolder.seekBar.setProgress(Messaging.mediaPlayerPosition.get(msg.internal_id));
                                } else {
                                    audioHolder.seekBar.setProgress(0);
                                }
                                if (audioHolder.soundTotal <= 0) {
                                    audioHolder.playerTime.setText("--:--");
                                } else {
                                    audioHolder.playerTime.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(audioHolder.soundTotal), TimeUnit.MILLISECONDS.toSeconds(audioHolder.soundTotal) % 60));
                                }
                            }
                        });
                    }

                    public void onDownloadFailure(String url) {
                    }
                });
                holder.seekBar.setOnSeekBarChangeListener(act);
                holder.playerPlay.setTag(position);
                holder.seekBar.setTag(position);
                // Play tap: the file is queued again, and on completion msg.url is replaced with
                // the local file name before playMessage, so the player gets a path. This changes
                // the adapter's Message object, so later binds queue that path.
                holder.playerPlay.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Message msg = MessageListAdapter.this.getItem(Integer.valueOf(String.valueOf(v.getTag())));
                        Log.d("play", msg.url);
                        Messaging.this.fileLoader.queueFile(msg.url, new FileLoader.FileLoaderAction() {
                            Handler handler = new Handler();
                            public void onDownloadStart(final String url) {
                                Log.d("play download start", url);
                            }
                            public void onDownloadComplete(final String url, final String filename) {
                                Log.d("play download complete", url + " -> " + filename + " # " + String.valueOf(new File(filename).length()));
                                msg.url = filename;
                                Messaging.this.playMessage(msg, new OnPlaySound() {
                                    public void onStop(final Message message, final int state) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                audioHolder.playerPlay.setVisibility(View.VISIBLE);
                                                audioHolder.playerPause.setVisibility(View.GONE);
                                                // -1 shows an unknown length; 2 fills the bar and
                                                // saves the full length as the position, so the next
                                                // play fails the resume check and starts from 0; 1
                                                // only restores the play button.
                                                if (state == -1) {
                                                    audioHolder.playerTime.setText("--:--");
                                                } else if (state == 2) {
                                                    audioHolder.seekBar.setProgress(audioHolder.seekBar.getMax());
                                                    Messaging.mediaPlayerPosition.put(message.internal_id, audioHolder.seekBar.getProgress());
                                                } else if (state == 1) {
                                                }
                                                Messaging.mediaPlayerFileId = -1;
                                            }
                                        });
                                    }
                                    public void onStart(final Message message, final int position, final int total) {
                                        // Set at once rather than posted, so a rebind that happens
                                        // meanwhile already skips resetting this row.
                                        Messaging.mediaPlayerFileId = message.internal_id;
                                        handler.post(new Runnable() {
                                            public void run() {
                                                audioHolder.playerPlay.setVisibility(View.GONE);
                                                audioHolder.playerPause.setVisibility(View.VISIBLE);
                                                audioHolder.seekBar.setMax(total);
                                                audioHolder.seekBar.setProgress(position);
                                            }
                                        });
                                    }
                                    public void onPlay(final Message message, final int position, final int total) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                audioHolder.seekBar.setProgress(position);
                                                Messaging.mediaPlayerPosition.put(message.internal_id, position);
                                            }
                                        });
                                    }
                                });
                            }
                            public void onDownloadFailure(String url) {
                                Log.d("play download failure", url);
                            }
                        });
                    }
                });
                // Pause only stops the player; the last position onPlay saved stays in
                // mediaPlayerPosition, so the next play resumes there.
                holder.playerPause.setOnClickListener(new View.OnClickListener() {
                    Handler handler = new Handler();
                    public void onClick(View v) {
                        handler.post(new Runnable() {
                            public void run() {
                                mpStop();
                                audioHolder.playerPlay.setVisibility(View.VISIBLE);
                                audioHolder.playerPause.setVisibility(View.GONE);
                            }
                        });
                    }
                });
                holder.playerLayout.setVisibility(View.VISIBLE);
            } else holder.playerLayout.setVisibility(View.GONE);

            if (msg.message != null && msg.message.length() > 0) {
                holder.message.setText(msg.message);
                holder.message.setVisibility(View.VISIBLE);
            } else holder.message.setVisibility(View.GONE);

            if(msg.created_at != null && msg.created_at.length() > 0) {
                holder.date.setText(MyUtils.dateToDateAgo(msg.created_at));
                holder.date.setVisibility(View.VISIBLE);
            } else holder.date.setVisibility(View.GONE);

            holder.position = position;
            // Hidden messages get grey text, others dark text, set on every bind so recycled views
            // do not keep the wrong color.
            holder.message.setTextColor(Color.parseColor((msg.hidden == 1 ? "#999999" : "#232323")));

            // In selection mode the checkbox reflects whether the row's id is in selectedIdList.
            if (selectable) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // The checkbox tag holds the internal_id. String.valueOf of it matches the strings
                // kept in selectedIdList.
                holder.checkBox.setTag(msg.internal_id);
                holder.checkBox.setChecked(selectedIdList.indexOf(String.valueOf(msg.internal_id)) != -1);
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox checkBox = (CheckBox)v;
                        // The tag is the Integer internal_id, and String.valueOf gives the same
                        // string that "check all" stores, so remove(Object) finds the matching
                        // entry by equals.
                        String id = String.valueOf(checkBox.getTag());
                        if (checkBox.isChecked()) selectedIdList.add(id);
                        else selectedIdList.remove(id);
                        updateSelectedItemCount();
                    }
                });
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

            // Reset on every bind because a recycled view may have shown the second tick for a
            // read message.
            if (holder.imageStatus2 != null) {
                holder.imageStatus2.setVisibility(View.GONE);
            }

            // Status icons apply to outgoing rows only. "sent", "delivered" and "fail" get their
            // own icon, "read" shows two delivered ticks, and any other status, including "not
            // sent" or null, shows the not-sent icon.
            if (!msg.user_from.equals(Messaging.this.from)) {
                if (msg.message_status != null) {
                    int statusType = -1;
                    switch (msg.message_status) {
                        case "sent": statusType = 0;
                        break;
                        case "delivered": statusType = 1;
                        break;
                        case "read": statusType = 2;
                        break;
                        case "fail":
                            statusType = 3;
                        break;
                    }
                    switch (statusType) {
                        case 0:
                            holder.imageStatus.setBackgroundResource(R.drawable.msg_sent);
                        break;
                        case 1:
                            holder.imageStatus.setBackgroundResource(R.drawable.msg_delivered);
                        break;
                        case 2:
                            holder.imageStatus.setBackgroundResource(R.drawable.msg_delivered);
                            holder.imageStatus2.setBackgroundResource(R.drawable.msg_delivered);
                            holder.imageStatus2.setVisibility(View.VISIBLE);
                        break;
                        case 3:
                            holder.imageStatus.setBackgroundResource(R.drawable.msg_fail);
                        break;
                        default:
                            holder.imageStatus.setBackgroundResource(R.drawable.msg_notsent);
                        break;
                    }
                    
                } else {
                    holder.imageStatus.setBackgroundResource(R.drawable.msg_notsent);
                }
            }
            return convertView;
        }
    }
}
