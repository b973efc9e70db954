/*
 * Scans for BLE devices, connects to one at a time through a bound ACSUtilityService, writes
 * command frames to it and turns received frames into measurement callbacks. The constructor
 * starts and binds the service; only after onServiceConnected sets mService and calls
 * utilReadyForUse can openPort, closePort, init and writes reach the device. Scanning stops on a
 * background timer thread that posts a timeout to handler, while service events reach
 * eventHandler. On connect, eventHandler starts a time-sync or registration handshake and resends
 * it once after six seconds unless the reply cancels it. numtime is shared between that resend
 * logic and the empty-scan counter.
 */
package com.zenridex.BleSample;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/*
 * Scans for, connects to and exchanges packages with TWJ/TPJY BLE devices
 * through ACSUtilityService.
 */
@SuppressLint("NewApi")
public class ACSUtility {
	
	/**
	 * Receives every result of this class; scan results arrive from the scan callback, and the
	 * rest from the Handler-based callbacks or from direct calls in closeACSUtility.
	 */
	public interface IACSUtilityCallback {
		/**
		 * Call me when ACSU util is ready to use.
		 */
		public void utilReadyForUse();
        
		/**
		 * Call me for each TWJ or TPJY device found while enumerating ports.
		 * @param port
		 */
       public void didFoundPort(blePort port);
		
		public void didFinishedEnumPorts();
		
		public void didOpenPort(blePort port, Boolean isOpen);
		
		public void didClosePort(blePort port);
		
        public void didPackageSended(boolean success);
		
		public void didPackageReceived(blePort port, byte[] data);
		
		/**
		 * For data that fits no known frame, this is called with the raw bytes as uid, zero
		 * numbers, and null time and status.
		 */
		public void didPackageAnalysis(byte[] uid, float temperature, float height, float weight, String currentTime, byte[] status);
		

	}
	
	/**
	 * Wraps the BluetoothDevice found during a scan; isPortOpen and checkAddressExist compare
	 * ports through this field.
	 */
	public class blePort implements Serializable {   
        public BluetoothDevice _device;
        public blePort(BluetoothDevice device) {
            this._device = device; 
        }        
    }
	
	
	/**
	 * Masks each byte to 0-255 and pads it to two uppercase hex digits, e.g. {0x0A, 0xFF} gives
	 * "0AFF".
	 */
	public static final String bytesToHexString(byte[] bArray) {
		StringBuffer sb = new StringBuffer(bArray.length);  
		String sTemp;  
		for (int i = 0; i < bArray.length; i++) {  
			sTemp = Integer.toHexString(0xFF & bArray[i]);  
			if (sTemp.length() < 2)  
				sb.append(0);  
			sb.append(sTemp.toUpperCase()); 
		}
		return sb.toString();
	}
	
	/**
	 * Forwards to the service, so it needs mService, which is set only after utilReadyForUse has
	 * fired.
	 */
	public void init() {
        this.mService.init();
	}
	
	
	/**
	 * Writes each nibble as one decimal digit, turning nibbles A-F into 0, then drops one leading
	 * zero; e.g. {0x01, 0x75} gives "0175", then "175". An empty array makes substring(0, 1)
	 * throw.
	 */
	private static String bcd2Str(byte[] bytes) {  
        StringBuffer temp = new StringBuffer(bytes.length * 2);  
        for (int i = 0; i < bytes.length; i++) {  
        	if((bytes[i] & 0xf0)<0xa0)
        	{
        		temp.append((bytes[i] & 0xf0) >>> 4);    
        	}
        	else {
        		temp.append(0);//a,b,c,d,e,f 0
			}
        	if((bytes[i] & 0x0f)<0x0a)
        	{
        		temp.append(bytes[i] & 0x0f);
        	}
        	else {
        		temp.append(0);//a,b,c,d,e,f 0
			}
            
        }  
        return temp.toString().substring(0, 1).equalsIgnoreCase("0") ? temp.toString().substring(1)  
                : temp.toString();  
    }  
	
	/**
	 * Single-byte form of the same rule: 0x36 gives "36", 0x05 gives "5", and 0x00 gives "0"
	 * because only one leading zero is removed.
	 */
	private static String bcd2Str(byte b) {
    	StringBuffer temp=new StringBuffer (2);
    	if((b & 0xf0)<0xa0)
    	    temp.append((b & 0xf0) >>> 4);        		
    	else  {
    		temp.append(0);//a,b,c,d,e,f 0
    	}
    	if((b & 0x0f)<0x0a)
    		temp.append(b & 0x0f);        		
    	else  {
    		temp.append(0);//a,b,c,d,e,f 0
    	}
    	return temp.toString().substring(0, 1).equalsIgnoreCase("0")?temp.toString().substring(1):temp.toString();
    }
	
