/*
 * Drives a Bluetooth LE blood pressure monitor through a callback object that a BleDevice holds
 * together with the device name and the blood pressure service UUID. When services are discovered,
 * the code enables notifications or indications on the command, measurement and cuff
 * characteristics through a queue that writes one descriptor at a time. It also starts a timer
 * that keeps writing a packet built from the sum of the MAC address bytes until the monitor
 * answers CC 4F 4B. Incoming values are decoded in onUpdateValueForCharacteristic: a full
 * measurement goes to the manager callback and is acknowledged with a fixed write, cuff pressure
 * is only logged, and an accepted reply sets the flag that stops the timer.
 */
package com.meldarix.bloodpressure;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.meldarix.api.BleDevice;
import com.meldarix.api.BleDeviceCallback;
import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.BloodPressureData;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class GSH_862BLEDevice {
	
	private static String TAG ="GSH_862B";		//for debug info
	/**
	 * Passed to BleDevice below as the device name, alongside the blood pressure service UUID.
	 */
	private static String strName = "GSH_862B";//指定device名稱


	private BluetoothGatt m_bleGatt;
	private BluetoothGattCharacteristic m_Characteristic_Firmware;
	private BluetoothGattCharacteristic m_Characteristic_BP_INDICATE;
	private BluetoothGattCharacteristic m_Characteristic_CMD_WRITE;
	private BluetoothGattCharacteristic m_Characteristic_BP_CUFF;

	private Timer timer_password = new Timer();
	private Timer timer_FWversion = new Timer();
	private Timer timer_Indicate = new Timer();
	private Timer timer_CUFF_Notify = new Timer();
	private Timer timer_CMD_Notify = new Timer();
	private boolean s_write = false;
	/**
	 * The flag belongs to each instance and is read by the timer thread.
	 */
	private volatile boolean b_got_password_reply = false;
	/**
	 * Static, so every instance shares it; it is reset to 0 before each sum, otherwise sums from
	 * earlier connections would pile up. With six bytes of at most 255 it stays within 0 to 1530.
	 */
	public static int mac_summary = 0;
	public static String mac_string_save[] = new String[6];

	protected static final UUID UUID_BP_SERVICE = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");	
	private static final UUID UUID_BP_INDICATE_CHARACTERISTIC = UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb");//血壓計測量數值(收縮,舒張 脈搏)
	private static final UUID UUID_BP_COMMAND_CHARACTERISTIC = UUID.fromString("00002A49-0000-1000-8000-00805f9b34fb");//血壓計反饋指令(0xCC4F4B)
	private static final UUID UUID_BP_CUFF_CHARACTERISTIC = UUID.fromString("00002A36-0000-1000-8000-00805f9b34fb");//血壓計打氣壓力即時數值
	private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_DIS_FIRMWARE_VERSION_CHARACTERISTIC = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");//血壓計韌體FW版本

	protected static final UUID UUID_BP_CMD_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");	
	private static final UUID UUID_BP_CMD_WRITE_CHARACTERISTIC = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");//量測前需把血壓計MAC位址總和以UUID_BP_CMD_WRITE_CHARACTERISTIC 方式寫入血壓計 來進行驗證
	private static final UUID UUID_BP_CMD_NOTIFY_CHARACTERISTIC = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");//血壓計回應驗證結果(CC4F4B)由Notify 方式回應
	
	/**
	 * Capacity of the descriptor queue: at most eight descriptors can be pending at once, and
	 * discovery adds one per matching characteristic.
	 */
	private static int writeDescriptorQueueAmount = 8;
	/**
	 * Number of pending descriptors, which is also the next free slot; entries always sit packed
	 * from index 0.
	 */
	private int writeDescriptorQueueIdx =0; 
	private BluetoothGattDescriptor[] m_descriptor_Queue = new BluetoothGattDescriptor[writeDescriptorQueueAmount];

	private static int readCharacteristicQueueAmount = 8;
	private int ReadCharacteristicQueueIdx =0; 
	private BluetoothGattCharacteristic[] m_readCharacteristic_Queue = new BluetoothGattCharacteristic[readCharacteristicQueueAmount];
	
	/**
	 * Receives GATT events for this device and routes them to the discovery, decoding and
	 * queue-draining code in this class.
	 */
	protected BleDeviceCallback.bleDeviceCallback mBleDeviceCallback = new BleDeviceCallback.bleDeviceCallback() {
		
		// override from BleDeviceCallback.bleDeviceCallback
		// callback from discoverServices in GATT
		@Override
		public void onDiscoverCharacteristicsForService(BluetoothGatt m_bleGatt, BluetoothDevice bluetoothDevice, List<BluetoothGattService> serviceList) {
			check_Service_and_Characteristic(m_bleGatt,serviceList);
		}
		

		// override from BleDeviceCallback.bleDeviceCallback
		// this part is callback, when you receiving data from a device actively
		// such as : device update status, key pressed, ..etc.
		@Override
		public void onUpdateValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattCharacteristic c, BleManagerCallback callback) {
			Log.d(TAG, c.getUuid().toString());

			// A characteristic with no value is ignored before any UUID check.
			byte[] dataArray = c.getValue();
			if (dataArray == null) {
				return;
			}	

			if (UUID_BP_INDICATE_CHARACTERISTIC.equals(c.getUuid())) {				
				if (dataArray != null) {
					// Only a 12-byte indication is treated as a full reading; other lengths are
					// dropped silently.
					if (dataArray.length == 12) {		
											
						Integer valueHigh = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
						Integer valueLow = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
						Integer valueHigh2 = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
						Integer valueLow2 = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
						Integer valueHigh3 = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
						Integer valueLow3 = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
						Integer valueCheckPulseRateRange = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10);
						
						// Each value is read high byte first. Example: bytes 1 to 4 are 00 78 00
						// 50 and bytes 7 to 8 are 00 48, giving sys 120, dia 80 and HR 72.
						int value = (valueHigh << 8) + valueLow;
						int value2 = (valueHigh2 << 8) + valueLow2;
						int value3 = (valueHigh3 << 8) + valueLow3;
						int pulseRateRangeFlag = 0;
						// Byte 10 equal to 4 sets the flag to 1; any other value, such as 0 or 5,
						// gives 0.
						if (valueCheckPulseRateRange==4) {
							pulseRateRangeFlag = 1;
						} else {
							pulseRateRangeFlag = 0;
						}
						
						Log.d(TAG, "sys =" + value +",dia =" + value2 +",HR =" + value3);
						BloodPressureData bloodPressureData = new BloodPressureData(value, value2, value3, pulseRateRangeFlag);
						callback.doReceiveBloodPressureMeasurementData(device, bloodPressureData);
						Log.d(TAG, "callback ReceiveBloodPressureMeasurementData");
						
						// After each reading, writes A0 4F 4B 0A to the command characteristic.
						// This relies on discovery having stored that characteristic in
						// m_Characteristic_CMD_WRITE.
						byte btAryTemp[] = new byte[4];		
						btAryTemp[0]=(byte)0xa0;
						btAryTemp[1]=(byte)0x4f;
						btAryTemp[2]=(byte)0x4b;
						btAryTemp[3]=(byte)0x0a;
						m_Characteristic_CMD_WRITE.setValue(btAryTemp);
						gatt.writeCharacteristic(m_Characteristic_CMD_WRITE);
						
					}
				}
			}else if (UUID_BP_CUFF_CHARACTERISTIC.equals(c.getUuid())) {				
				// The flags byte is read but not used; bytes 1 and 2 give the pressure, so 00 B4
				// logs 180 mmHg. It is never passed to the callback.
				if (dataArray.length == 3) {
					Integer flags = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					Integer valueHigh4 = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
					Integer valueLow4 = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
					int value4 = (valueHigh4 << 8) + valueLow4;
					Log.d(TAG+"_Cuff", "Cuff = "+ value4 +"mmHg");
				}
				
			}else if (UUID_BP_COMMAND_CHARACTERISTIC.equals(c.getUuid())) {				
				
				if (dataArray.length == 3) {
					
					Integer read_byte1 = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					Integer read_byte2 = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
					Integer read_byte3 = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

					// The same CC 4F 4B reply counts as accepted on this characteristic too, so
					// the password timer stops on either path.
					if (read_byte1==0xCC && read_byte2==0x4F && read_byte3==0x4B) {
						b_got_password_reply =true;						
					}
				}
				
			}else if (UUID_BP_CMD_NOTIFY_CHARACTERISTIC.equals(c.getUuid())) {				
				
				if (dataArray.length == 3) {
					
					Integer read_byte1 = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					Integer read_byte2 = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
					Integer read_byte3 = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

					// CC 55 AA is only logged; the flag stays false, so the timer keeps resending
					// the password packet.
					if (read_byte1==0xCC && read_byte2==0x4F && read_byte3==0x4B) {
						//CC4F4B
						b_got_password_reply =true;
						Log.d(TAG, "驗證成功!");
					}else if(read_byte1==0xCC && read_byte2==0x55 && read_byte3==0xAA){
						//CC 55 AA
						Log.d(TAG, "驗證錯誤!");					
					}
				}				
			}
		}
		
		// override from BleDeviceCallback.bleDeviceCallback
		@Override
		public void onConnectDevice(BluetoothDevice device) {
		}
		
		@Override
		public void onDisconnectDevice(BluetoothDevice device) {
			// Stops the password retries once the link is gone; a cancelled Timer cannot be
			// reused, so the field is cleared and rebuilt on the next discovery.
			if(timer_password!=null){
				timer_password.cancel();
				timer_password.purge();
				timer_password = null;
			}
		}
		
		
		@Override
		public void onReceiveCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BluetoothDevice device) {
			Log.d(TAG, "ReceiveCharacteristicWrite ="+characteristic.getUuid().toString());
			
		}
		

		// Each finished descriptor write starts the next queued one, so the descriptors are
		// written one after another rather than all at once.
		@Override
		public void onReceiveDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, BluetoothDevice device) {					
			onDescriptorWriteQueue();			
		}


		@Override
		public void onDiscoverDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
		}		
	};
	public BleDevice bleDevice = new BleDevice(strName, UUID_BP_SERVICE.toString(), mBleDeviceCallback);

	/**
	 * Walks the discovered services once, stores the GATT handle for later writes, queues the
	 * descriptor writes and arms the password timer.
	 */
	public void check_Service_and_Characteristic(BluetoothGatt gatt, List<BluetoothGattService> serviceList) {
		m_bleGatt = gatt;
		for(BluetoothGattService service : serviceList){
    		if (UUID_BP_CMD_SERVICE.equals(service.getUuid())) {
        		for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
    				if (UUID_BP_CMD_NOTIFY_CHARACTERISTIC.equals(characteristic.getUuid())) {
    					final BluetoothGattCharacteristic characteristic_CMD_NOTIFY = service.getCharacteristic(UUID_BP_CMD_NOTIFY_CHARACTERISTIC);
    					// setCharacteristicNotification only enables local delivery; the device
    					// itself starts sending only after its client configuration descriptor is
    					// written.
    					if(gatt.setCharacteristicNotification(characteristic_CMD_NOTIFY, true)) {
    						BluetoothGattDescriptor descriptor = characteristic_CMD_NOTIFY.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
    						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    						m_descriptor_Queue[writeDescriptorQueueIdx++] = descriptor;
    						// Only this branch starts a write directly; the descriptors queued in
    						// the blood pressure service wait until a completed write calls
    						// onDescriptorWriteQueue.
    						onDescriptorWriteQueue();
    					}
    				}
    				else if (UUID_BP_CMD_WRITE_CHARACTERISTIC.equals(characteristic.getUuid())) {

						// Cleared so the timer task resends the password on this connection
						// instead of stopping at once.
						b_got_password_reply = false;			
						GSH_862BLEDevice.mac_summary = 0;

	
						// Expects the usual six colon-separated hex pairs; each pair is parsed as
						// base 16 and added to the sum.
						mac_string_save = gatt.getDevice().getAddress().split(":");
						for(int i=0;i<6;i++){
							mac_summary += Integer.parseInt(mac_string_save[i], 16);
						}
						byte btAryTemp[] = new byte[3];
						btAryTemp[0]=(byte)0xcc;
						// The packet is CC followed by the sum high byte first; a sum of 0x02F5
						// gives CC 02 F5.
						btAryTemp[1]=(byte)((mac_summary & 0xff00)>>8);
						btAryTemp[2]=(byte)((mac_summary & 0xff));
						
						m_bleGatt = gatt;
						m_Characteristic_CMD_WRITE = characteristic;
						characteristic.setValue(btAryTemp);
						// A cancelled Timer cannot accept new tasks, so any earlier one is stopped
						// and a fresh Timer is created.
						if(timer_password!=null){ 
							timer_password.cancel();
							timer_password.purge();		 
							timer_password = null;
						}		
						try{
							timer_password = new Timer();
							// A TimerTask can be scheduled only once, so a new wrapper is made on
							// every discovery while the shared task holds the logic. The first
							// write happens after 2 seconds, then every 3 seconds.
							timer_password.schedule(new TimerTask(){
								public void run() {
									task.run();
								}
							},2000, 3000);
						}catch(java.lang.IllegalStateException e){

						}	
    					
    				}
    			}
    		}    		
    		else if (UUID_BP_SERVICE.equals(service.getUuid())) {
        		for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
        			Log.d("osk", "BPM charact uuid"+characteristic.getUuid());
    				if (UUID_BP_INDICATE_CHARACTERISTIC.equals(characteristic.getUuid())) {
    					final BluetoothGattCharacteristic characteristic_Indicate = service.getCharacteristic(UUID_BP_INDICATE_CHARACTERISTIC);
    					if(gatt.setCharacteristicNotification(characteristic_Indicate, true)) {
    						BluetoothGattDescriptor descriptor = characteristic_Indicate.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
    						// The measurement characteristic uses indications, which the device
    						// expects to be confirmed, unlike the notifications used for cuff
    						// pressure and commands.
    						descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    						m_descriptor_Queue[writeDescriptorQueueIdx++] = descriptor;
    					}
    				}
    				else if (UUID_BP_CUFF_CHARACTERISTIC.equals(characteristic.getUuid())) {
    					final BluetoothGattCharacteristic characteristic_CUFF = service.getCharacteristic(UUID_BP_CUFF_CHARACTERISTIC);
    					if(gatt.setCharacteristicNotification(characteristic_CUFF, true)) {
    						BluetoothGattDescriptor descriptor = characteristic_CUFF.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
    						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    						m_descriptor_Queue[writeDescriptorQueueIdx++] = descriptor;
    					}
    				}    				
    			}
    		}
		}		
	}
	
	public void onDescriptorWriteQueue() {
		if (writeDescriptorQueueIdx != 0) {			
			// Writes the head of the queue and drops it even if writeDescriptor returns false.
			// Example: queue A, B, C with count 3 becomes B, C with count 2 after A is sent.
			m_bleGatt.writeDescriptor(m_descriptor_Queue[0]);
			writeDescriptorQueueIdx--;
			// shift the remaining queued descriptors forward by one
			for (int i=0; i<writeDescriptorQueueAmount; i++) {
				// The last slot has no successor, so it is set to null.
				if (i < writeDescriptorQueueAmount - 1) {
					m_descriptor_Queue[i] = m_descriptor_Queue[i+1];
				}else {
					m_descriptor_Queue[i] = null;
				}				
			}			
		}
	}

	/**
	 * Shared retry logic, run on the timer thread through the wrapper. Once the reply flag is set
	 * it cancels the timer; until then each run resends whatever value the stored command
	 * characteristic holds.
	 */
	TimerTask task = new TimerTask(){
			public void run() {
			if(b_got_password_reply == true){

				if(timer_password!=null){	
					timer_password.cancel();
					timer_password.purge();		 			
					timer_password = null;
				}
					
			}else{
				// The return value is only logged; a rejected write is simply retried on the next
				// timer tick.
				boolean write = m_bleGatt.writeCharacteristic(m_Characteristic_CMD_WRITE);
				Log.d(TAG , "write = " + write);

			}

		}
	};	
	
}
