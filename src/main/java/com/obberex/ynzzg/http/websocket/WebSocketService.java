/*
 * Android service that keeps one WebSocket open to the message endpoint for the logged-in user and
 * reads each incoming text aloud with TextToSpeech. onStartCommand discards any old client, opens
 * a new one and starts a main-thread heartbeat. Every ten seconds the heartbeat rebuilds a null
 * client or reconnects a closed one, and close or error events pull that check forward to 100 ms.
 * closeConnect clears the shared client field before closing, so callbacks of discarded clients
 * recognise themselves and stay quiet.
 */
package com.obberex.ynzzg.http.websocket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.obberex.ynzzg.FarmingCloudApp;
import com.obberex.ynzzg.core.LoginUserMgr;

import java.net.URI;

import org.java_websocket.handshake.ServerHandshake;

public class WebSocketService extends Service {
    /**
     * Current connection: replaced by initSocketClient, nulled by closeConnect, and read by the
     * heartbeat, the reconnect thread and sendMsg.
     */
    public JWebSocketClient client;
    private JWebSocketClientBinder mBinder = new JWebSocketClientBinder();
    private final static int GRAY_SERVICE_ID = 1001;

    //灰色保活
    public static class GrayInnerService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Takes the foreground slot with the shared ID and a bare Notification, then at once
            // drops it and stops, so this service lives for one start command only.
            startForeground(GRAY_SERVICE_ID, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    private static final long HEART_BEAT_RATE = 10 * 1000;

    /**
     * Created while the service is constructed on the main thread, so heartbeat runs always
     * execute on the main looper, even when posted from socket callbacks.
     */
    private Handler mHandler = new Handler();
    //每隔10秒进行一次对长连接的心跳检测
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (client != null) {
                if (client.isClosed()) {
                    // reconnectWs clears pending runs, but the postDelayed at the end of this run
                    // still queues the next check, so exactly one heartbeat stays scheduled.
                    reconnectWs();
                    Log.e(TAG, "心跳包检测WebSocket连接状态：已关闭");
                } else if (client.isOpen()) {
                    Log.d(TAG, "心跳包检测WebSocket连接状态：已连接");
                } else {
                    Log.e(TAG, "心跳包检测WebSocket连接状态：已断开");
                }
            } else {
                //如果client已为空，重新初始化连接
                initSocketClient();
                Log.e(TAG, "心跳包检测WebSocket连接状态：client已为空，重新初始化连接");
            }
            //每隔一定的时间，对长连接进行一次心跳检测
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };

    private static final String TAG = WebSocketService.class.getSimpleName();
    /**
     * Delay used by onClose and onError to run the heartbeat almost at once instead of waiting up
     * to ten seconds.
     */
    private static final long CLOSE_RECON_TIME = 100;


    @Override
    public void onCreate() {
        super.onCreate();
    }

    public TextToSpeech tts = null;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Closing first keeps repeated start commands from leaving an older client and a second
        // heartbeat running.
        closeConnect();
        initSocketClient();
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);//开启心跳检测
        //设置service为前台服务，提高优先级
        if (Build.VERSION.SDK_INT < 18) {
            //Android4.3以下 ，隐藏Notification上的图标
            startForeground(GRAY_SERVICE_ID, new Notification());
        } else if (Build.VERSION.SDK_INT < 26) {
            //Android4.3 - Android8.0，隐藏Notification上的图标
            Intent innerIntent = new Intent(this, GrayInnerService.class);
            startService(innerIntent);
            startForeground(GRAY_SERVICE_ID, new Notification());
        } else {
            //Android8.0以上app启动后通知栏会出现一条"正在运行"的通知
            NotificationChannel channel = new NotificationChannel("10050", "", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                Notification notification = new Notification.Builder(getApplicationContext(), "10050").build();
                startForeground(GRAY_SERVICE_ID, notification);
            }
        }
        // START_STICKY has Android recreate the service after it is killed, which calls
        // onStartCommand again and so reopens the socket.
        return START_STICKY;
    }

    /**
     * 初始化websocket连接
     */
    private void initSocketClient() {

        // the socket server's address is a setting (system property socket.url); runs and tests point it at this machine
        String socketUrl = System.getProperty("socket.url", "ws://192.168.1.222:7001");
        // e.g. base B and user 7 give B/socket/message/7; the user ID is read only here, so a
        // later login needs a new client.
        URI uri = URI.create(socketUrl + "/socket/message/" + LoginUserMgr.getInstance().getUserId());
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                if (tts == null) {
                    // 引擎初始化完成后再播报第一条消息
                    tts = new TextToSpeech(FarmingCloudApp.getInstance(), status -> tts.speak(message, TextToSpeech.QUEUE_FLUSH, null));
                } else {
                    // QUEUE_FLUSH drops speech still playing, so a newer message cuts off the
                    // previous one.
                    tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
                }
            }

            @Override
            public void onOpen(ServerHandshake handshakedata) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (client != this) { // 已关闭或被替换的连接不再触发心跳
                    return;
                }
                // Removing before posting keeps only one pending heartbeat, now due after
                // CLOSE_RECON_TIME, which then sees the closed client and calls reconnectWs.
                mHandler.removeCallbacks(heartBeatRunnable);
                mHandler.postDelayed(heartBeatRunnable, CLOSE_RECON_TIME);
            }

            @Override
            public void onError(Exception ex) {
                if (client != this) {
                    return;
                }
                mHandler.removeCallbacks(heartBeatRunnable);
                mHandler.postDelayed(heartBeatRunnable, CLOSE_RECON_TIME);
            }


        };
        connect();
    }

    /**
     * 连接websocket
     */
    private void connect() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // connectBlocking waits for the handshake, so it runs on its own thread to
                    // keep the main thread free; connection failures reach the client's onError.
                    client.connectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void sendMsg(String msg) {
        if (null != client) {
            try {
                // send throws when the socket is not open; the exception is only printed and the
                // message is dropped.
                client.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        closeConnect();
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }

    public void closeConnect() {
        mHandler.removeCallbacks(heartBeatRunnable);
        JWebSocketClient closing = client;
        client = null; // 先置空，关闭回调不再把心跳挂回来
        try {
            if (null != closing) {
                closing.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //开启重连
    private void reconnectWs() {
        mHandler.removeCallbacks(heartBeatRunnable);
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "开启重连");
                    // Reads the field on this thread; if closeConnect has cleared it meanwhile,
                    // nothing is reconnected.
                    JWebSocketClient reconnecting = client;
                    if (reconnecting != null) {
                        // reconnectBlocking reuses the same client object, so the client != this
                        // test in its callbacks stays false and they keep rescheduling the
                        // heartbeat.
                        reconnecting.reconnectBlocking();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public class JWebSocketClientBinder extends Binder {
        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }
}
