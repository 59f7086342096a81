/*
 * Sets up process-wide state when the app starts: it registers twenty notification channels, then
 * opens the shared database helper and Paper storage. onCreate calls twenty private helpers in a
 * fixed sequence, one per CHANNEL_ID constant. Each helper builds a channel from its constant and
 * a matching display name at default importance, hands it to the system NotificationManager, and
 * does nothing below Android O. The public constants are the shared state: code that posts
 * notifications must pass one of these IDs so that, on Android O and later, the post lands in a
 * channel registered here.
 */
package app.iggy.panicbutton2FreeVersion;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import io.paperdb.Paper;

/**
 * When registered as the app's Application class, Android creates it once per process and calls
 * onCreate before any activity, service or receiver of the app is created, so the channels already
 * exist when those components post.
 */
public class App extends Application {
    /**
     * The system stores channels under these IDs, and every value here is distinct; renaming one
     * after release makes the system create a new channel, while the old one keeps its user
     * settings under the old ID.
     */
    public static final String CHANNEL_ID = "exampleServiceChannel";
    public static final String CHANNEL_ID2 = "exampleServiceChannel2";
    public static final String CHANNEL_ID3 = "exampleServiceChannel3";
    public static final String CHANNEL_ID4 = "exampleServiceChannel4";
    public static final String CHANNEL_ID5 = "exampleServiceChannel5";
    public static final String CHANNEL_ID6 = "exampleServiceChannel6";
    public static final String CHANNEL_ID7 = "exampleServiceChannel7";
    public static final String CHANNEL_ID8 = "exampleServiceChannel8";
    public static final String CHANNEL_ID9 = "exampleServiceChannel9";
    public static final String CHANNEL_ID10 = "exampleServiceChannel10";
    public static final String CHANNEL_ID11 = "exampleServiceChannel11";