	/**
	 * Reads six plain binary bytes (not BCD) as year within the century, month, day, hour, minute
	 * and second, and formats them as "20YY-MM-DD hh:mm:ss", padding values under 10. The array
	 * needs at least six bytes.
	 */
	private static String bytesToDate(byte[] b){
        //byte ->string
    	  StringBuilder sb = new StringBuilder();
    	  sb.append("20");
    	  if ((b[0] & 0xFF) < 10) sb.append("0");
    	  sb.append(b[0] & 0xFF);
    	  sb.append("-");
    	  if ((b[1] & 0xFF) < 10) sb.append("0");
    	  sb.append(b[1] & 0xFF);
    	  sb.append("-");
    	  if ((b[2] & 0xFF) < 10) sb.append("0");
    	  sb.append(b[2] & 0xFF);
    	  
    	  sb.append(" ");
    	  if ((b[3] & 0xFF) < 10) sb.append("0");
    	  sb.append(b[3] & 0xFF);
    	  sb.append(":");
    	  if ((b[4] & 0xFF) < 10) sb.append("0");
    	  sb.append(b[4] & 0xFF);
    	  sb.append(":");
    	  if ((b[5] & 0xFF) < 10) sb.append("0");
    	  sb.append(b[5] & 0xFF);

    	  
    	  return sb.toString();
    }
	
	/**
	 * Looks for every 0xd1 0xd1 start mark. At each one it first checks for the registration
	 * acknowledgement; if there is none, it measures the frame up to the next 0xd2 0xd2. Length 11
	 * is the time-sync echo, and 12, 22 or 25 is a measurement. The outer loop then moves on one
	 * byte, not past the frame.
	 */
	private void packageAnalysis(byte[] data) {		
		int i = 0, j = 0, n = 0;
		byte[] cardid = new byte[4];
		byte[] byteTemperature = new byte[3];
		byte[] byteHeight = new byte[2];
		byte[] byteWeight = new byte[2];
		byte[] byteTime = new byte[6];
		byte[] status = new byte[3];
		float temperature = 0,height = 0,weight = 0;
		String time = "";
		// Stopping at length minus one keeps data[i + 1] inside the array.
		for(i = 0; i + 1 < data.length; i++) {
			if(data[i] == (byte)0xd1 && data[i + 1] == (byte)0xd1) {
				j = i + 2;
				if(j + 2 < data.length && (data[j] == (byte)0x0b || data[j] == (byte)0x0a)&&data[j + 1] == (byte)0x5f && data[j + 2] == (byte)0x5b){
						// registration acknowledged by the device
						numtime = 0;
						mHandler.removeCallbacks(resendRegistration);
						// The caller is told the port is open only here, after the device
						// acknowledges registration, not at EVENT_CONNECTED.
						userCallback.didOpenPort(currentPort,true);
						continue;
					}
				
				// n is the package length up to the 0xd2 0xd2 end mark, 0 if there is none
				n = 0;
				while(j + 1 < data.length) {
				    if(data[j] == (byte)0xd2 && data[j + 1] == (byte)0xd2) {					
					    // n counts from the start mark through the second end byte, e.g. start at
					    // 0 and end mark at 9 and 10 gives n = 9 + 2 - 0 = 11.
					    n = j + 2 - i;
					    break;		
				    }
				    j ++;
			    }
				
				if(i + n > data.length) continue;
				
                if(n == 11) {  // time sync reply
					// Packs the echoed bytes with the same shifts timeSyn used, so a match means
					// the device returned the time that was sent. Because the shifts are only two
					// bits apart, the fields overlap and the value cannot be split back into its
					// parts.
					long recvdate = (data[i+3]<<10)|(data[i+4]<<8)|(data[i+5]<<6)|(data[i+6]<<4)|(data[i+7]<<2)|(data[i+8]<<0);
					if(senddate==recvdate){
							// stop resending the time sync and register the device
	                		numtime = 0;
							mHandler.removeCallbacks(resendTimeSync);
							// A successful time sync leads straight into registration, with one
							// resend armed six seconds later.
							registDevice();
							if(numtime == 0){
								numtime = 1;
								mHandler.postDelayed(resendRegistration, 1000*6);
							}
					}
					continue;
				}				
                else if(n == 22 ||n == 25 ||n == 12) {  //card id 					
					// Without the end mark, length 10 holds the card id and temperature, 20 adds
					// height, weight and time, and 23 adds three status bytes. Offsets from i are:
					// card 3-6, byte 7 skipped, temperature 8-9, height 10-11, weight 12-13, time
					// 14-19, status 20-22.
					n -= 2;

					if(n >= 7)System.arraycopy(data, i + 3, cardid, 0, 4);
					
					if(n >= 10){			
						System.arraycopy(data, i + 3 + 4 + 1, byteTemperature, 0, 2);
						// Whole degrees and tenths come as two BCD bytes, e.g. 0x36, 0x05 gives 36
						// + 5/10 = 36.5.
						temperature = Integer.valueOf(bcd2Str(byteTemperature[0])) + Integer.valueOf(bcd2Str(byteTemperature[1]))/10f;
					}

					if(n >= 12){
						System.arraycopy(data, i + 3 + 4 + 1 + 2, byteHeight, 0, 2);
						// Four BCD digits in tenths, e.g. 0x17, 0x25 gives "1725", so 172.5; the
						// same rule applies to weight.
						height = Integer.valueOf(bcd2Str(byteHeight));
						height = height/10f;
					}

					if(n >= 14){
						System.arraycopy(data, i + 3 + 4 + 1 + 2 + 2, byteWeight, 0, 2);					
						weight = Integer.valueOf(bcd2Str(byteWeight));					
						weight = weight/10f;
					}

					if(n >= 20){
						System.arraycopy(data, i + 3 + 4 + 1 + 2 + 2 + 2, byteTime, 0, 6);
						time = bytesToDate(byteTime);
					}

					if(n >= 23){
						System.arraycopy(data, i + 3 + 4 + 1 + 2 + 2 + 2 + 6, status, 0, 3);
					}

					// Fields the frame is too short for keep their defaults: 0, an empty time
					// string and all-zero arrays.
					userCallback.didPackageAnalysis(cardid, temperature, height, weight, time, status);
					continue;
				}	
			}
		}
	}
	
