package com.motorola.fslibrary.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.motorola.fslibrary.DataType;
import com.motorola.fslibrary.FLSUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressLint("DefaultLocale")
public class AndroidAttempt {

	private static final String TAG = FLSUtils.SummaryTag.FS_Anl.prefix("SessionAnl");

	public static enum Attr {
		transfer_result									, // Result value
		elapsed_secs									, // Elapsed secs
		total_kbytes									, // Total kbytes transferred
		transfer_rate_allcontent_kbytes_persec			, // (All) content bytes / transfer time
		entry_point										, // String val: Entry point from which the session was launched
		new_appver										, // New phone app version
		new_model										, // New model
		new_andver										, // New android version
		new_errors										, // JsonArray: Errors
		new_secs_connect								, // New secs to pair/connect
		new_secs_transfer								, // New secs to transfer
		old_pairing_mode								, // String val: Mode used to pair old/new device
		old_appver										, // Old phone app version
		old_model										, // Old model
		old_brand										, // Old brand
		old_andver										, // Old android version
		old_errors										, // JsonArray: Errors
		old_secs_pairing								, // Old secs to pair
		old_secs_preparing								, // Old secs to prepare
		onstart_select									, // String Val: Select types that were selected at the start of the transfer
		onerror_select									, // String Val: Select types that were selected at the end of a transfer, or on error
		;
		public static String nameKbyte(DataType type) {
			return type.keyName + "_kbytes";
		}
		public static String nameCount(DataType type) {
			return type.keyName + "_count";
		}
		
		public static String toSelectedTypesVal(Set<DataType> types) {
			StringBuffer b = new StringBuffer();
			int i = 0;
			for (DataType type : types) {
				b.append(type.name());
				if (i++ < types.size() - 1) 
					b.append(",");
			}
			return b.toString();
		}
	}
	
	public static enum PairingMode {
		NFC,
		QR,
		CLOUD,
		;
		public static PairingMode fromOrdinal(int ordinal) {
			for (PairingMode mode : values())
				if (mode.ordinal() == ordinal) 
					return mode;
			return null;
		}
	}
	
	public static enum Result {
		RESULT_SUCCESS,
		RESULT_FAILED,
		RESULT_FAILED_PAIRING,
		RESULT_CANCELLED,
		;
	}

	public static enum EntryPoint {
		NOTIF,
		TRAY,
		SETUP,
		;
	}

	public static final class Elapsed {
		public long start;
		public long end;
		public void start() {
			start = System.currentTimeMillis();
		}
		public void end() {
			end = System.currentTimeMillis();
		}
		public int elapsedSecs() {
			return end > start && end > 0 && start > 0 ? (int) ((end - start)/1000) : 0;
		}
		// Lets the caller set elapsed secs measured elsewhere, e.g. prepare time reported by the old phone.
		public void setElapsedSecs(int secs) {
			end = (start = 1000) + secs * 1000;
		}
		@Override
		public String toString() {
			return "[Elapsed] " + elapsedSecs();
		}
	}
	
	public static final class DeviceAttr {
		public String appver;
		public String model;
		public String brand;
		public String andver;
		public Set<Error> errors = new HashSet<Error>();
		@Override
		public String toString() {
			StringBuffer b = new StringBuffer();
			b.append("\nApp ver: " + appver);
			b.append("\nModel: " + model);
			b.append("\nBrand: " + brand);
			b.append("\nAndroid ver: " + andver);
			b.append("\n\t[Errors]" + errors);
			return b.toString();
		}
		public static void initDeviceAttrs(Context context, DeviceAttr attrs) {
			try {
				attrs.andver = Build.VERSION.RELEASE;
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				attrs.appver = info.versionName;
				attrs.brand = TextUtils.isEmpty(Build.BRAND) ? Build.MANUFACTURER : Build.BRAND;
				attrs.model = TextUtils.isEmpty(Build.MODEL) ? Build.PRODUCT : Build.MODEL;
			} catch (Exception e) {
				FLSUtils.w(TAG, "Unable to set device attrs", e);
			}
		}
	}
	
	public AndroidAttempt() {
		attr2Elapsed = new HashMap<Attr, Elapsed>();
		kbytes_by_datatype = new HashMap<DataType, Long>();
		count_by_datatype = new HashMap<DataType, Integer>();
		old_phone = new DeviceAttr();
		new_phone = new DeviceAttr();
		onstart_select = new HashSet<DataType>();
		onerror_select = new HashSet<DataType>();
	}
	public Result transfer_result;
	public EntryPoint entry_point;
	public long total_kbytes;
	public PairingMode old_pairing_mode;
	
	public Map<Attr, Elapsed> attr2Elapsed;
	public Map<DataType, Long> kbytes_by_datatype;
	public Map<DataType, Integer> count_by_datatype; // Counts by types
	public DeviceAttr old_phone;
	public DeviceAttr new_phone;
	
	public Set<DataType> onstart_select;
	public Set<DataType> onerror_select;
	
	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("AndroidAttempt: \n[Result] " + transfer_result + "\n[TotalKbytes] " + total_kbytes);
		b.append("\n[EntryPoint] " + entry_point + "\n[PairingMode] " + old_pairing_mode);
		b.append("\n[New Device Attrs] " + new_phone);
		b.append("\n[Old Device Attrs] " + old_phone);
		b.append("\n[Kbytes by type] " + toString(kbytes_by_datatype));
		b.append("\n[Count by type] " + toString(count_by_datatype));
		b.append("\n[Elapsed Times] " + toString(attr2Elapsed));
		return b.toString();
	}
	
	public void normalize() {
		total_kbytes = getKbytesTransferredByNewPhone();
	}
	public long getKbytesTransferredByNewPhone() {
		long total = 0;
		Set<DataType> keys = kbytes_by_datatype.keySet();
		for (DataType key : keys) {
			long kbytes = kbytes_by_datatype.get(key);
			if (kbytes > 0) {
				total += kbytes;
			}
		}
		return total;
	}
	
	public int elapsed(Attr attr) {
		Elapsed elapsed = attr2Elapsed.get(attr);
		return elapsed == null ? 0 : elapsed.elapsedSecs();
	}
	
	@SuppressWarnings("rawtypes")
	private String toString(Map map) {
		Set keys = map.keySet();
		StringBuffer b = new StringBuffer();
		for (Object key : keys) {
			b.append("\n\t[" + key + "] : " + map.get(key));
		}
		return b.toString();
	}
}
