/*
 * Base activity that binds to FFTService, hands it the subclass's listener and asks it to start a
 * transfer. Binding is asynchronous, so the ServiceConnection stores the bound service, installs
 * the listener and replays any start request held in startWhenBound. onPause detaches the listener
 * and unbinds. onResume binds again only while the static FFTService.running flag is set. A back
 * press shows a toast, and exitApp stops the service and finishes only if back is pressed again
 * within two seconds.
 */
package com.obvivik.fastfiletransfer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.obvivik.fastfiletransfer.R;

public abstract class ServiceBoundActivity extends android.support.v7.app.AppCompatActivity {

    private FFTService service;
    private boolean startPending = false;
    private boolean startWhenBound = false;
    private boolean backPressedOnce = false;
    /**
     * These callbacks run after bindService returns, so the service field stays null until
     * onServiceConnected and callers must check isBound first.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // called by binding, once service connection is established
            FFTService.LocalBinder binder = (FFTService.LocalBinder)service;

            ServiceBoundActivity.this.service = binder.getService();
            // The listener is fetched from the subclass on every completed bind, so an activity
            // bound again after onPause gets its listener back.
            ServiceBoundActivity.this.service.setListener(getServiceListener());

            // startTransfer sets this flag when it has to bind first; clearing it before
            // requestStart keeps a later rebind from starting the transfer a second time.
            if(startWhenBound) {
                startWhenBound = false;
                ServiceBoundActivity.this.service.requestStart();
            }
            if(startPending){
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // After a lost connection, isBound reports false and getTransferState falls back to
            // Idle.
            ServiceBoundActivity.this.service = null;
        }
    };

    /*
    Stops the service and unbinds from it
     */
    public void stopAndUnbindService(){
        // While unbound, for example after onPause, neither unbindService nor stopService is
        // called here.
        if(this.service != null){
            Intent serviceIntent = new Intent(this,FFTService.class);
                // Unbinding and stopping sit in separate try blocks, so an exception from
                // unbindService still lets stopService run.
                try{
                    unbindService(serviceConnection);
                } catch (Exception e) {}
                try{
                    stopService(serviceIntent);
                } catch (Exception e) {}
        }
    }

    /**
     * Subclasses return the listener that is set on the service on each bind and in
     * attachToService.
     */
    public abstract FFTService.ServiceListener getServiceListener();

    @Override
    public void onBackPressed() {
        // A second press while the flag is still set, within 2000 ms of the first, exits. Any
        // other press only arms the flag and shows the toast.
        if (backPressedOnce) {
            exitApp();
        } else {
            backPressedOnce = true;
            Toast.makeText(this, R.string.press_back_to_exit_message, Toast.LENGTH_SHORT).show();

            // After 2000 ms the flag is cleared, so a press after that window starts over with a
            // toast instead of exiting.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The listener is removed before unbinding, so the service no longer calls into the paused
        // activity.
        try {
            if (this.service != null)
                this.service.setListener(null);
            unbindService(serviceConnection);
            this.service = null;
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binding with BIND_AUTO_CREATE would create the service, so resume binds only when the
        // service already reports itself running.
        if (FFTService.running) {
            attachToService();
        }
    }

    public FFTService getService(){
        return this.service;
    }
    public boolean isServiceRunning(){
        return FFTService.running;
    }
    public boolean isBound(){
        return (this.service != null);
    }
    /**
     * Returns Idle whenever this activity is unbound, even if the service itself is running.
     */
    public FFTService.ServiceState getTransferState(){
        if(this.service == null) return FFTService.ServiceState.Idle;
        else                    return this.service.getState();
    }
    /**
     * When already bound, only the listener is refreshed. Otherwise a bind is requested, and the
     * listener is set later in onServiceConnected.
     */
    public void attachToService(){
        if(FFTService.running){
            if(this.service != null){
                this.service.setListener(getServiceListener());
            }
            else{
                this.startPending = true;
                bindService(new Intent(this, FFTService.class),serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    //starts and binds the service if needed, then tells it to start
    public void startTransfer(){
        // Three cases: service not running, so it is started, bound and flagged to start on
        // connect; running but unbound, so it is bound and flagged; bound, so the start is
        // requested at once.
        Intent serviceIntent = new Intent(this, FFTService.class);
        if(!isServiceRunning()) {
            this.startWhenBound = true;
            // startService makes the service a started one, so it keeps running after onPause
            // unbinds.
            startService(serviceIntent);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else if(!isBound()){
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            this.startWhenBound = true;
        } else{
            this.service.requestStart();
        }
    }
    public void exitApp(){
        // The default back handling runs first, then the service is stopped and unbound before
        // finish.
        super.onBackPressed();
        stopAndUnbindService();
        finish();
    }
}
