package com.obvivik.fastfiletransfer.foundation;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvivik.fastfiletransfer.R;

/**
 * This class holds information about an error that happened.
 */
public class FFTError implements Parcelable {
    /**
     * Shared instance. Its type cannot change, because readFromParcel is private and only runs
     * from the parcel constructor.
     */
    public static final FFTError NONE = new FFTError(ErrorType.None);

    public FFTError(ErrorType type) {
        this.type = type;
    }

    /**
     * The constant order is the parcel format, since only the ordinal is written. Reordering or
     * inserting constants changes what existing parcels decode to. getMessage shows the ordinal
     * for types it does not map, so "Error 14" means Unknown.
     */
    public enum ErrorType {
        None,
        CannotReadData,
        DataEmpty,
        Guest_TimedOut,
        Guest_CouldNotConnect,
        Guest_CouldNotEnable,
        Guest_PasswordProprietary,
        Host_CouldNotEstablish,
        Host_DisableFlightMode,
        Transfer_CancelledBySender,
        Transfer_NotEnoughFreeSpace,
        Transfer_ConnectionLost,
        Transfer_NotReachable,
        Transfer_PathNotAccessible,
        Unknown
    }

    private ErrorType type;

    public ErrorType getType() {
        return type;
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by this Parcelable object instance.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes a single int, the ordinal, and nothing else. The parcel constructor must read
        // exactly this.
        dest.writeInt(type.ordinal());
    }

    public FFTError(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        int e = in.readInt();
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here.
        type = ErrorType.values()[e];
    }

    /**
     * type must be non-null, because a switch on a null enum throws NullPointerException.
     */
    public String getMessage(Context context) {
        String result;
        switch (type) {
            case Transfer_ConnectionLost:
                result = context.getString(R.string.error_connection_lost_message);
                break;

            case Transfer_NotEnoughFreeSpace:
                result = context.getString(R.string.error_not_enough_space_message);
                break;

            case Transfer_PathNotAccessible:
                result = context.getString(R.string.error_could_not_write_message);
                break;

            case Transfer_NotReachable:
                result = context.getString(R.string.error_could_not_reach_sender_message);
                break;

            case Transfer_CancelledBySender:
                result = context.getString(R.string.error_cancelled_by_sender_message);
                break;

            case CannotReadData:
                result = context.getString(R.string.error_cannot_read_data_dialog_message);
                break;

            case DataEmpty:
                result = context.getString(R.string.error_no_data_dialog_message);
                break;

            // Guest_TimedOut, Guest_CouldNotConnect and Guest_CouldNotEnable all show the same
            // message.
            case Guest_TimedOut:
                result = context.getString(R.string.error_could_not_connect_message);
                break;

            case Host_DisableFlightMode:
                result = context.getString(R.string.error_disable_airplane_mode);
                break;

            case Host_CouldNotEstablish:
                result = context.getString(R.string.error_could_not_establish_network_message);
                break;

            case Guest_CouldNotConnect:
                result = context.getString(R.string.error_could_not_connect_message);
                break;

            case Guest_CouldNotEnable:
                result = context.getString(R.string.error_could_not_connect_message);
                break;

            case Guest_PasswordProprietary:
                result = context.getString(R.string.error_could_not_connect_proprietary);
                break;

            // None and Unknown reach this branch. None gives "Error 0" and Unknown gives "Error
            // 14".
            default:
                result = "Error " + type.ordinal();
                break;
        }
        return result;
    }

    /**
     * Interface that must be implemented and provided as a public CREATOR
     * field that generates instances of your Parcelable class from a Parcel.
     */
    public static final Creator<FFTError> CREATOR = new Creator<FFTError>() {

        /**
         * Create a new instance of the Parcelable class, instantiating it
         * from the given Parcel whose data had previously been written by
         * {@link Parcelable#writeToParcel Parcelable.writeToParcel()}.
         *
         * @param source The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public FFTError createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        FFTError parseParcel(Parcel source) {
            return new FFTError(source);
        }

        /**
         * Create a new array of the Parcelable class.
         *
         * @param size Size of the array.
         * @return Returns an array of the Parcelable class, with every entry
         * initialized to null.
         */
        @Override
        public FFTError[] newArray(int size) {
            return createArray(size);
        }

        FFTError[] createArray(int size) {
            return new FFTError[size];
        }
    };
}
