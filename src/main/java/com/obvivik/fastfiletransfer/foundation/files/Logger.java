/*
 * Appends timestamped diagnostic lines to a text file in a "logs" directory on external storage,
 * and also to logcat when verbose is set. The public log methods do nothing unless enabled is set,
 * and logDebug and logTagged also need verbose. Every entry goes through write(), which opens,
 * appends to and closes the file on each call. init() rotates the file, records device and app
 * details, then installs a CrashHandler as the default uncaught-exception handler. Because of this
 * order, setEnabled(true) must come before init() for the rotation and device details to take
 * effect.
 */
package com.obvivik.fastfiletransfer.foundation.files;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.engine.CrashHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Logger {
	private static boolean enabled = false;
	private static boolean verbose = false;
	static final String logDirectory = Environment.getExternalStorageDirectory() + "/logs/";

	/**
	 * Creates the directory on every call if it is missing, so a deleted directory is recreated on
	 * the next write.
	 */
	private static File logFile() {
		File logdir = new File(logDirectory);
		if (!logdir.exists())
			logdir.mkdirs();

		return new File(logDirectory, "fastfiletransfer.txt");
	}

	public static void init(Context context) {
		rotateLog(context);

		// Log device info
		logDeviceInfo(context);

		// Set debug exception handler
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The previous default handler, which may be null, is handed to the CrashHandler before
		// the CrashHandler replaces it as the default.
		CrashHandler debugHandler = new CrashHandler(handler);
		Thread.setDefaultUncaughtExceptionHandler(debugHandler);
	}

    public static void log(Class<?> clazz, String line) {
        // Locks Logger.class, the same monitor used by the static synchronized methods, so lines
        // from different threads are written one at a time.
        synchronized(Logger.class) {
            if (enabled) {
                String className = clazz.getSimpleName();
                String ref = clazz.toString();
                write(className + ":" + ref + "     " + line);
            }
        }
    }
	
	public static void logObject(Object o, String line) {
		synchronized(Logger.class) {
			if (enabled) {
				String className = o.getClass().getSimpleName();
				String ref = o.toString();
				write(className + ":" + ref + "     " + line);
			}
		}
	}

    public static synchronized void logException(Object o, String line, Throwable exception) {
        if (enabled) {
            // A null exception still produces an entry, ending in "Exception null" instead of a
            // stack trace.
            if (exception != null ) {
                String className = o.getClass().getSimpleName();
                String ref = o.toString();
                write(className + ":" + ref + "     " + line + "\n" + exception.toString() + ": " + Log.getStackTraceString(exception));
            } else {
                String className = o.getClass().getSimpleName();
                String ref = o.toString();
                write(className + ":" + ref + "     " + line + "\nException null");
            }
        }
    }
	
	private static synchronized void write(String line) {

		if (verbose)
			Log.d("LOGGER", line);

		// Each entry starts on a new line with the current local time, so the file begins with an
		// empty line.
		Date nowDate = Calendar.getInstance().getTime();
		String nowString = new SimpleDateFormat("dd-MM-yyy HH:mm:ss z").format(nowDate);
		line = "\n" + nowString + "     " + line;
		
		File logFile = logFile();
		
		// Opening in append mode keeps earlier entries. Any failure is reported to logcat and that
		// entry is lost, without throwing to the caller.
		try (FileOutputStream output = new FileOutputStream(logFile, true)) {
			OutputStreamWriter writer = new OutputStreamWriter(output);
			writer.write(line);
			writer.flush();
			writer.close();
		} catch (Exception e) {
			Log.d("LOGGER", "LOGERROR: " + e.toString());
		}
	}
	
	public static void logTagged(String tag, String line) {
		synchronized(Logger.class) {
			if (verbose && enabled)
				write(tag + "     " + line);
		}
	}

	public static void setEnabled(boolean enable) {
		enabled = enable;
	}
	
	public static void rotateLog(Context context) {
		if (enabled) {
			try {
				File logFile = Logger.logFile();
				// Deletes the file once it exceeds 2 * 1024 * 1024 = 2,097,152 bytes, so logging
				// starts a fresh file rather than keeping an archive.
				if (logFile.length() > 2 * 1024 * 1024) {
					logFile.delete();
				}
			} catch (Exception e) {
			}
		}
	}

    public static void logDebug(Object o, String line) {
        synchronized(Logger.class) {
            if (verbose && enabled) {
                String className = o.getClass().getSimpleName();
                String ref = o.toString();
                write(className + ":" + ref + "     " + line);
            }
        }
    }

    @SuppressLint("NewApi")
	public static void logDeviceInfo(Context context) {
		if (enabled) {
			write("Device: ");
			write("Manufacturer: " + Build.MANUFACTURER);
			write("Model: " + Build.MODEL);
			write("Version: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");

			try {
				// If the Play services package is missing, this line is left out and the rest of
				// the details are still written.
				PackageInfo pinfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
				write("Play Service Version: " + pinfo.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
			}
			
			Locale locale = context.getResources().getConfiguration().locale;
			write("Locale: " + locale.getLanguage() + " (" + locale.getCountry() + ")" );

			write("Screen: " + context.getString(R.string.current_qualifier));
			
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

				// On Ice Cream Sandwich or later, also logs the smallest-width screen qualifier
				// and the install and update times in epoch milliseconds.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Configuration config = context.getResources().getConfiguration();
					
					String orientation = "unknown";
					if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
						orientation = "port";
					else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
						orientation = "land";
					
					write("Screen (reliable): sw" + config.smallestScreenWidthDp + "dp-" + orientation);

					write("App: ");
					write("Name: " + context.getString(info.applicationInfo.labelRes));
					write("Activity: " + context.getClass().getSimpleName());
					write("Version: " + info.versionName + " (" + info.versionCode + ")");
					write("Installed: " + info.firstInstallTime);
					write("Updated: " + info.lastUpdateTime);
					logSignatures(context);
				} else {
					write("App: ");
					write("Name: " + context.getString(info.applicationInfo.labelRes));
					write("Activity: " + context.getClass().getSimpleName());
					write("Version: " + info.versionName + " (" + info.versionCode + ")");
					logSignatures(context);
				}
			} catch (Exception e) {
				// Any failure while collecting app details, including one from logSignatures, is
				// written to the log instead of propagating.
				write("Could not get app infos: " + e.toString());
			}
		}
	}

	private static void logSignatures(Context context) throws PackageManager.NameNotFoundException {
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
		Signature[] signatures = info.signatures;
		
		if (signatures == null) {
			write("No signature found");
		} else {
			for (Signature signature: signatures) {
				byte[] rawCert = signature.toByteArray();
				InputStream certStream = new ByteArrayInputStream(rawCert);
				 
				try {
					CertificateFactory certFactory = CertificateFactory.getInstance("X509");
					// Each signature is parsed as an X.509 certificate; one that fails to parse is
					// skipped and the rest are still logged.
					X509Certificate cert = (X509Certificate) certFactory.generateCertificate(certStream);
					write("Certificate Subject: " + cert.getSubjectDN());
					write("Certificate Issuer: " + cert.getIssuerDN());
					write("Certificate Serial Number: " + cert.getSerialNumber()); 
				} catch (CertificateException e) {
				}
			}
		}
	}
}
