/*
 * Saves the Wi-Fi hotspot's on/off state and access point configuration, and puts them back later.
 * saveState records whether the hotspot is on and, when a configuration can be read, keeps it in
 * memory and marshals it through a Parcel into a private app file named config. restoreState
 * reapplies that configuration, falling back to the file when this instance holds none, then
 * switches the hotspot to the saved on/off state. setTethering toggles the hotspot and polls until
 * the change is seen or a timer runs out.
 */
package com.obvivik.fastfiletransfer.foundation.tethering;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.Parcel;

import com.obvivik.fastfiletransfer.foundation.WifiApController;
import com.obvivik.fastfiletransfer.foundation.files.ElapsedTimer;
import com.obvivik.fastfiletransfer.foundation.files.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class TetheringController {
    /**
     * State seen by the last saveState; restoreState returns to it, and it is false until
     * saveState runs.
     */
    private boolean wasEnabled;
    /**
     * In-memory copy from saveState, which getOriginalConfig prefers over the file.
     */
    private WifiConfiguration originalConfig;
    private Context context;


    public TetheringController(Context context) {
        this.context = context;
    }

    /**
     * Reads a count, then that many set-bit indexes, as writeBitSet lays them out; e.g. count 2
     * followed by 0 and 3 yields {0, 3}.
     */
    private BitSet readBitSet(Parcel source) {
        int size = source.readInt();
        BitSet bits = new BitSet();
        for (int i = 0; i < size; ++i)
            bits.set(source.readInt());
        return bits;
    }

    private void writeBitSet(Parcel dest, BitSet bits) {
        // The count goes first so the reader knows how many indexes follow; set bits are then
        // written in ascending order, e.g. {1, 4} writes 2, 1, 4.
        dest.writeInt(bits.cardinality());
        // Starting at -1 makes the first nextSetBit search begin at index 0.
        for (int i = -1; (i = bits.nextSetBit(i + 1)) != -1; )
            dest.writeInt(i);
    }

    /**
     * readConfig must read the fields in exactly this order and with these types, since the Parcel
     * bytes carry no field names.
     */
    private void writeConfig(WifiConfiguration wifiConfig) {
        if (wifiConfig != null) {
            try {
                // MODE_PRIVATE replaces any earlier file, so only the latest saved configuration
                // is kept.
                final FileOutputStream out = context.openFileOutput("config",
                        Context.MODE_PRIVATE);
                Parcel p = Parcel.obtain();
                p.writeInt(wifiConfig.networkId);
                p.writeInt(wifiConfig.status);
                p.writeString(wifiConfig.SSID);
                p.writeString(wifiConfig.BSSID);
                p.writeString(wifiConfig.preSharedKey);
                for (String s : wifiConfig.wepKeys)
                    p.writeString(s);
                p.writeInt(wifiConfig.wepTxKeyIndex);
                p.writeInt(wifiConfig.priority);
                p.writeInt((wifiConfig.hiddenSSID) ? 1 : 0);
                writeBitSet(p, wifiConfig.allowedKeyManagement);
                writeBitSet(p, wifiConfig.allowedProtocols);
                writeBitSet(p, wifiConfig.allowedAuthAlgorithms);
                writeBitSet(p, wifiConfig.allowedPairwiseCiphers);
                writeBitSet(p, wifiConfig.allowedGroupCiphers);
                // recycle hands the Parcel back to Android's pool, so its bytes are copied out
                // with marshall first.
                byte[] bytes = p.marshall();
                p.recycle();
                out.write(bytes);
                out.flush();
                out.close();
            } catch (Exception e) {
                // Failures are only logged; saveState still keeps the in-memory copy.
                Logger.logObject(this, "Error while saving wifiConfig:" + e.getMessage());
            }
        }
    }

    private boolean isTetheringEnabled() {
        Logger.logObject(this, "Checking tethering enabled");
        WifiApController controller = new WifiApController(context);
        return controller.isWifiApEnabled();
    }

    private WifiConfiguration getOriginalConfig() {
        WifiConfiguration result = null;
        // The in-memory copy wins; the file is read only when this instance has saved nothing,
        // e.g. in a new instance.
        if (originalConfig != null)
            result = originalConfig;
        else
            try {
                // Any read failure, such as no saved file, gives null, so restoreConfig skips
                // restoring.
                result = readConfig();
            } catch (Exception ignored) {
            }
        return result;
    }

    private WifiConfiguration readConfig() throws IOException {
        FileInputStream fis = context.openFileInput("config");
        List<Byte> byteBuffer = new ArrayList<Byte>();
        WifiConfiguration newConfig = new WifiConfiguration();
        int readInt = 0;
        while ((readInt = fis.read()) != -1) byteBuffer.add((byte) readInt);
        fis.close();
        byte[] bytes = new byte[byteBuffer.size()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = byteBuffer.get(i);
        try {
            Parcel p = Parcel.obtain();
            p.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so it is reset to 0 before
            // reading fields.
            p.setDataPosition(0);
            newConfig.networkId = p.readInt();
            newConfig.status = p.readInt();
            newConfig.SSID = p.readString();
            newConfig.BSSID = p.readString();
            newConfig.preSharedKey = p.readString();
            // The wepKeys length of a fresh WifiConfiguration decides how many strings are read,
            // so it must match the count writeConfig wrote.
            for (int i = 0; i < newConfig.wepKeys.length; i++)
                newConfig.wepKeys[i] = p.readString();
            newConfig.wepTxKeyIndex = p.readInt();
            newConfig.priority = p.readInt();
            newConfig.hiddenSSID = p.readInt() != 0;
            newConfig.allowedKeyManagement = readBitSet(p);
            newConfig.allowedProtocols = readBitSet(p);
            newConfig.allowedAuthAlgorithms = readBitSet(p);
            newConfig.allowedPairwiseCiphers = readBitSet(p);
            newConfig.allowedGroupCiphers = readBitSet(p);
            p.recycle();
        } catch (Exception e) {
            // On a parse error the partly filled configuration is still returned, not null.
            Logger.logObject(this, "Could not load saved wifi config");
        }
        return newConfig;
    }

    public void disableTethering() {
        setTethering(false);
    }

    /**
     * Returns at once if the hotspot is already in the requested state. Otherwise it blocks,
     * re-checking until the reported state equals the requested one or 5 seconds have passed.
     */
    public void setTethering(boolean enabled) {
        boolean currentlyEnabled = isTetheringEnabled();
        if (currentlyEnabled != enabled) {
            Logger.logObject(this, "Toggling tethering");
            WifiApController controller = new WifiApController(context);
            controller.setTetheringEnabled(null, enabled);
            // Busy-waits without sleeping, querying the hotspot state on each pass until it
            // matches or the timer expires.
            ElapsedTimer timer = new ElapsedTimer(5);
            while (isTetheringEnabled() != enabled && !timer.hasExpired()) ;
        }
    }

    public void restoreState() {
        // Configuration is restored first and the saved on/off state is applied after it; without
        // an earlier saveState, wasEnabled is false, so the hotspot ends up off.
        restoreConfig();
        setTethering(wasEnabled);
    }

    public void saveState() {
        // Captured before the configuration, which is stored only when the controller returns one;
        // a thrown error is logged and leaves originalConfig unchanged.
        wasEnabled = isTetheringEnabled();
        try {
            WifiApController controller = new WifiApController(context);
            WifiConfiguration wifiConfig = controller.getWifiApConfig();
            if (wifiConfig != null) {
                writeConfig(wifiConfig);
                originalConfig = wifiConfig;
            }
        } catch (Exception e) {
            Logger.logObject(this, "Could not save connectivity state: " + e);
        }
    }

    public void restoreConfig() {
        WifiApController controller = new WifiApController(context);
        WifiConfiguration origConf = getOriginalConfig();
        if (origConf != null) {
            Logger.logDebug(this, "Original Config is not null");
            // restoreState calls setTethering right after this method, so the final on/off state
            // comes from wasEnabled rather than from the false passed below.
            controller.setWifiApConfig(origConf);
            Logger.logDebug(this, "Set wifiapconfig");
            controller.setTetheringEnabled(origConf, false);
            Logger.logDebug(this, "After setting enabled");
        } else {
            Logger.logDebug(this, "originalConfig was null");
        }
    }

}
