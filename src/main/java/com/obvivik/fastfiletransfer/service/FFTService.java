/*
 * Runs the transfer engine as a started and bound Android service. It either brings up a local
 * host and HTTP server, then sends data to or accepts uploads from connecting clients, or joins
 * another device's network over Wi-Fi and downloads from it. setState drives the mode: it starts
 * or stops the host and can cancel running tasks, and the server hands each accepted socket to a
 * sender or a plain receiver according to the current state. Senders and both kinds of receiver
 * report through listener callbacks into updateTransferProgress, which keeps one progress entry
 * per task and averages them for a half-second timer that updates the notification and the bound
 * listener. Errors go to the listener when bound and otherwise to a toast or a notification;
 * errors flagged as exiting stop the service.
 */
package com.obvivik.fastfiletransfer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.engine.AnalyticsHelper;
import com.obvivik.fastfiletransfer.engine.FileEntry;
import com.obvivik.fastfiletransfer.engine.PortUtils;
import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;
import com.obvivik.fastfiletransfer.foundation.connection.ClientConnectionTask;
import com.obvivik.fastfiletransfer.foundation.connection.ConnectionTask;
import com.obvivik.fastfiletransfer.foundation.connection2.ConnectionHandler;
import com.obvivik.fastfiletransfer.foundation.connection2.WifiConnection;
import com.obvivik.fastfiletransfer.foundation.files.ContextProvider;
import com.obvivik.fastfiletransfer.foundation.files.Logger;
import com.obvivik.fastfiletransfer.foundation.http.HTTPReceiver;
import com.obvivik.fastfiletransfer.foundation.http.HTTPSender;
import com.obvivik.fastfiletransfer.foundation.http.ReceivingTask;
import com.obvivik.fastfiletransfer.foundation.http.StreamTask;
import com.obvivik.fastfiletransfer.foundation.http.TransferTask;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSourceList;
import com.obvivik.fastfiletransfer.foundation.server.HttpServerTask;
import com.obvivik.fastfiletransfer.foundation.server.ServerParams;
import com.obvivik.fastfiletransfer.foundation.server.ServerTask;
import com.obvivik.fastfiletransfer.foundation.tethering.Host;
import com.obvivik.fastfiletransfer.foundation.tethering.HostFactory;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class FFTService extends Service {


    // for certain background tasks we send notifications, otherwise we can also notify the UI if visible

    public interface ServiceListener {

        // notify the listener that a transfer should start

        void onStartRequested();


        // notify the listener that an error occurred

        void onError(FFTError error, boolean fatal);


        // notify the listener that the host or the connection to the other device is ready

        void onHostReady(Object hostConfig);


        // notify the listener about a status change of the host

        void onHostStatus(int status);


        // notify the listener about the progress of sending / receiving data

        void onProgress(ProgressInfo progressInfo);


        // notify the listener about how many clients are connected

        void onClientCountChanged(int clientCount, boolean isReady);


        // notify the listener that it has been attached to the service

        void onAttached();


        // notify the listener that all running transfers have finished

        void onSyncDone();
    }


    /**
     * setState reacts to the target value: Send and ReceiveHTTP need the local host, ReceiveFFT
     * removes it, and Idle leaves it as it is; onData and the progress direction also read it.
     */
    public enum ServiceState {
        ReceiveHTTP,    // service is currently receiving a file from an external client
        ReceiveFFT,     // service is currently receiving data from fft
        Send,           // service is currently sending data to clients

        Idle            // service is idle and not currently communicating
    }


    /**
     * Static flag set when a start command arrives and cleared in onDestroy, readable without
     * binding to tell whether the service instance is live.
     */
    public static boolean running = false;

    /**
     * Starts Idle and changes only through setState; accepted sockets, the progress direction and
     * the waiting message all depend on it.
     */
    private ServiceState state = ServiceState.Idle;
    /**
     * Non-null from a successful construction in startHost until stopHost; setState uses null here
     * to decide whether a host must be started.
     */
    private Host host;
    /**
     * Set only when the host reports it started, so it stays null while the host is still coming
     * up and getHostConfig and syncListener report nothing until then.
     */
    private Host.HostConfig hostConfig;
    private ConnectionTask client;
    private ServerTask server;
    /**
     * Running tasks, each added before it executes and removed only by its own finish or error
     * callback; updateConnectedHosts counts the distinct remote addresses across both lists.
     */
    private final ArrayList<StreamTask> senders = new ArrayList<>();
    private final ArrayList<TransferTask> receivers = new ArrayList<>();
    private SendingDataSourceList dataSource;
    private ServiceListener listener;
    private final IBinder binder = new LocalBinder();
    /**
     * True between onBind or onRebind and onUnbind; error, progress and client count callbacks
     * reach the listener only while it is set.
     */
    private boolean bound = false;
    private int clientCount;

    private TransferNotifier notifier;
    private Timer timer;
    private Handler handler;
    /**
     * Latest aggregate progress; a percentage above 109 means no transfer is running.
     */
    private ProgressInfo progress;
    /**
     * One entry per running task, keyed by the hex form of the task's hashCode, so every callback
     * from one task updates the same entry.
     */
    private final HashMap<String, ProgressInfo> progressByKey = new HashMap<>();
    /**
     * Last value the host passed to onProgress.
     */
    private int hostStatus;
    /**
     * Cleared when any task starts or fails and set when one finishes; it is sent along with each
     * client count update.
     */
    private boolean lastTransferFinished = true;
    /**
     * Last reported error, kept after it has been shown.
     */
    private FFTError error;

    private ConnectionHandler wifiConnection;
    /**
     * Distinct remote addresses of sockets accepted since all transfers last ended; its size goes
     * to the session analytics and it is then cleared.
     */
    private ArrayList<String> connectedHosts = new ArrayList<>();


    /**
     * Returns the service instance itself, so clients in the same process call its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public FFTService getService() {
            return FFTService.this;
        }
    }


    // --- public methods

    public void startReceiving(FileEntry destination) {
        // Joins another device's network before downloading. The destination's name fills both
        // ssid and address, its path the password and its MIME type the host; once the Wi-Fi link
        // is up, startClient reads host and port from the same entry.
        ConnectionHandler.ConnectionConfig config = new ConnectionHandler.ConnectionConfig();

        config.context = this;
        config.ssid = destination.getName();
        config.address = destination.getName();
        config.password = destination.getPath();
        config.host = destination.getMimeType();
        // A failed connection first tears down any partial client or Wi-Fi state, then reports a
        // non-exiting error, so the service keeps running.
        config.listener = new ConnectionHandler.ConnectionListener() {

            @Override
            public void onConnected(ConnectionHandler.ConnectionConfig config) {
                startClient(destination);
            }

            @Override
            public void onFailed(ConnectionHandler.ConnectionConfig config, FFTError e) {
                stopNetworking();
                reportError(e, false);
            }
        };

        // Kept in the field so stopNetworking can stop it later.
        wifiConnection = new WifiConnection(config);
        wifiConnection.start();
    }


    /**
     * A null source is ignored and the previous list is kept.
     */
    public void setDataSource(SendingDataSourceList source) {
        if (source != null)
            dataSource = source;
    }


    /**
     * Passing null detaches the listener; a non-null one is told onAttached at once, before this
     * method returns.
     */
    public void setListener(ServiceListener listener) {
        this.listener = listener;

        if (listener != null)
            listener.onAttached();
    }

    // --

    public void syncListener() {
        // Replays the stored client count, host config and progress to the current listener, for
        // example right after attaching; it does not check bound.
        if (listener != null) {
            listener.onClientCountChanged(clientCount, lastTransferFinished);

            if (hostConfig != null)
                listener.onHostReady(hostConfig);

            if (progress != null)
                listener.onProgress(progress);
        }
    }

    public void setState(ServiceState state, boolean cancelOperation) {
        // Nothing happens when the state is unchanged, so repeating a state neither restarts the
        // host nor cancels tasks.
        if (this.state != state) {

            // start host if service can send or receive messages

            if ((state == ServiceState.Send || state == ServiceState.ReceiveHTTP) && host == null) {
                // An existing host is reused, so switching between Send and ReceiveHTTP keeps the
                // same network and server.
                startHost();
            }


            // remove host when we switch to fft mode

            else if (state == ServiceState.ReceiveFFT) {
                // ReceiveFFT joins another device instead, so the local host, its server and
                // hostConfig are torn down; a switch to Idle touches neither.
                stopHost();
            }


            // cancel running tasks

            if (cancelOperation) {
                // Both lists are cancelled the same way; the lists are emptied only by the tasks'
                // own finish or error callbacks.
                for (TransferTask receiver : receivers) {
                    receiver.cancelTransfer();
                    receiver.cancel(true);
                }

                for (StreamTask sender : senders) {
                    sender.cancelTransfer();
                    sender.cancel(true);
                }
            }

            // Stored last; onData reads it for each accepted socket, so sockets accepted from here
            // on follow the new mode.
            this.state = state;
        }
    }


    /**
     * Passes the text and stream unchanged to the native method s.
     */
    public void sendToStream(String data, OutputStream stream) {
        s(data, stream);
    }


    public SendingDataSourceList getDataSource() {
        return dataSource;
    }

    /**
     * Only forwards the request to the listener; with none attached it is dropped.
     */
    public void requestStart() {
        if (listener != null)
            listener.onStartRequested();
    }


    public ServiceState getState() {
        return state;
    }

    public Host.HostConfig getHostConfig() {
        return hostConfig;
    }


    public int getClientCount() {
        return clientCount;
    }


    // --- service callbacks

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind for later clients, and
        // onRebind sets the flag again.
        bound = false;
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent's contents are not read; each start command counts a session and creates a
        // new handler.
        applyIntent(intent);

        // A new notifier is built on every start command and replaces the previous one.
        notifier = new TransferNotifier(this);

        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }


    @Override
    public void onStart(Intent intent, int startId) {
        // Legacy entry point; because onStartCommand is overridden without calling super, it does
        // not forward start commands here.
        applyIntent(intent);
    }


    @Override
    public void onDestroy() {
        Logger.logObject(this, "Stopping service");

        // The timer is stopped and the notifier cleared first; a tick already posted checks the
        // notifier for null and so leaves it alone.
        stopProgressTimer();

        if (notifier != null) {
            notifier.cancelNotification();
            notifier = null;
        }

        // cancel all receivers
        for (TransferTask receiver : receivers) {
            receiver.cancelTransfer();
            receiver.cancel(true);
        }

        // cancel all senders
        for (StreamTask sender : senders) {
            sender.cancelTransfer();
            sender.cancel(true);
        }

        // Networking and host go last, after the tasks that use their sockets have been cancelled.
        stopNetworking();
        stopHost();

        running = false;
    }


    // --- helper

    private void applyIntent(Intent intent) {
        AppPreferences settings = new AppPreferences(this);
        settings.incrementSessionCount();

        running = true;
        // A Handler built with no arguments binds to the calling thread's Looper;
        // startProgressTimer uses it to move timer ticks onto that thread.
        handler = new Handler();
    }


    private void reportError(FFTError e, boolean canExit) {
        // Errors reach the listener only while a client is bound; otherwise a non-exiting error
        // becomes a long toast and an exiting one a notification, shown only if a notifier exists.
        error = e;

        if (bound && listener != null) {
            listener.onError(e, canExit);
        }
        else {
            if (!canExit) {
                Toast.makeText(this, e.getMessage(this), Toast.LENGTH_LONG).show();
            }
            else {
                if (notifier != null)
                    notifier.showNotificationWithIntent("Error", e.getMessage(this), null);
            }
        }

        // An exiting error stops the service whichever way it was shown, and onDestroy then
        // cancels the tasks and tears down the host.
        if (canExit)
            stopSelf();
    }


    private void updateProgress(ProgressInfo progress) {
        // Cached so that syncListener can replay it later.
        this.progress = progress;

        if (bound && listener != null)
            listener.onProgress(progress);
    }

    // -- networking

    private void startServer(String ip, int port) {
        Logger.logObject(this, "Starting server");

        ServerParams serverParams = new ServerParams();
        serverParams.port = port;
        serverParams.listener = new ServerTask.Listener() {

            @Override
            public void onError(FFTError e) {
                // Any server failure is treated as exiting and stops the service.
                reportError(e, true);
            }

            @Override
            public void onStarted(ServerParams params) {
                notifier.showAppMessage(getString(R.string.notification_waiting_for_client));
            }

            // The routing uses the state at the moment the socket arrives; a later state change
            // does not move a task that has already started.
            @Override
            public void onData(Object tag) {

                // send data

                Socket s = (Socket) tag;

                // Sockets that arrive while Idle or in ReceiveFFT get no task and are closed, but
                // their address is still recorded below.
                if (state == ServiceState.Send)
                    startSender(s);

                // receive data

                else if (state == ServiceState.ReceiveHTTP)
                    startPlainReceiver(s);

                else {
                    try {
                        // A failure to close is ignored.
                        s.close();
                    } catch (IOException e) {
                    }
                }


                // remember the client's address

                String id = s.getInetAddress().getHostAddress();
                // Deduplicated by the IP text, so repeat connections from one device count once.
                if (!connectedHosts.contains(id))
                    connectedHosts.add(id);

            }
        };


        server = new HttpServerTask(serverParams);
        server.execute();

        // The waiting message is shown right after execute as well as on onStarted.
        notifier.showAppMessage(getString(R.string.notification_waiting_for_client));
    }


    // when a client connects to our server, this connection is passed here

    private void startSender(final Socket s) {
        AppPreferences settings = new AppPreferences(this);

        // The socket rides in the tag, which updateConnectedHosts later casts back to a Socket.
        StreamTask.StreamConfig senderConfig = new StreamTask.StreamConfig();

        senderConfig.context = this;
        senderConfig.name = settings.getString(R.string.pref_key_device_name);
        senderConfig.fileName = StreamTask.defaultFileName;
        senderConfig.tag = s;
        // The config keeps the dataSource reference current at this moment, so a later
        // setDataSource affects only senders created after it.
        senderConfig.source = dataSource;
        senderConfig.listener = new StreamTask.StreamListener() {
            @Override
            public void onStart(StreamTask task, StreamTask.StreamConfig config) {
                // A started task stays in the list, so it counts as a client until it finishes or
                // fails; it has no progress entry yet.
                lastTransferFinished = false;
                updateTransferProgress(Integer.toHexString(task.hashCode()), null);
            }

            @Override
            public void onError(StreamTask task, StreamTask.StreamConfig config, FFTError e) {
                // A failed sender leaves the list and drops its progress entry, so the average
                // covers only live tasks.
                lastTransferFinished = false;
                senders.remove(task);
                updateTransferProgress(Integer.toHexString(task.hashCode()), null);

                // A paused task ends through this path without an error being shown.
                if (!task.paused)
                    reportError(e, false);
            }

            @Override
            public void onProgress(StreamTask task, StreamTask.StreamConfig config, ProgressInfo progress) {
                updateTransferProgress(Integer.toHexString(task.hashCode()), progress);
            }

            @Override
            public void onFinished(StreamTask task, StreamTask.StreamConfig config, ProgressInfo progress) {
                lastTransferFinished = true;
                senders.remove(task);

                // A cancelled sender is marked 110, above the 109 threshold, so
                // updateTransferProgress records it to analytics and removes its entry.
                if (task.isCancelled()) {
                    progress.percentage = 110;
                    updateTransferProgress(Integer.toHexString(task.hashCode()), progress);
                } else if (progressByKey.containsKey(Integer.toHexString(task.hashCode()))) {
                    // A sender that ended without completing (e.g. stopped by a state change)
                    // drops its entry too.
                    updateTransferProgress(Integer.toHexString(task.hashCode()), null);
                }
            }
        };

        // Added before execute, so cancellation and updateConnectedHosts see it at once.
        StreamTask sender = new HTTPSender(senderConfig);
        senders.add(sender);
        sender.execute();
    }


    // when a client connects to our server, this connection is passed here

    private void startPlainReceiver(Socket s) {
        // Accepts an upload from an external client on a socket the server accepted while in
        // ReceiveHTTP.
        AppPreferences settings = new AppPreferences(this);

        TransferTask.TransferConfig receiverConfig = new TransferTask.TransferConfig();

        receiverConfig.context = this;
        receiverConfig.name = settings.getString(R.string.pref_key_device_name);
        receiverConfig.tag = s;
        receiverConfig.listener = new TransferTask.TransferListener() {
            @Override
            public void onStart(TransferTask task, TransferTask.TransferConfig config) {
                // As for senders, a started upload stays in the list until it finishes or fails.
                lastTransferFinished = false;
                updateTransferProgress(Integer.toHexString(task.hashCode()), null);
            }

            @Override
            public void onError(TransferTask task, TransferTask.TransferConfig config, FFTError e) {
                lastTransferFinished = false;
                receivers.remove(task);
                updateTransferProgress(Integer.toHexString(task.hashCode()), null);
                // Upload failures are non-exiting and leave the server accepting further clients.
                reportError(e, false);
            }

            @Override
            public void onProgress(TransferTask task, TransferTask.TransferConfig config, ProgressInfo progress) {
                updateTransferProgress(Integer.toHexString(task.hashCode()), progress);
            }

            @Override
            public void onFinished(TransferTask task, TransferTask.TransferConfig config, ProgressInfo progress) {
                lastTransferFinished = true;
                receivers.remove(task);

                // Only an upload that produced at least one file is marked 110 and announced; with
                // none, the finish leaves progressByKey as it was.
                if (config.files.size() > 0) {
                    progress.percentage = 110;
                    updateTransferProgress(Integer.toHexString(task.hashCode()), progress);

                    // notify user of the received transmission
                    notifier.showReceivedNotification(config);
                }
            }
        };

        TransferTask receiver = new HTTPReceiver(receiverConfig);
        receivers.add(receiver);
        receiver.execute();
    }


    // start the client that connects to the servers host, this connection is used to receive data

    private void startClient(final FileEntry info) {
        ConnectionTask.ConnectionParams clientParams = new ConnectionTask.ConnectionParams();

        clientParams.context = this;
        // The FileEntry supplies the remote host through its MIME type field and the port through
        // its count.
        clientParams.host = info.getMimeType();
        clientParams.port = info.getCount();
        clientParams.listener = new ConnectionTask.ConnectionListener() {

            @Override
            public void onError(FFTError exception) {
                Logger.logObject(this, "Could not start client: " + exception.getMessage(FFTService.this));
                // Client and Wi-Fi are dropped before reporting so a failed attempt leaves nothing
                // open; the error does not stop the service.
                stopNetworking();
                reportError(exception, false);
            }

            @Override
            public void onConnected(ConnectionTask.ConnectionParams args, Socket socket) {
                // The listener is told even while unbound, and receives the connection parameters
                // as the host object.
                if (listener != null)
                    listener.onHostReady(args);

                // The socket from the successful connection is handed straight to the downloading
                // task.
                startReceiver(socket);
            }
        };

        client = new ClientConnectionTask(clientParams);
        client.start();
    }


    private void startReceiver(final Socket s) {
        AppPreferences settings = new AppPreferences(this);

        TransferTask.TransferConfig receiverConfig = new TransferTask.TransferConfig();

        receiverConfig.context = this;
        receiverConfig.name = settings.getString(R.string.pref_key_device_name);
        receiverConfig.tag = s;
        receiverConfig.listener = new TransferTask.TransferListener() {

            @Override
            public void onStart(TransferTask task, TransferTask.TransferConfig config) {
                lastTransferFinished = false;
                receivers.remove(task);
                updateTransferProgress(Integer.toHexString(task.hashCode()), null);

                // http.ReceivingTask does not report its start, so this body does not run on that
                // path: stopNetworking() here would close the socket the download reads.
                stopNetworking();
            }

            @Override
            public void onError(TransferTask task, TransferTask.TransferConfig config, FFTError e) {
                lastTransferFinished = false;
                receivers.remove(task);
                updateTransferProgress(Integer.toHexString(task.hashCode()), null);

                reportError(e, false);
                // Returns to Idle without cancelling anything; coming from ReceiveFFT neither host
                // branch runs, so the host stays stopped.
                setState(ServiceState.Idle, false);

                stopNetworking();
            }

            @Override
            public void onProgress(TransferTask task, TransferTask.TransferConfig config, ProgressInfo progress) {
                updateTransferProgress(Integer.toHexString(task.hashCode()), progress);
            }

            @Override
            public void onFinished(TransferTask task, TransferTask.TransferConfig config, ProgressInfo progress) {
                lastTransferFinished = true;

                receivers.remove(task);

                if (config.files.size() > 0) {
                    progress.percentage = 110;
                    updateTransferProgress(Integer.toHexString(task.hashCode()), progress);

                    // notify user of the received transmission
                    notifier.showReceivedNotification(config);
                }

                // Whether or not files arrived, the download ends the session: the state returns
                // to Idle and the client and Wi-Fi link are dropped.
                setState(ServiceState.Idle, false);

                stopNetworking();
            }
        };

        TransferTask receiver = new ReceivingTask(receiverConfig);
        receivers.add(receiver);
        receiver.execute();
    }

    /**
     * Nulling each reference makes repeated calls do nothing, and several error and finish paths
     * call this.
     */
    private void stopNetworking() {

        // close the connection

        if (client != null) {
            client.close();
            client = null;
        }

        // close the Wi-Fi connection

        if (wifiConnection != null) {
            wifiConnection.stop();
            wifiConnection = null;
        }
    }


    // -- host

    private void startHost() {
        Logger.logObject(this, "Starting host");

        if (notifier != null)
            notifier.showAppMessage(getString(R.string.notification_initializing));


        // parse some settings

        AppPreferences settings = new AppPreferences(this);

        // A local config, separate from the hostConfig field, which is filled only when the host
        // reports it started.
        Host.HostConfig hostConfig = new Host.HostConfig();

        hostConfig.context = this;
        hostConfig.ssid = settings.getString(R.string.pref_key_device_name);

        // In the super secure mode every host start gets a new random 8-character passphrase;
        // otherwise the stored password is used.
        if (settings.getBoolean(R.string.pref_key_super_secure_mode))
            hostConfig.passphrase = ContextProvider.randomString(8);
        else
            hostConfig.passphrase = settings.getString(R.string.pref_key_password);


        // handle host events

        hostConfig.listener = new Host.HostListener() {


            // notify that there was an error while starting the host

            @Override
            public void onFailed(Host.HostConfig config, FFTError exception) {
                // A host that fails to start stops the service.
                reportError(exception, true);
            }

            // notify that the host is now ready

            @Override
            public void onStarted(Host.HostConfig hostConfig) {
                FFTService.this.hostConfig = hostConfig;
                // The port comes from PortUtils.resolvePort given 8080 and is written into the
                // stored config before the listener and the server see it.
                FFTService.this.hostConfig.port = PortUtils.resolvePort(8080);

                if (listener != null)
                    listener.onHostReady(hostConfig);

                startServer(hostConfig.ip, hostConfig.port);

                AnalyticsHelper.trackSession(FFTService.this, host.getClass().getSimpleName());
            }


            // notify that the status of the host has changed

            @Override
            public void onProgress(int progress) {
                if (listener != null)
                    listener.onHostStatus(progress);

                // Stored after the listener is told.
                hostStatus = progress;
            }
        };


        // create a new host

        ArrayList<Class<?>> hostClasses = HostFactory.availableHosts(hostConfig.context);

        // Without any usable host nothing can be offered, so this error stops the service.
        if (hostClasses.size() == 0) {
            Logger.logObject(this, "Could not find a usable host");
            reportError(new FFTError(FFTError.ErrorType.Host_CouldNotEstablish), true);
            return;
        }

        // The first class in the list returned by HostFactory is used.
        Class hostClass = hostClasses.get(0);

        try {
            Logger.logObject(this, "Using host: " + hostClass.toString());
            // The class must have a public constructor taking a HostConfig; any reflection or
            // constructor failure ends in the same exiting error and leaves host null.
            Constructor hostFactory = hostClass.getConstructor(Host.HostConfig.class);
            host = (Host) hostFactory.newInstance(hostConfig);
        }
        catch (Exception e) {
            Logger.logException(this, "Could not get instance of host " + hostClass.toString(), e);
            reportError(new FFTError(FFTError.ErrorType.Host_CouldNotEstablish), true);
            return;
        }

        host.start();
    }

    /**
     * Clearing all three references lets setState start a fresh host the next time it enters Send
     * or ReceiveHTTP.
     */
    private void stopHost() {
        if (server != null)
            server.cancelTask();

        if (host != null)
            host.stop();

        server = null;
        host = null;
        hostConfig = null;
    }


    // -- progress

    private void startProgressTimer() {
        // Timer ticks run on the timer's own thread and are posted through handler, so the
        // notifier and listener are touched on the handler's thread.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post( new Runnable() {
                    @Override
                    public void run() {

                        // Above 109 the aggregate has no running task, so the timer stops itself;
                        // the next updateTransferProgress starts a new one.
                        if (progress.percentage > 109) {
                            stopProgressTimer();
                        }
                        else if (notifier != null) {
                            notifier.updateProgress(progress);
                            updateProgress(progress);
                        }
                    }
                });
            }
        }, 0, 500);     // update twice per second
    }


    /**
     * cancel stops future runs, purge drops the cancelled task from the queue, and nulling lets
     * updateTransferProgress see that no timer is running.
     */
    private void stopProgressTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }


    private void updateTransferProgress(String key, ProgressInfo progress) {
        // Every progress event makes sure the timer is running.
        if (timer == null)
            startProgressTimer();


        // remove key if task has finished

        if (progress == null) {
            progressByKey.remove(key);
        }


        // remove key if the transfer is complete

        else if (progress.percentage > 109) {
            // A finished transfer is tracked once and then leaves the average.
            AnalyticsHelper.trackTransfer(this, progress);
            progressByKey.remove(key);
        }


        // update key with progress object

        else {
            progressByKey.put(key, progress);
        }

        // create a new progress object with a progress that equals the average of all tasks

        ProgressInfo avg = new ProgressInfo();
        float percentSum = 0;
        long totalBytes = 0;
        long transferredBytes = 0;
        // Starting at 1 keeps the sum above zero when every task reports zero time, so the
        // divisions below have a nonzero divisor.
        long elapsedTime = 1;

        // An empty map means all transfers have ended: the aggregate becomes 110, the waiting
        // message returns except in ReceiveFFT, the session is tracked and the listener gets
        // onSyncDone.
        if (progressByKey.size() == 0) {
            avg.percentage = 110;

            if (state != ServiceState.ReceiveFFT && notifier != null)
                notifier.showAppMessage(getString(R.string.notification_waiting_for_client));

            // The progress of the last reporting task, which can be null, is passed along with the
            // number of distinct client addresses.
            AnalyticsHelper.trackTransferSession(this, progress, connectedHosts.size());
            connectedHosts.clear();

            if (listener != null)
                listener.onSyncDone();
        }
        else {
            for (ProgressInfo info : progressByKey.values()) {
                percentSum += info.percentage;

                totalBytes += info.totalBytes;
                transferredBytes += info.transferredBytes;
                elapsedTime += info.elapsedTime;
            }

            // A plain mean over tasks; for example, tasks at 40 and 60 percent give 50.
            avg.percentage = percentSum / progressByKey.size();
            avg.totalBytes = totalBytes;
            avg.transferredBytes = transferredBytes;

            if (elapsedTime == 0)
                elapsedTime = 1;

            // Long division happens before the multiply: 5000 bytes with task times summing to 999
            // give elapsedTime 1000, so 5000 / 1000 * 1000 = 5000.
            avg.speed = transferredBytes / elapsedTime * 1000;
            // Total bytes over the per-unit rate, with a zero rate replaced by 1, minus the time
            // already spent; 20000 total at rate 5 with elapsed 1000 gives 4000 - 1000 = 3000.
            avg.remainingTime = totalBytes / (transferredBytes / elapsedTime == 0 ? 1 : transferredBytes / elapsedTime) - elapsedTime;
            avg.timestamp = Calendar.getInstance().getTimeInMillis();

            // Direction is 2 in both receive states and 1 while sending; in Idle it keeps
            // ProgressInfo's default.
            if (getState() == ServiceState.ReceiveHTTP || getState() == ServiceState.ReceiveFFT)
                avg.direction = 2;
            else if (getState() == ServiceState.Send)
                avg.direction = 1;
        }

        // Only cached here; the timer pushes it to the notifier and listener.
        this.progress = avg;

        // The client count is recomputed after each progress event, since tasks may have left the
        // lists.
        updateConnectedHosts();
    }


    // -- clients

    private void updateConnectedHosts() {

        // load hosts for senders

        final ArrayList<String> addresses = new ArrayList<>();

        // Each task's tag is cast back to its Socket; a null address, which an unconnected socket
        // returns, is skipped.
        for (StreamTask sender : senders) {
            InetAddress address = ((Socket)sender.getConfig().tag).getInetAddress();

            if (address != null) {
                String s = address.getHostAddress().toString();

                if (!addresses.contains(s))
                    addresses.add(s);
            }
        }

        // load hosts for receivers

        for (TransferTask receiver : receivers) {
            InetAddress address = ((Socket)receiver.getConfig().tag).getInetAddress();

            if (address != null) {
                String s = address.getHostAddress().toString();

                if (!addresses.contains(s))
                    addresses.add(s);
            }
        }


        // update listener

        if (addresses.size() != clientCount && bound && listener != null) {
            // The count changes and is reported only while a client is bound; while unbound the
            // stored value stays as it was, and syncListener replays that value.
            clientCount = addresses.size();
            listener.onClientCountChanged(clientCount, lastTransferFinished);
        }
    }


    // -- native

    private native void s(String text, OutputStream out);

}