	/**
	 * Holds every named device seen in the current scan, not only matching ones; enumAllPorts
	 * replaces it.
	 */
	private ArrayList<blePort> ports = null;
	/**
	 * Set by openPort or openport, and read by the event callbacks and isPortOpen.
	 */
	private blePort currentPort = null;
	
	private Context context;
	private Boolean bScanning;
	private float _scanTime;
	private final String tag = "ACSUtility";
	
    private BluetoothAdapter mBtAdapter;
    private IACSUtilityCallback userCallback;
    private BluetoothManager  bluetoothManager = null;
	
	/**
	 * Leaves context, callback and adapter unset, so scanning and the service need the other
	 * constructor.
	 */
	public ACSUtility() {
        recvpack = new byte[40];
        Log.d(tag ,"ACS Utility Constructor");
	}
	/**
	 * If there is no adapter it returns before the service is started, so utilReadyForUse is never
	 * called.
	 */
	@SuppressLint("NewApi")
	public ACSUtility(Context context,IACSUtilityCallback cb)
	{
		this.context = context;
		this.userCallback = cb;
        recvpack = new byte[40];
        bScanning = false;
        
        Log.d(tag ,"acsUtility 1");
        
        // get the Bluetooth adapter
        bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();
        if (mBtAdapter == null)
        {
        	Log.d(tag,"error,mBtAdapter == null");
        	return;
        }

        // start utility service
        Intent gattServiceIntent = new Intent();
        gattServiceIntent.setClass(context, ACSUtilityService.class);
        context.startService(gattServiceIntent);
        // startService keeps the service alive apart from the binding, and bindService delivers
        // conn's callbacks.
        context.bindService(gattServiceIntent, conn, Context.BIND_AUTO_CREATE);
	}
	
    private ACSUtilityService mService;
    private ServiceConnection conn = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.d(tag,"ACSUtilityService is connected!");
            
            mService = ((ACSUtilityService.ACSBinder)service).getService(); 
       
