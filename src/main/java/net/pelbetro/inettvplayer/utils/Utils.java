/*
 * Holds device helpers: cursor mode control through the vendor InnoControlApi, a file copy that
 * reports failures as negative codes, and detection of the board platform and remote-control model
 * from system properties.
 */
package net.pelbetro.inettvplayer.utils;

import android.content.Context;
import android.innoapi.InnoControlApi;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class Utils
{
	private static final String TAG = "CursorUtils";
	private Context mContext;
	private InnoControlApi mInnoControlApi = null;

	/**
	 * getBoardPlatform returns one of these values, or 0 when the platform is not recognized.
	 */
	public static int BOARD_PLATFORM_G3 = 1;
	public static int BOARD_PLATFORM_G4 = 2;
	public static int BOARD_PLATFORM_G5 = 3;
	public static int BOARD_PLATFORM_G6 = 4;

	/**
	 * getRcuType returns one of these values; RCU_NORMAL is the default.
	 */
	public static int RCU_NORMAL = 1;
	public static int RCU_CRS211 = 2;
	public static int RCU_CRS500 = 3;
	
	public Utils (Context context)
	{
		mContext = context;
		try
		{
			mInnoControlApi = new InnoControlApi(mContext);
		}
		catch (Exception e)
		{
		}
		catch (NoClassDefFoundError e)
		{

		}
	}
	
	public void setCursorEnable (boolean enable)
	{
		try
		{
			// Enabling passes mode 2 and disabling passes mode 0.
			if (enable)
			{
				if (mInnoControlApi != null)
					mInnoControlApi.setCursorMode (2);
				else
					Log.d (TAG," CursorEnable Null");
			}
			else
			{
				if (mInnoControlApi != null)
					mInnoControlApi.setCursorMode (0);
				else
					Log.d (TAG," CursorEnable Null");
			}
		}
		catch (Exception e)
		{
			
		}	}

	/**
	 * Returns 0 on success. The copy itself failing gives -1; failures to close the out channel,
	 * in channel, out stream or in stream give -2 to -5; a permission failure gives -6. Each later
	 * failure overwrites the code, so if the copy throws and fis.close() also fails, the result is
	 * -5.
	 */
	public static int copy (String srcFileName, String destFileName)
	{
		int result = 0;
		File srcFile = new File(srcFileName);
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(srcFile);
			fos = new FileOutputStream(destFileName);
			
			inChannel = fis.getChannel();
			outChannel = fos.getChannel();
			
			long size = inChannel.size();
			inChannel.transferTo(0, size, outChannel);

			fos.flush();
			// sync() forces the copied bytes to storage before the method returns.
			fos.getFD().sync();
			
		}catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}finally{
			if(outChannel != null) {
				try { outChannel.close(); } catch (IOException ex) { result = -2; }
			}
			if(inChannel != null) {
				try { inChannel.close(); } catch (IOException ex) { result = -3; }
			}
			if(fos != null) {
				try { fos.close(); } catch (IOException ex) { result = -4; }
			}
			if(fis != null) {
				try { fis.close(); } catch (IOException ex) { result = -5; }
			}
			try{
				File fileToChangePermissions = new File(destFileName); 

				if(fileToChangePermissions != null){
					// Passing false for ownerOnly makes the copy readable and writable by all
					// users.
					fileToChangePermissions.setReadable(true, false);
					fileToChangePermissions.setWritable(true, false);
				}
			}
			catch (Exception e){
				result = -6;
			}

			if (result < 0){
				return (result);
			}
		}
		return (0);
	}
	
	public static int getBoardPlatform()
	{
		String mStr = SystemProperties.get("ro.board.platform");
		int result = 0;

		if ((mStr != null) && (!"".equals(mStr)))
		{
			// The checks run in order. A platform value that is not one of the first two names but
			// has the KOT49H build id maps to G6 before the bigfish test is reached.
			if (mStr.toLowerCase().equals("pnx8473"))
            {
            	result = BOARD_PLATFORM_G3;
			}
            else if (mStr.toLowerCase().equals("hi3716"))
            {
            	result = BOARD_PLATFORM_G4;
            }else if (SystemProperties.get("ro.build.id").equals("KOT49H"))
            { 
            	result = BOARD_PLATFORM_G6; 
            }else if (mStr.toLowerCase().equals("bigfish"))
            {
				result = BOARD_PLATFORM_G5; 
			}

		}
		return result;
	}

	public static int getRcuType()
	{
		String mStr = SystemProperties.get("rcu.model.name");
		int result = RCU_NORMAL;
		// rcu.model.name takes priority. ro.buyer.name is consulted only when the model is not
		// CRS-211, and a match there gives RCU_CRS500.
		if ((mStr != null) && mStr.equals("CRS-211"))
		{
			result = RCU_CRS211;
		}
		else
		{
			mStr = SystemProperties.get("ro.buyer.name","");
			if (mStr.equals("atmaca"))
			{
				result = RCU_CRS500;
			}
		}
		return result;
	}
}