    /**
     * Second group of IDs, registered by createNotificationChannel30 through
     * createNotificationChannel38 in the same way as the first group.
     */
    public static final String CHANNEL_ID30 = "exampleServiceChannel30";
    public static final String CHANNEL_ID31 = "exampleServiceChannel31";
    public static final String CHANNEL_ID32 = "exampleServiceChannel32";
    public static final String CHANNEL_ID33 = "exampleServiceChannel33";
    public static final String CHANNEL_ID34 = "exampleServiceChannel34";
    public static final String CHANNEL_ID35 = "exampleServiceChannel35";
    public static final String CHANNEL_ID36 = "exampleServiceChannel36";
    public static final String CHANNEL_ID37 = "exampleServiceChannel37";
    public static final String CHANNEL_ID38 = "exampleServiceChannel38";
    /**
     * Runs on the main thread before any component starts, and each channel registration is a call
     * into the system notification service, so everything added here lengthens app start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Each helper is independent of the others, and calling them again on a later start
        // re-registers the same IDs without creating duplicates.
        createNotificationChannel();
        createNotificationChannel2();
        createNotificationChannel3();
        createNotificationChannel4();
        createNotificationChannel5();
        createNotificationChannel6();
        createNotificationChannel7();
        createNotificationChannel8();
        createNotificationChannel9();
        createNotificationChannel10();
        createNotificationChannel11();
        // These nine calls register CHANNEL_ID30 to CHANNEL_ID38; a new channel needs both a
        // constant above and a helper called from here, or notifications posted to its ID on
        // Android O and later are not shown.
        createNotificationChannel30();
        createNotificationChannel31();
        createNotificationChannel32();
        createNotificationChannel33();
        createNotificationChannel34();
        createNotificationChannel35();
        createNotificationChannel36();
        createNotificationChannel37();
        createNotificationChannel38();

        // AppDatabase keeps the first context it is given, so the bare AppProviders that screens
        // create find the database opened here with the application's context.
        AppDatabase.getInstance(this);
        // NotificationIntentService and the medical info screen read and write Paper's book.
        Paper.init(this);
    }
    /**
     * Registers CHANNEL_ID under the name users see in the app's notification settings; the other
     * helpers differ only in the constant and the number appended to the name.
     */
    private void createNotificationChannel() {
        // Notification channels exist only from Android O (API 26), so on older versions there is
        // nothing to register and the helper returns without effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_DEFAULT lets notifications make sound without popping up on screen; the
            // system keeps the importance given at first creation, so editing it here does not
            // reach devices where the channel already exists.
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Example Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            // The manager is looked up again in each helper rather than kept in a field; the
            // class-based getSystemService returns the platform NotificationManager for this
            // context.
            NotificationManager manager = getSystemService(NotificationManager.class);
            // If a channel with this ID is already registered, no second one is added; the system
            // keeps the existing channel and at most updates its name.
            manager.createNotificationChannel(serviceChannel);
        }
    }
    /**
     * Registers CHANNEL_ID2 as "Example Service Channel 2", with the same steps and importance as
     * createNotificationChannel.
     */
    private void createNotificationChannel2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel2 = new NotificationChannel(
                    CHANNEL_ID2,
                    "Example Service Channel 2",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel2);
        }
    }
    private void createNotificationChannel3() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel3 = new NotificationChannel(
                    CHANNEL_ID3,
                    "Example Service Channel 3",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel3);
        }
    }
    private void createNotificationChannel4() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel4 = new NotificationChannel(
                    CHANNEL_ID4,
                    "Example Service Channel 4",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel4);
        }
    }
    private void createNotificationChannel5() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel5 = new NotificationChannel(
                    CHANNEL_ID5,
                    "Example Service Channel 5",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel5);
        }
    }
    private void createNotificationChannel6() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel6 = new NotificationChannel(
                    CHANNEL_ID6,
                    "Example Service Channel 6",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel6);
        }
    }
    private void createNotificationChannel7() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel7 = new NotificationChannel(
                    CHANNEL_ID7,
                    "Example Service Channel 7",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel7);
        }
    }
    private void createNotificationChannel8() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel8 = new NotificationChannel(
                    CHANNEL_ID8,
                    "Example Service Channel 8",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel8);
        }
    }
    private void createNotificationChannel9() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel9 = new NotificationChannel(
                    CHANNEL_ID9,
                    "Example Service Channel 9",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel9);
        }
    }
    private void createNotificationChannel10() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel10 = new NotificationChannel(
                    CHANNEL_ID10,
                    "Example Service Channel 10",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel10);
        }
    }
    /**
     * Registers CHANNEL_ID11, the last ID of the first group; onCreate calls
     * createNotificationChannel30 right after it.
     */
    private void createNotificationChannel11() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel11 = new NotificationChannel(
                    CHANNEL_ID11,
                    "Example Service Channel 11",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel11);
        }
    }
    /**
     * Registers CHANNEL_ID30, the first ID of the second group, under the display name ending in
     * 30.
     */
    private void createNotificationChannel30() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel30 = new NotificationChannel(
                    CHANNEL_ID30,
                    "Example Service Channel 30",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel30);
        }
    }
    private void createNotificationChannel31() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel31 = new NotificationChannel(
                    CHANNEL_ID31,
                    "Example Service Channel 31",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel31);
        }
    }
    private void createNotificationChannel32() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel32 = new NotificationChannel(
                    CHANNEL_ID32,
                    "Example Service Channel 32",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel32);
        }
    }
    private void createNotificationChannel33() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel33 = new NotificationChannel(
                    CHANNEL_ID33,
                    "Example Service Channel 33",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel33);
        }
    }
    private void createNotificationChannel34() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel34 = new NotificationChannel(
                    CHANNEL_ID34,
                    "Example Service Channel 34",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel34);
        }
    }
    private void createNotificationChannel35() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel35 = new NotificationChannel(
                    CHANNEL_ID35,
                    "Example Service Channel 35",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel35);
        }
    }
    private void createNotificationChannel36() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel36 = new NotificationChannel(
                    CHANNEL_ID36,
                    "Example Service Channel 36",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel36);
        }
    }
    private void createNotificationChannel37() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel37 = new NotificationChannel(
                    CHANNEL_ID37,
                    "Example Service Channel 37",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel37);
        }
    }
    /**
     * Registers CHANNEL_ID38, the last channel onCreate sets up before it opens the database and
     * Paper storage.
     */
    private void createNotificationChannel38() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel38 = new NotificationChannel(
                    CHANNEL_ID38,
                    "Example Service Channel 38",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel38);
        }
    }
}