            mService.initialize();
            mService.addEventHandler(eventHandler);
            userCallback.utilReadyForUse();
        }
            
        public void onServiceDisconnected(ComponentName name)
        {
            Log.d(tag,"ACSUtilityService is disConnected!");
            mService = null;
        }
    };
    
    /**
     * True from EVENT_CONNECTED, before any handshake reply; writePort refuses to send while it is
     * false.
     */
    boolean mIsPortOpen = false;
    private Handler eventHandler = new Handler()
    {
    	@Override
        public void handleMessage(Message msg)
        {
            Log.e(tag,"EventHandler got a message.flag is " + msg.what);
            
            if (userCallback == null)
            {
            	Log.e(tag,"UserCallback is null! All event will not be handled!");
            	return;
            }
            
    		Bundle data;
    		
    		byte [] receivedData;
            switch (msg.what)
            {
            	case ACSUtilityService.EVENT_CONNECTED:
            
            	    mIsPortOpen = true;
            	    // The device name picks the handshake: "TWJ" registers at once, "TPJY" syncs
            	    // time first. For any other name no handshake is sent, so didOpenPort(true)
            	    // never arrives.
            	    if(currentPort._device.getName().equals("TWJ")){
            	    	registDevice();
            	    }else if(currentPort._device.getName().equals("TPJY")){
            	    	timeSyn();
            	    	if(numtime == 0){
						numtime = 1;
						mHandler.postDelayed(resendTimeSync, 1000*6);
            	    	}
            	    }
	            break;
            	case ACSUtilityService.EVENT_DISCONNECTED:
            		
            		// A disconnect cancels any pending resend so it cannot write to a closed link.
            		userCallback.didClosePort(currentPort);
            		mIsPortOpen = false;
            		numtime = 0;
    				mHandler.removeCallbacks(resendTimeSync);
    				mHandler.removeCallbacks(resendRegistration);
            		
            	break;
            	
            	case ACSUtilityService.EVENT_WRITE_OK:
            		userCallback.didPackageSended(true);
            	break;
            	
            	case ACSUtilityService.EVENT_WRITE_FAILED:
            		userCallback.didPackageSended(false);
            	break;
            	
            	case ACSUtilityService.EVENT_NO_SERIAL:
            		userCallback.didOpenPort(currentPort, false);
            		mIsPortOpen = false;
            	break;
            	
            	case ACSUtilityService.EVENT_DATA:
            		data = msg.getData();
            		receivedData = data.getByteArray("EXTRA_DATA");
            		
                    userCallback.didPackageReceived( currentPort , receivedData);

            		Log.i("twj",receivedData.length+"....data:"+bytesToHexString(receivedData));
            		
            		if(receivedData.length<2)break;
            		// Frames with a start mark and type 0x0a are parsed at once. A type 0x0b chunk
            		// of exactly 20 bytes is kept in recvpack as the first half, and other 0x0b
            		// lengths are parsed whole.
            		if(receivedData.length > 2 && receivedData[0] == (byte)0xd1 && receivedData[1] == (byte)0xd1) {
            			
            			if(receivedData[2] == 0x0a){
            				packageAnalysis(receivedData);
            			}else if(receivedData[2] == 0x0b){
            				// a 20 byte package is the first half, kept until the rest arrives
            				if(receivedData.length == 20)  System.arraycopy(receivedData, 0, recvpack, 0, 20);
            				else packageAnalysis(receivedData);
            			}
            			
            		}else if(recvpack[0] == (byte)0xd1 && recvpack[1] == (byte)0xd1) {
            			// A chunk without a start mark completes the stored first half at offset
            			// 20, cut to the 20 free bytes. recvpack is then replaced so the next
            			// chunk is not joined to this half.
            			System.arraycopy(receivedData, 0, recvpack, 20, Math.min(receivedData.length, recvpack.length - 20));
            			
            			packageAnalysis(recvpack);
            			recvpack = new byte[40];
            		}else{
            			userCallback.didPackageAnalysis(receivedData, 0,0,0,null, null);
            		}
            	break;
          }
      }
    };
    
    /**
     * time is in seconds. A call while a scan is running is ignored, and each new scan empties the
     * port list.
     */
    @SuppressLint("NewApi")
	public void enumAllPorts(float time)
    {
		if (bScanning == true)
		{
    		Log.e(tag,"enum in progress,could not execute again");	
			return;
		}
		_scanTime = time;
		Log.d(tag,"start scan now");
		ports = new ArrayList<blePort>();
		mBtAdapter.startLeScan(mLeScanCallback);
		bScanning = true;
		// start a timer to stop scan
       	timerThread = new Thread(new ScanTimer());
    	timerThread.start();
    }
    
    private Thread timerThread;
    
    private class ScanTimer implements Runnable
    {
		@Override
		public void run() {
			try {
				Thread.sleep((long)(_scanTime * 1000));
				
				// Checking the thread means a timer left from an earlier, stopped scan cannot end
				// a newer one. After stopEnum no timeout is posted, so didFinishedEnumPorts is not
				// called.
				if (bScanning && timerThread == Thread.currentThread())
				{	
			        Message msg = new Message();
			        msg.what = ACSUTILITY_SCAN_TIMEOUT_MSG;
			        handler.sendMessage(msg);
				}
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
    	
    }
    
    /**
     * When no port is open the check stops at mIsPortOpen, so currentPort is never read.
     */
    public boolean isPortOpen(blePort port)
    {
    	return mIsPortOpen && port._device.equals(currentPort._device);
    }
    
    /**
     * Skips unnamed devices and removes duplicates by address. Every other device is stored, but
     * only "TWJ" and "TPJY" are reported to the callback.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() 
    {   
    	@Override 
    	public void onLeScan(BluetoothDevice device, int rssi,byte[] scanRecord) 
    	{   

    		Log.d(tag, "onScanResult() - deviceName = " + device.getName() + ", rssi=" + rssi + ",lengthOfScanRecord is : " + scanRecord.length + ",address : " + device.getAddress());
            if (device.getName() == null)
            {
            	return;
            } 		        
            
    		if (checkAddressExist(device) == false)
    		{
    			if (ports == null)
    			{
    				ports = new ArrayList<blePort>();
    			}
    			Log.d(tag,"==== new Port add here ====");
    		    blePort newPort = new blePort(device);
                ports.add(newPort);    
                if(device.getName().equals("TWJ") || device.getName().equals("TPJY")){
                	if (userCallback != null) userCallback.didFoundPort(newPort);
                }
    		}    		
    	}
    };
    
    /**
     * Clearing bScanning also makes the pending ScanTimer skip its timeout message.
     */
    public void stopEnum()
    {
        bScanning = false;
        mBtAdapter.stopLeScan(mLeScanCallback);        
    }

    /**
     * The result comes later as eventHandler events (connected or no serial), not as a return
     * value.
     */
    public void openPort(blePort port)
    {
    	if (mService != null && port != null)
    	{
    		currentPort = port;
    		mService.connect(port._device.getAddress());
    	}
    	else
    	{
    		Log.e(tag,"ACSUtilityService or port is null!");
    	}
    }
    /**
     * Same as openPort, but wraps a raw device that need not come from a scan.
     */
    public void openport(BluetoothDevice bluetoothDevice)
    {
    	if (mService != null && bluetoothDevice != null)
    	{
    		currentPort = new blePort(bluetoothDevice);
    		mService.connect(bluetoothDevice.getAddress());
    	}
    	else
    	{
    		Log.e(tag,"ACSUtilityService or port is null!");
    	}
    }

    /**
     * didClosePort is reported when the service sends EVENT_DISCONNECTED.
     */
    public void closePort()
    {
      mService.disconnect();
    }

    /**
     * 40 bytes, holding two 20-byte chunks of one split measurement frame.
     */
    private byte[] recvpack;
    
    private boolean writePort(byte[] value)
    {
    	if (value == null || mIsPortOpen == false)
    	{
    		Log.e(tag,"Write port failed...value is null...");
    		return false;
    	}
        return mService.writePort(value);
    }
    
    

    /**
     * The event handler is removed before unbinding so no late events arrive, and didClosePort is
     * reported directly, not through an event.
     */
    public void closeACSUtility()
    {
    	mService.close();
    	mService.removeEventHandler();
    	context.unbindService(conn);
    	Intent gattServiceIntent = new Intent();
        gattServiceIntent.setClass(context, ACSUtilityService.class);
    	context.stopService(gattServiceIntent);
    	mIsPortOpen = false;
    	userCallback.didClosePort(currentPort);
    }    
    
    /**
     * Compares MAC address strings one port at a time; a null list counts as not found.
     */
    private Boolean checkAddressExist(BluetoothDevice device)
    {
    	Boolean isExist = false;
    	if (ports == null)
    	{
    		return false;
    	}
    	for(blePort port : ports)
    	{
    		if (port._device.getAddress().equals(device.getAddress()))
    		{
    			isExist = true;
    			break;
    		} 		
    	}	
    	return isExist;
    }
    
    private final static int ACSUTILITY_SCAN_TIMEOUT_MSG = 0x01;
    
	/**
	 * Handles the scan timeout on the looper of the thread that built this object.
	 */
	Handler handler= new Handler(){
        public void handleMessage(android.os.Message msg)
        {
            switch(msg.what)
            {
	            case ACSUTILITY_SCAN_TIMEOUT_MSG:
	            {
	                Log.d(tag,"scan time out");
	                bScanning = false;
		            mBtAdapter.stopLeScan(mLeScanCallback);
		            if (userCallback != null)
		            {
		            	userCallback.didFinishedEnumPorts();
		            }
		            // numtime counts timeouts in a row that found no device. On the third it turns
		            // the adapter off, blocks this thread for one second and turns it back on,
		            // then resets the count.
		            if(ports==null||ports.size()<=0){// restart Bluetooth after three scans without any device
		            	numtime ++;
		            	if(numtime>=3){
		            		Log.i("tpatt","\u8bbe\u5907\u51fa\u73b0\u626b\u63cf\u9519\u8bef\uff0c\u91cd\u542f\u84dd\u7259\u8bbe\u5907");
		            		mBtAdapter.disable();

				            try{Thread.sleep(1000);}catch(Exception exc){}

			        		if(mBtAdapter != null)mBtAdapter.enable();
					        else{
							     bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	                             mBtAdapter = bluetoothManager.getAdapter();
						    }
			        		numtime = 0;
		            	}
		            }
		        }
                break;
            }
            super.handleMessage(msg);
        };
    };
    
    boolean issend = false;
    private int numtime = 0;

    private long senddate = 0;
    /**
     * Builds an 11-byte frame: start mark, type 0x0b, year modulo 100, month, day, hour, minute,
     * second and end mark. The packed time is kept in senddate to check the echo.
     */
    private void timeSyn(){
	   	Calendar c = Calendar.getInstance();
		byte year = (byte)(c.get(Calendar.YEAR)%100);
		//MONTH is 0-11
		byte month = (byte)(c.get(Calendar.MONTH)+1);
		byte day =(byte)c.get(Calendar.DAY_OF_MONTH);
		byte hour= (byte)c.get(Calendar.HOUR_OF_DAY);
		byte minute=(byte)c.get(Calendar.MINUTE);
		byte second=(byte)c.get(Calendar.SECOND);
		byte[] b = new byte[11];
		b[0] = (byte)0xd1;
        b[1] = (byte)0xd1;
        b[2] = (byte)0x0b;
        b[3] = year;
        b[4] = month;
        b[5] = day;
        b[6] = hour;
        b[7] = minute;
        b[8] = second;
        b[9] = (byte)0xd2;
        b[10] = (byte)0xd2;
        senddate = year << 10 | month << 8 | day << 6 | hour <<4 | minute <<2 | second;
        writePort(b);
    }
    /**
     * The device echoes this same 0x0b 0x5f 0x5b frame as its acknowledgement, which
     * packageAnalysis detects.
     */
    private void registDevice(){
    	byte[] r = new byte[7];
	    r[0] = (byte)0xd1;
        r[1] = (byte)0xd1;
        r[2] = (byte)0x0b;
        r[3] = (byte)0x5f;
        r[4] = (byte)0x5b;
        r[5] = (byte)0xd2;
        r[6] = (byte)0xd2;
        writePort(r);
    }

    /**
     * Public frame with 0x4f 0x4b in place of the registration bytes; nothing in this class sends
     * it by itself.
     */
    public void responeDevice(){
    	byte[] b = new byte[7];
	    b[0] = (byte)0xd1;
        b[1] = (byte)0xd1;
        b[2] = (byte)0x0b;
        b[3] = (byte)0x4f;
        b[4] = (byte)0x4b;
        b[5] = (byte)0xd2;
        b[6] = (byte)0xd2;
        writePort(b);
    }
    
    private Handler mHandler = new Handler();
    /**
     * Runs once per postDelayed call and does not repost itself, so each handshake is resent only
     * once.
     */
    Runnable resendRegistration = new Runnable() {
		public void run() {
			registDevice();
		}
	};
	Runnable resendTimeSync = new Runnable() {
		public void run() {
			timeSyn();
		}
	};

    /**
     * Sends a fixed six-byte command with neither the 0xd1 start mark nor the 0xd2 end mark; any
     * reply arrives through EVENT_DATA.
     */
    public void deviceversion(){
        byte[] b = new byte[6];
        b[0] = (byte)0xAA;
        b[1] = (byte)0x01;
        b[2] = (byte)0x03;
        b[3] = (byte)0x05;
        b[4] = (byte)0x00;
        b[5] = (byte)0x4D;
        writePort(b);
    }

}
