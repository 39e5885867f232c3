/*
 * Keeps one process-wide manager that drives Bluetooth low energy scanning, pairing, measurement
 * requests and a self-test of the phone's Bluetooth support. initialize must succeed first: it
 * sets initFlags, builds the BleConnector, the ProtocolCenter and a background result handler, and
 * nearly every public call returns false or null until then. Scan results reach
 * scanResultsCallback, and the package-level filters compare advertised service UUIDs against the
 * enableScanServiceUuids whitelist. A synchronized managerStatus gates work: scanning, pairing and
 * measuring start only from FREE. User info and alarm clocks are kept in maps keyed by device id
 * and sent to the ProtocolCenter before a measurement.
 */
package golden.ble.commom;

import ble.core.protocol.base.LogUtil;
import ble.core.protocol.base.ManagerStatus;
import ble.core.protocol.base.ProtocolCallback;
import ble.core.protocol.base.ProtocolCenter;
import ble.core.protocol.base.ProtocolQueues;
import ble.core.protocol.base.ProtocolType;
import ble.core.protocol.base.ScanResultsCallback;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import golden.ble.bean.DeviceDataRegistry;
import golden.ble.bean.GlucoseDeviceInfo;
import golden.ble.bean.LSDeviceInfo;
import golden.ble.bean.PedometerAlarmClock;
import golden.ble.bean.PedometerUserInfo;
import golden.ble.bean.SleepInfoDetail;
import golden.ble.bean.WeightData;
import golden.ble.bean.WeightUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.UUID;

/**
 * 蓝牙设备统一管理类
 */
public class BleDeviceManager {

	/**
	 * Created lazily by getInstance under the class lock and then reused for the life of the
	 * process.
	 */
	private static BleDeviceManager deviceManager;

	/**
	 * 设备管理回调
	 */
	DeviceManagerCallback deviceManagerCallback;

	/**
	 * Static, so every caller shares the context passed to the last successful initialize;
	 * BleConnector.init receives the same object.
	 */
	private static Context mAppContext;

	/**
	 * Also used as the arg2 value that makes sendHandlerMessage treat its object as an
	 * LSDeviceInfo, and passed with BLUETOOTH_SCAN_NORMAL to onScanFunction.
	 */
	private static final int DISCOVER_PAIR_DEVICE = 0;

	/**
	 * Reported with BLUETOOTH_SCAN_UNUSUAL when the scan function was already marked normal.
	 */
	private static final int NO_DISCOVER_PAIR_DEVICE = -1;

	/**
	 * Reported with BLUETOOTH_SCAN_UNUSUAL while isScanFunctionNormal is still false.
	 */
	private static final int SCAN_FUNCATION_ABNORMAL = 3;

	String currentTestDeviceAddress;

	/**
	 * 测试模式
	 */
	boolean isTestOperatingMode;

	// 是否扫描所有设备（初始化后默认为 true）
	private boolean isScanAllDevice;

	// 返回扫描结果标志
	boolean hasTestScanResults;

	// 扫描功能是否正常
	boolean isScanFunctionNormal;

	// 是否允许连接其他设备
	boolean isAllowConnectOtherDevice;
	
	// 是否正在扫描
	private boolean isScanning;

	/**
	 * Created in initialize; supplies the enabled and supported checks, starts and stops scans,
	 * and holds the self-test callback, which measurement and pairing calls reset to null.
	 */
	BleConnector bleConnectors;

	/**
	 * Registry taken from DeviceDataRegistry.getInstance in initialize; every type code, model and
	 * service UUID lookup in this class goes through it.
	 */
	DeviceDataRegistry lsDeviceData;

	/**
	 * 允许扫描的服务 UUID 列表
	 */
	private List enableScanServiceUuids;

	/**
	 * 蓝牙状态检测接口
	 */
	BluetoothStateListener bleStateListener;

	// 保存体重设备用户信息
	private Map weightUserInfoMap;

	// 保存计步设备用户信息
	private Map pedometerUserInfoMap;

	/**
	 * Alarm clocks keyed by device id; filled by setPedometerAlarmClock, read in
	 * getDeviceMeasurementData and cleared per device by removeProductUserInfo.
	 */
	private Map pedometerAlarmClockMap;

	/**
	 * Created in initialize with bleConnectors and protocolCallback; pairing, measurement, user
	 * info sending and task cancelling all go through it.
	 */
	private ProtocolCenter protocolCenter;

	/**
	 * Built at field initialization with this manager, so it exists before initialize and is
	 * handed to protocolCenter.init there.
	 */
	private ProtocolCallback protocolCallback = new ProtocolListener(this);

	/**
	 * Also built with this manager; the same object is passed to every startScan, both for normal
	 * scans and for the self-test scan.
	 */
	private ScanResultsCallback scanResultsCallback = new ScanResultListener(this);

	/**
	 * Reset to true at the start of each self-test and set to false by the first check that fails.
	 */
	private boolean isBleAvailable;

	/**
	 * 默认扫描模式为 BroadCastType.ALL
	 */
	private BroadCastType defaultBroadcastType;

	/**
	 * 默认扫描设备类型为unknown
	 */
	private DeviceType defaultDeviceType;

	/**
	 * States gathered by the self-test; replaced with a new list on each run, and
	 * addBluetoothState ignores calls while it is still null.
	 */
	private List bleStateList;

	/**
	 * 是否初始化成功
	 */
	private boolean initFlags;

	/** ResultsHandler 异步处理线程 */
	private HandlerThread resultHandlerThread;

	/** 扫描结果和测量数据信息的handler */
	Handler myResultsHandler;

	/**
	 * Null until initialize sets FREE; reads and writes both lock on this, so threads see one
	 * consistent value.
	 */
	private ManagerStatus managerStatus;

	// 保存测试设备的信息
	String tmepModelNumber;

	/**
	 * Set to "A2" by findDeviceByServiceUuid when a device matches.
	 */
	String tempProtocolType;

	/**
	 * Type looked up from the model bound to the first A2 service UUID seen by
	 * findDeviceByServiceUuid.
	 */
	DeviceType tempDeviceType;
	
	WeightData tempWeightData_A2;

	/**
	 * Private so that the only way to get an instance is getInstance.
	 */
	private BleDeviceManager() {
	}

	/**
	 * 获取单例
	 * 
	 * @return BleDeviceManager instance
	 */
	public static BleDeviceManager getInstance() {
		// Locking on the class object means two threads making the first call still create only
		// one manager.
		synchronized (BleDeviceManager.class) {
			if (deviceManager == null) {
				deviceManager = new BleDeviceManager();
			}
			return deviceManager;
		}
	}

	/**
	 * 扫描设备类型列表中添加所有设备类型 <br>
	 * Add all device type to device type list that to be scaned.<br>
	 * <b>说明：</b><br>
	 * 在调用startScanning()开始扫描前，调用此函数可让扫描列表包含所有类型设备。<br>
	 * 和addScanDeviceType(DeviceType)一样是在扫描设备类型列表中添加设备类型，区别在于前<br>
	 * 者允许你进行精细化的设置你想要扫描的设备类型，而后者则包含所有类型设备。
	 * <p>
	 * 
	 * @param isAdd
	 *            true to add,while otherwise is not
	 * @return whether the status is normal
	 */
	public boolean addAllScanDeviceType(boolean isAdd) {
		boolean isOk = false;
		// Requires a successful initialize, because enableScanServiceUuids is created there.
		if (this.initFlags && this.lsDeviceData != null) {
			if (isAdd) {
				// Clearing first means repeated calls leave exactly the A2 and glucose meter
				// UUIDs, with no duplicates and no earlier selection.
				this.enableScanServiceUuids.clear();
				this.enableScanServiceUuids.addAll(this.lsDeviceData
						.getServiceUuids(ProtocolType.A2));
				this.enableScanServiceUuids.addAll(this.lsDeviceData
						.getServiceUuids(ProtocolType.GLUCOSE_METER_PROTOCOL));
				this.isScanAllDevice = true;
				isOk = true;
			} else {
				// Turning scan-all off also empties the whitelist, so checkScanConditions rejects
				// every device until types are added again; the call still returns false.
				this.isScanAllDevice = false;
				this.enableScanServiceUuids.clear();
			}
		} else {
			LogUtil.log(this,
					"Failed to add all scan device type,error of initialize...",
					1);
		}
		return isOk;
	}

	/**
	 * 扫描设备类型列表中添加某一类型设备 <br>
	 * Add some device type to device type list that to be scaned. <br>
	 * <b>说明：</b><br>
	 * 在调用startScanning()开始扫描前，调用此函数可让扫描列表包含指定类型设备，可以调用多次<br>
	 * 以允许你进行精细化的设置你想要扫描的设备类型。
	 * <p>
	 * 
	 * @param type
	 *            device type，you can see in class DeviceType
	 * @return whether the status is normal
	 */
	public boolean addScanDeviceType(DeviceType type) {
		// Fails when type is UNKNOWN, is null, or initialize has not run.
		boolean isOk = true;
		if (this.initFlags && this.enableScanServiceUuids != null
				&& type != null && type != DeviceType.UNKNOWN) {
			// Turning off scan-all keeps calroviaDeviceFilters from replacing this selection with
			// every type.
			this.isScanAllDevice = false;
			// The type maps to a type code and the code maps to its service UUIDs; a null list
			// means the registry has nothing for that type.
			String deviceTypeCode = this.lsDeviceData.getTypeCode(type);
			List serviceList = this.lsDeviceData
					.getServiceUuidsByTypeCode(deviceTypeCode);
			if (serviceList != null) {
				// When every UUID of the type is already present nothing is added, so adding the
				// same type twice leaves the list unchanged.
				if (!this.enableScanServiceUuids.containsAll(serviceList)) {
					this.enableScanServiceUuids.addAll(serviceList);
				}

			} else {
				isOk = false;
				LogUtil.log(this,
						"Failed to add scan device type,error of device type("
								+ type + ")...", 1);
			}
		} else {
			isOk = false;
			LogUtil.log(this,
					"Failed to add scan device type,error of flag 1...",
					1);
		}
		return isOk;
	}

	/**
	 * 从扫描设备类型列表中删除某一类型设备
	 * <p>
	 * 
	 * @param type
	 *            device type，you can see in class DeviceType
	 * @return true if any service uuid was removed
	 */
	public boolean deleteScanDeviceType(DeviceType type) {
		// Returns true only if at least one UUID of the type was found and removed.
		boolean isOk = false;
		String errorMessage;
		if (this.initFlags && this.enableScanServiceUuids != null
				&& !this.enableScanServiceUuids.isEmpty() && type != null) {
			String deviceTypeCode = this.lsDeviceData.getTypeCode(type);
			List serviceList = this.lsDeviceData
					.getServiceUuidsByTypeCode(deviceTypeCode);
			if (serviceList != null && serviceList.size() > 0) {
				// List.remove(Object) drops one occurrence per UUID, and other types' UUIDs stay
				// in place.
				for (String serviceUuid : (List<String>) serviceList) {
					if (this.enableScanServiceUuids.contains(serviceUuid)) {
						this.enableScanServiceUuids.remove(serviceUuid);
						isOk = true;
					}
				}
				// Returns here without logging even when nothing was removed.
				return isOk;
			}
			// Reached when the registry has no UUIDs for the type; the else branch covers an
			// uninitialized manager, an empty whitelist or a null type.
			errorMessage = "Failed to delete scan device type,error of null...(";
		} else {
			errorMessage = "Failed to delete scan device type,error of empty...(";
		}
		// Both failure paths log once with the type and return false.
		LogUtil.log(this, errorMessage + type + ")", 1);
		return false;
	}

	/**
	 * 检测终端蓝牙状态 <br>
	 * Check the device bluetooth status.
	 * <p>
	 * 
	 * @param bluetoothListener
	 */
	public void checkTerminalBluetoothState(
			BluetoothStateListener bluetoothListener) {
		// Nothing happens without initialize or a listener; test mode is switched on before the
		// checks so later scan results are treated as part of the self-test.
		if (this.initFlags && bluetoothListener != null) {
			this.isTestOperatingMode = true;
			bleStateListener = bluetoothListener;
			checkTerminalBluetoothState();
		}
	}

	/**
	 * Unlike the self-test, runs all three checks without stopping and returns exactly three
	 * states. Example: SDK 21, BLE supported, Bluetooth off gives OS_SDK_VERSION_GREATER_THAN_18,
	 * SUPPORT_BLUETOOTH_LOW_ENERGY, BLUETOOTH_TURN_OFF.
	 */
	private List checkCurrentBluetoothState() {
		List bluetoothStates = new ArrayList();

		// SDK 18 itself falls into the "greater than 18" state because the test is strictly less
		// than 18.
		if (this.getSdkVersion() < 18) {
			bluetoothStates
					.add(BluetoothState.OS_SDK_VERSION_LESS_THAN_18);
		} else {
			bluetoothStates
					.add(BluetoothState.OS_SDK_VERSION_GREATER_THAN_18);
		}
		if (!isSupportBluetooth()) {
			bluetoothStates
					.add(BluetoothState.NOT_SUPPORT_BLUETOOTH_LOW_ENERGY);
		} else {
			bluetoothStates
					.add(BluetoothState.SUPPORT_BLUETOOTH_LOW_ENERGY);
		}
		if (!isOpenBluetooth()) {
			bluetoothStates.add(BluetoothState.BLUETOOTH_TURN_OFF);
		} else {
			bluetoothStates.add(BluetoothState.BLUETOOTH_TURN_ON);
		}

		return bluetoothStates;
	}

	/**
	 * 检测终端蓝牙状态 <br>
	 * Check the device bluetooth status.
	 */
	private void checkTerminalBluetoothState() {
		// Reset on each run so an earlier failed result does not carry over.
		isBleAvailable = true;
		bleStateList = new ArrayList();
		// 1. 系统版本检测
		if (this.getSdkVersion() < 18) {
			// A failing check calls the listener directly on the calling thread and returns, so
			// later checks and the scan test do not run.
			this.addBluetoothState(BluetoothState.OS_SDK_VERSION_LESS_THAN_18);
			isBleAvailable = false;
			bleStateListener.onOsVersion(
					BluetoothState.OS_SDK_VERSION_LESS_THAN_18,
					this.getSdkVersion());
			return;
		}
		// 2. 检测系统版本大于18
		this.addBluetoothState(BluetoothState.OS_SDK_VERSION_GREATER_THAN_18);
		// Passing checks go through the result handler. The SDK version is the arg2 here; being 18
		// or more, it never equals 0 or 1, so sendHandlerMessage takes its BluetoothState branch
		// (e.g. SDK 23 gives arg1 15, arg2 23).
		this.sendHandlerMessage(BluetoothState.OS_SDK_VERSION_GREATER_THAN_18,
				this.getSdkVersion());
		// 3. 检测蓝牙是否硬件支持
		if (!isSupportBluetooth()) {
			this.addBluetoothState(BluetoothState.NOT_SUPPORT_BLUETOOTH_LOW_ENERGY);
			isBleAvailable = false;
			bleStateListener
					.onLowEnergyFunction(BluetoothState.NOT_SUPPORT_BLUETOOTH_LOW_ENERGY);
			return;
		}
		this.addBluetoothState(BluetoothState.SUPPORT_BLUETOOTH_LOW_ENERGY);
		// An arg2 of 2 is chosen so sendHandlerMessage queues this as a BluetoothState message.
		this.sendHandlerMessage(BluetoothState.SUPPORT_BLUETOOTH_LOW_ENERGY, 2);
		if (!isOpenBluetooth()) {
			// 4. 检测是否已经打开蓝牙开关
			this.addBluetoothState(BluetoothState.BLUETOOTH_TURN_OFF);
			isBleAvailable = false;
			bleStateListener.onBluetoothEnabled(BluetoothState.BLUETOOTH_TURN_OFF);
			return;
		}
		this.addBluetoothState(BluetoothState.BLUETOOTH_TURN_ON);
		this.sendHandlerMessage(BluetoothState.BLUETOOTH_TURN_ON, 2);
		// 5. 检测扫描功能，连接功能
		if (isBleAvailable) {
			// Reached only after all three checks pass; starts the timed scan test with a
			// TestConnectCallback bound to this manager.
			this.testScanAndConnect(new TestConnectCallback(this));
		}
	}

	/**
	 * Skips duplicates so each state appears at most once per run.
	 */
	final void addBluetoothState(BluetoothState state) {
		if (this.bleStateList != null && !this.bleStateList.contains(state)) {
			this.bleStateList.add(state);
		}
	}

	/**
	 * Exact string match against the whitelist; an empty or null whitelist rejects every UUID.
	 * UUID.toString gives lowercase hex, so whitelist entries must be lowercase to match.
	 */
	private boolean checkScanConditions(String uuid) {
		boolean isOk = false;
		if (enableScanServiceUuids != null && !enableScanServiceUuids.isEmpty()) {
			Iterator iter = enableScanServiceUuids.iterator();
			while (iter.hasNext()) {
				String serviceUuid = (String) iter.next();
				if (serviceUuid.equals(uuid)) {
					isOk = true;
					break;
				}
			}
		}

		return isOk;
	}

	/**
	 * 计算基础代谢
	 */
	public double getBasalMetabolism(double firstMeasure, int firstOption,
			double secondMeasure, int secondOption) {
		// Delegates unchanged to BleDataUtils.estimateBoneDensity; no manager state is read, so
		// this and the other calculation wrappers below also work before initialize.
		return BleDataUtils.estimateBoneDensity(firstMeasure, firstOption,
				secondMeasure, secondOption);
	}

	/**
	 * 计算体脂率
	 */
	public double getBodyFatRateValue(double firstMeasure, double secondMeasure,
			double thirdMeasure, int firstOption, int secondOption,
			double fourthMeasure, int thirdOption) {
		// Passes the seven arguments to BleDataUtils.estimateBodyComposition in the same order.
		return BleDataUtils.estimateBodyComposition(firstMeasure, secondMeasure,
				thirdMeasure, firstOption, secondOption, fourthMeasure,
				thirdOption);
	}

	/**
	 * 计算水分
	 */
	public double getBodyWater(double firstMeasure, int firstOption,
			double secondMeasure, int secondOption) {
		// Delegates to BleDataUtils.estimateProteinMass with the arguments unchanged.
		return BleDataUtils.estimateProteinMass(firstMeasure, firstOption,
				secondMeasure, secondOption);
	}

	/**
	 * 计算骨量
	 */
	public double getBone(double measure, int option) {
		// Delegates to BleDataUtils.estimateBoneMass.
		return BleDataUtils.estimateBoneMass(measure, option);
	}

	/**
	 * 计算脂肪
	 */
	public double getFAT(double firstMeasure, int firstOption,
			double secondMeasure, int secondOption, int thirdOption) {
		// Delegates to BleDataUtils.estimateBodyWaterRate with all five arguments.
		return BleDataUtils.estimateBodyWaterRate(firstMeasure, firstOption,
				secondMeasure, secondOption, thirdOption);
	}

	/**
	 * 计算肌肉
	 */
	public double getMuscle(double firstMeasure, double secondMeasure,
			int option) {
		// Delegates to BleDataUtils.estimateMuscleMass.
		return BleDataUtils.estimateMuscleMass(firstMeasure, secondMeasure, option);
	}

	/**
	 * 按指定方式汇总睡眠与运动数据
	 * <p>
	 * 
	 * @return  return data : null is failed...
	 */
	public List getSleepAndExerciseInfo(List stepList,
			int classifyMode) {
		// A null or empty input gives null, not an empty list; the same rule holds for the other
		// summary methods below.
		List returnList = null;
		if (stepList != null && stepList.size() > 0) {
			returnList = BleDataUtils.buildSleepInfoByType(stepList,
					classifyMode);
		}
		return returnList;
	}

	/**
	 * 按时间范围汇总睡眠与运动数据
	 * <p>
	 * 
	 * @param startTimestamp
	 *            Start time of the data,unit of timestamp.
	 * @param endTimestamp
	 *            End time of the data,unit of timestamp.
	 * @param stepList
	 *            数据格式为list中存放StepInfo对象集合
	 * @return  return data : null is failed...
	 */
	public List getSleepAndExerciseInfo(long startTimestamp,
			long endTimestamp, List stepList) {
		List returnList = null;
		if (stepList != null && stepList.size() > 0) {
			returnList = BleDataUtils.buildSleepInfoInRange(startTimestamp,
					endTimestamp, stepList);
		}
		return returnList;
	}

	/**
	 * 根据数据列表获得睡眠详情
	 * <p>
	 * 
	 * @param infoList
	 * @return detail, null if the list is empty
	 */
	public SleepInfoDetail getDetailByInfoList(List infoList) {
		SleepInfoDetail detail = null;
		if (infoList != null && infoList.size() > 0) {
			detail = BleDataUtils.buildSleepInfoDetail(infoList);
		}
		return detail;
	}

	/**
	 * 根据指定类型汇总计步数据
	 * 
	 * <p>
	 * 
	 * @param classifyMode
	 *            -classification
	 * @return
	 */
	public List getStepInfo(List infoList, int classifyMode) {
		List returnList = null;
		if (infoList != null && infoList.size() > 0) {
			returnList = BleDataUtils.buildStepInfoByMode(infoList, classifyMode);
		}
		return returnList;
	}

	/**
	 * 获取蓝牙状态详细信息：系统版本、是否支持低功耗蓝牙、蓝牙是否打开
	 * 
	 * @return state list, null if not initialized
	 */
	public List getBluetoothStateDetails() {
		// Null before initialize; afterwards always the three states built by
		// checkCurrentBluetoothState.
		List bluetoothInfo = null;
		if (this.initFlags) {
			bluetoothInfo = this.checkCurrentBluetoothState();
		}
		return bluetoothInfo;
	}

	private ManagerStatus getLsBleManagerStatus() {
		// Locks on this, like setLsBleManagerStatus, so a status written on another thread is seen
		// here.
		synchronized (this) {
			return managerStatus;
		}

	}

	private int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Because of the unconditional break, only the first advertised UUID is examined; a match on a
	 * later UUID is never seen.
	 */
	final boolean glucoseDeviceFilter(String deviceAddress, List serviceUuids) {
		boolean isOk = false;
		// 只检查第一个服务 UUID
		if (serviceUuids != null && serviceUuids.size() > 0) {
			Iterator iter = serviceUuids.iterator();
			while (iter.hasNext()) {
				UUID proEntry = (UUID) iter.next();
				// 长度检验后取 UUID 第 4~8 位与 1808 比较
				if (proEntry.toString().length() >= 8
						&& proEntry.toString()
								.substring(4,
										8)
								.equals("1808"))
					isOk = this.checkScanConditions(proEntry.toString());

				break;
			}
		}
		return isOk;
	}

	/**
	 * True if any of the three maps has an entry for any device, not necessarily the device being
	 * measured.
	 */
	private boolean hasUserInfoToWrite() {
		boolean isHas = false;
		if (pedometerUserInfoMap != null && pedometerUserInfoMap.size() > 0) {
			isHas = true;
		} else if (weightUserInfoMap != null && weightUserInfoMap.size() > 0) {
			isHas = true;
		} else if (this.pedometerAlarmClockMap != null
				&& this.pedometerAlarmClockMap.size() > 0) {
			isHas = true;
		}
		return isHas;
	}

	/**
	 * Fires AllowConnectTimerTask once, 10 seconds after the self-test scan starts.
	 */
	private void initAllowConnectOtherDeviceTimer() {
		Timer allowConnectOtherDeviceTimer = new Timer();
		allowConnectOtherDeviceTimer.schedule(new AllowConnectTimerTask(this),
				10 * 1000);
	}

	/**
	 * Fires ReturnScanResultsTimerTask once, 30 seconds after the self-test scan starts.
	 */
	private void initReturnScanResultsTimer() {
		Timer returnScanResluts = new Timer();
		returnScanResluts
				.schedule(new ReturnScanResultsTimerTask(this), 30 * 1000);
	}

	/**
	 * initialize device manager.
	 * <p>
	 * 
	 * @param mainContext
	 *            Context Object
	 * @param callback
	 *            DeviceManagerCallback Object
	 * @return whether the status is normal
	 */
	public boolean initialize(Context mainContext,
			DeviceManagerCallback callback) {
		// 参数为空或系统版本低于18时初始化失败
		if (mainContext == null || callback == null
				|| this.getSdkVersion() < 18) {
			// Null arguments or an SDK below 18 leave initFlags false and log the SDK version.
			LogUtil.log(this,
					"Failed to initialize BleDeviceManager,sdk version-"
							+ this.getSdkVersion(), 1);
			this.initFlags = false;
		} else {
			// Status becomes FREE first, so scanning, pairing and measuring are allowed once
			// initialization finishes.
			this.setLsBleManagerStatus(ManagerStatus.FREE,
					"initialize...");
			mAppContext = mainContext;
			this.deviceManagerCallback = callback;
			this.defaultBroadcastType = BroadCastType.ALL;
			this.defaultDeviceType = DeviceType.UNKNOWN;
			// Scan-all is on by default, so calroviaDeviceFilters fills the whitelist with every
			// type on the first matching advertisement.
			this.isScanAllDevice = true;
			this.isScanning = false;
			this.isTestOperatingMode = false;
			this.lsDeviceData = DeviceDataRegistry.getInstance();
			// Whitelist and user info maps are recreated, so calling initialize again discards
			// earlier selections and stored user info.
			this.enableScanServiceUuids = new ArrayList();
			this.pedometerAlarmClockMap = new HashMap();
			this.weightUserInfoMap = new HashMap();
			this.pedometerUserInfoMap = new HashMap();
			// The connector must be initialized before protocolCenter.init, which receives it.
			bleConnectors = new BleConnector();
			bleConnectors.init(mAppContext);
			protocolCenter = new ProtocolCenter();
			protocolCenter.init(bleConnectors,
					this.protocolCallback);
			resultHandlerThread = new HandlerThread("ResultsHandler");
			// The thread must be started before getLooper, which returns null for a thread that
			// has not started; each initialize call starts another thread.
			resultHandlerThread.start();
			myResultsHandler = new ResultsHandler(this,
					resultHandlerThread.getLooper());
			// Set last, so the other methods only pass their initFlags checks once every
			// collaborator above exists.
			this.initFlags = true;
		}
		return initFlags;
	}

	/**
	 * 打断当前的操作任务，包括配对/接收数据/扫描，强制是指无论当前的外部状态如何，都打断当前操作。
	 * <p>
	 * 
	 * @return whether the status is normal
	 */
	public boolean interruptCurrentTask() {
		boolean isOk = false;
		if (this.initFlags && this.protocolCenter != null) {
			// Status goes to FREE even when no task was running, then any scan is stopped and the
			// protocol task is cancelled.
			this.setLsBleManagerStatus(ManagerStatus.FREE, "interruptCurrentTask...");
			if (isScanning) {
				this.stopScanning();
			}
			protocolCenter.cancelTask();
			isOk = true;
		}
		return isOk;
	}

	/**
	 * check whether ble is open now. <br>
	 * <b>建议：</b><br>
	 * 可在调用startScanning()开始扫描前调用此函数检查手机是否打开蓝牙
	 * <p>
	 * 
	 * @return true to open,while otherwise is not
	 */
	public boolean isOpenBluetooth() {
		boolean isOpen = false;
		if (this.initFlags && this.bleConnectors != null) {
			// False before initialize, whatever the real adapter state is.
			isOpen = this.bleConnectors.isBluetoothEnabled();
		}
		return isOpen;
	}

	/**
	 * check whether ble device is support or not. <br>
	 * <b>建议：</b><br>
	 * 可在调用startScanning()开始扫描前调用此函数检查手机硬件是否支持蓝牙功能
	 * <p>
	 * 
	 * @return true to support,while otherwise is not
	 */
	public boolean isSupportBluetooth() {
		boolean isOk = false;
		if (this.initFlags && this.bleConnectors != null) {
			isOk = this.bleConnectors.isBluetoothSupported();
		}
		return isOk;
	}

	/**
	 * reset callback of device manager. <br>
	 * <b>适用说明：</b><br>
	 * 如果需要切换DeviceManagerCallback回调接口，可调用此函数
	 * <p>
	 * 
	 * @param callback
	 * @return whether the status is normal
	 */
	public boolean setCallback(DeviceManagerCallback callback) {
		boolean isOk = false;
		if (callback != null) {
			// A null callback is rejected and the previous callback is kept; this works even
			// before initialize.
			this.deviceManagerCallback = callback;
			isOk = true;
		}
		return isOk;
	}

	/**
	 * Type codes "01" and "02" clear the weight user entry; "04" clears both the pedometer user
	 * and the alarm clock entries; any other code is ignored.
	 */
	final void removeProductUserInfo(String typeCode, String deviceId) {
		if (typeCode != null && typeCode.length() > 0 && deviceId != null
				&& deviceId.length() > 0) {
			if (typeCode.equals("02")
					|| typeCode.equals("01")) {
				if (!weightUserInfoMap.isEmpty()
						&& weightUserInfoMap.containsKey(deviceId)) {
					weightUserInfoMap.remove(deviceId);
				}
			} else if (typeCode.equals("04")) {
				if (!pedometerUserInfoMap.isEmpty()
						&& pedometerUserInfoMap.containsKey(deviceId)) {
					pedometerUserInfoMap.remove(deviceId);
				}
				if (!pedometerAlarmClockMap.isEmpty()
						&& pedometerAlarmClockMap.containsKey(deviceId)) {
					pedometerAlarmClockMap.remove(deviceId);
				}
			}
		}
	}

	/**
	 * save the ble device alarm information. <br>
	 * <b>适用说明：</b><br>
	 * 调用该接口保存一份该设备的闹钟数据，如果之前存在则删除旧的数据
	 * <p>
	 * 
	 * @param pedometerAlarmClock
	 *            PedometerAlarmClock Object
	 * @return whether the status is normal
	 */
	public boolean setPedometerAlarmClock(
			PedometerAlarmClock pedometerAlarmClock) {
		boolean isOk = false;
		if (pedometerAlarmClock != null && this.pedometerAlarmClockMap != null
				&& this.initFlags) {
			String deviceId = pedometerAlarmClock.getDeviceId();

			if (deviceId != null && deviceId.length() > 0) {
				// 之前未存在，则添加进去
				if (!this.pedometerAlarmClockMap
						.containsValue(pedometerAlarmClock)) {
					// A different object for the same device id replaces the old one, so at most
					// one alarm clock is kept per device.
					if (this.pedometerAlarmClockMap.containsKey(deviceId)) { // 存在旧的数据则移除
						this.pedometerAlarmClockMap.remove(deviceId);
					}
					this.pedometerAlarmClockMap
							.put(deviceId, pedometerAlarmClock);
				}
				isOk = true;
			} else if (this.protocolCenter != null) { // 发送
				this.protocolCenter.sendAlarmClock(pedometerAlarmClock);
				isOk = true;
			}

		}
		return isOk;
	}

	/**
	 * save the pedometer user information. <br>
	 * <b>适用说明：</b><br>
	 * 调用该接口保存一份该用户的信息数据，如果之前存在则删除旧的数据
	 * <p>
	 * 
	 * @param userInfo
	 *            PedometerUserInfo Object
	 * @return whether the status is normal
	 */
	public boolean setPedometerUerInfo(PedometerUserInfo userInfo) {
		boolean isOk = false;
		if (userInfo != null && this.pedometerUserInfoMap != null
				&& this.initFlags) {
			String deviceId = userInfo.getDeviceId();
			if (deviceId != null && deviceId.length() != 0) {
				// 之前未存在，则添加进去
				if (!this.pedometerUserInfoMap.containsValue(userInfo)) {
					if (this.pedometerUserInfoMap.containsKey(deviceId)) { // 存在旧的数据则移除
						this.pedometerUserInfoMap.remove(deviceId);
					}
					this.pedometerUserInfoMap.put(deviceId, userInfo);
				}
				isOk = true;
			} else if (this.protocolCenter != null) { // 发送
				this.protocolCenter.sendPedometerUserInfo(userInfo);
				isOk = true;
			}

		}

		return isOk;
	}

	/**
	 * set type of broadcast . <br>
	 * <b>适用说明：</b><br>
	 * 在调用startScanning()之前调用该接口设置所要扫描的广播类型，如果之前没有设置，则默认为BroadCastType.ALL
	 * <p>
	 * 
	 * @param broadCastType
	 *            BroadCastType Object
	 * @return whether the status is normal
	 */
	public boolean setScanBroadCastType(BroadCastType broadCastType) {
		boolean isOk = false;
		// No initFlags check; a value set before initialize is overwritten with ALL there.
		if (broadCastType != null) {
			this.defaultBroadcastType = broadCastType;
			isOk = true;
		}
		return isOk;
	}

	final void sendBluetoothState(BluetoothState bleStates, int bleStatesValue) {
		if (this.bleStateListener != null) {
			// Only the four passing states have callbacks; any other state and a null listener are
			// ignored.
			switch (bleStates) {
			case OS_SDK_VERSION_GREATER_THAN_18:
				bleStateListener.onOsVersion(bleStates, bleStatesValue);
				break;
			case SUPPORT_BLUETOOTH_LOW_ENERGY:
				bleStateListener.onLowEnergyFunction(bleStates);
				break;
			case BLUETOOTH_TURN_ON:
				bleStateListener.onBluetoothEnabled(bleStates);
				break;
			case BLUETOOTH_SCAN_NORMAL:
				bleStateListener.onScanFunction(bleStates,
						BleDeviceManager.DISCOVER_PAIR_DEVICE);
				break;
			}
		}
	}

	// arg2：0 为设备信息，1 为血糖仪信息，其他值时发送蓝牙状态
	final void sendHandlerMessage(Object obj, int arg2) {
		// arg2 selects the payload: 0 means LSDeviceInfo and 1 means GlucoseDeviceInfo, both
		// tagged arg1 2. Any other arg2 is queued with arg1 15 only if obj is a BluetoothState.
		// The casts throw ClassCastException if obj has another type.
		if (arg2 == DISCOVER_PAIR_DEVICE) {
			Message msg = myResultsHandler.obtainMessage();
			msg.obj = (LSDeviceInfo) obj;
			msg.arg1 = 2;
			msg.arg2 = arg2;
			myResultsHandler.sendMessage(msg);
		} else if (arg2 == 1) {
			Message msg = myResultsHandler.obtainMessage();
			msg.obj = (GlucoseDeviceInfo) obj;
			msg.arg1 = 2;
			msg.arg2 = arg2;
			myResultsHandler.sendMessage(msg);
		} else {
			if (obj instanceof BluetoothState) {
				Message msg = myResultsHandler.obtainMessage();
				msg.obj = (BluetoothState) obj;
				msg.arg1 = 15;
				msg.arg2 = arg2;
				myResultsHandler.sendMessage(msg);
			}
		}
	}

	final void setBluetoothState(BluetoothState bleStates, String bluetoothAddress) {
		this.addBluetoothState(bleStates);
		// An unusual scan stops scanning, then reports code 3 if the scan was never confirmed
		// normal, otherwise -1.
		if (bleStates == BluetoothState.BLUETOOTH_SCAN_UNUSUAL) {
			bleConnectors.stopScan(); // 停止扫描
			if (!this.isScanFunctionNormal) {
				bleStateListener
						.onScanFunction(
								BluetoothState.BLUETOOTH_SCAN_UNUSUAL,
								SCAN_FUNCATION_ABNORMAL);
			} else {
				bleStateListener.onScanFunction(bleStates,
						NO_DISCOVER_PAIR_DEVICE);
			}
		}

		if (bleStates == BluetoothState.BLUETOOTH_SCAN_NORMAL) {
			// A normal scan result is forwarded only when it came with a device address.
			if (bluetoothAddress != null) {
				sendHandlerMessage(BluetoothState.BLUETOOTH_SCAN_NORMAL, 2);
			}
		}
	}

	/**
	 * Save the ble device weight user information <br>
	 * <b>适用说明：</b><br>
	 * 调用该接口保存一份该用户的信息数据，如果之前存在则删除旧的数据
	 * <p>
	 * 
	 * @param weightUserInfo
	 * @return whether the status is normal
	 */
	public boolean setWeightUserInfo(WeightUserInfo weightUserInfo) {
		boolean isOk = false;
		if (this.initFlags && weightUserInfo != null
				&& this.weightUserInfoMap != null) {
			String deviceId = weightUserInfo.getDeviceId();

			if (deviceId != null && deviceId.length() != 0) {
				// 之前未存在，则添加进去
				if (!this.weightUserInfoMap.containsValue(weightUserInfo)) {
					if (this.weightUserInfoMap.containsKey(deviceId)) { // 存在旧的数据则移除
						this.weightUserInfoMap.remove(deviceId);
					}
					this.weightUserInfoMap.put(deviceId, weightUserInfo);
				}
				isOk = true;
			} else if (this.protocolCenter != null) { // 发送
				this.protocolCenter.sendWeightUserInfo(weightUserInfo);
				isOk = true;
			}

		}
		return isOk;

	}

	/**
	 * 设置管理器状态
	 * 
	 * @param status
	 * @param description
	 */
	final void setLsBleManagerStatus(ManagerStatus status, String description) {
		// The description argument is not stored; only the status is kept.
		synchronized (this) {
			this.managerStatus = status;
		}
	}

	/**
	 * Begin device scanning
	 * <p>
	 * 
	 * @return whether the status is normal
	 */
	public boolean startScanning() {
		boolean isOk = false;
		if (this.initFlags
				&& this.getLsBleManagerStatus() == ManagerStatus.FREE) {
			// 检测用户手机是否支持并打开了蓝牙设备
			if (this.isOpenBluetooth() && this.isSupportBluetooth()) {
				this.setLsBleManagerStatus(ManagerStatus.SEARCH_DEVICE,
						"startScanning...");
				LogUtil.log(BleDeviceManager.this,
						"successfully to start scan...", 3);
				// Leaving test mode and dropping the state listener stop self-test results from
				// going to the earlier listener.
				this.isScanning = true;
				this.isTestOperatingMode = false;
				this.bleStateListener = null;
				// Status is already SEARCH_DEVICE when startScan runs, and the result of startScan
				// is returned as is.
				isOk = this.bleConnectors.startScan(this.scanResultsCallback);
			}
		} else {
			LogUtil.log(BleDeviceManager.this, "Failed to start scan...",
					3);
			isOk = false;
		}
		return isOk;

	}

	/**
	 * Stop scanning device.
	 * <p>
	 * 
	 * @return whether the status is normal
	 */
	public boolean stopScanning() {
		boolean isOk = false;
		// Acts only while a scan started by this manager is running; otherwise it just clears the
		// flag and returns false.
		if (this.initFlags && this.isScanning) {
			this.setLsBleManagerStatus(ManagerStatus.FREE,
					"stopScanning");
			LogUtil.log(BleDeviceManager.this,
					"successfully to stop scan...", 3);
			this.isScanning = false;
			isOk = this.bleConnectors.stopScan();
		} else {
			this.isScanning = false;
			isOk = false;
		}
		return isOk;
	}

	/**
	 * 开始进行测量
	 * 
	 * @param deviceInfo
	 * 
	 * @return whether the status is normal
	 */
	public boolean getDeviceMeasurementData(LSDeviceInfo deviceInfo) {
		boolean isOk = false;
		if (this.initFlags
				&& this.getLsBleManagerStatus() == ManagerStatus.FREE) { // 空闲状态才可进行测量操作
			this.isTestOperatingMode = false;
			this.bleStateListener = null;
			this.bleConnectors.setTestCallback(null);
			if (deviceInfo != null && deviceInfo.getDeviceAddress() != null) {
				this.setLsBleManagerStatus(ManagerStatus.DATA_RECEIVE,
						"getDeviceMeasurementData-Nordvale");
				// 有待写入的用户信息时，先交给协议中心
				if (this.hasUserInfoToWrite()) {
					String deviceTypeCode = this.lsDeviceData
							.getTypeCode(deviceInfo.getDeviceType());
					if (deviceTypeCode != null && deviceTypeCode.length() > 0) {
						if (deviceTypeCode
								.equals("04")) {
							PedometerUserInfo pedometerUserInfo = (PedometerUserInfo) this.pedometerUserInfoMap
									.get(deviceInfo.getDeviceId());
							PedometerAlarmClock alarmClock = (PedometerAlarmClock) this.pedometerAlarmClockMap
									.get(deviceInfo.getDeviceId());
							this.protocolCenter.sendAlarmClock(alarmClock);
							this.protocolCenter
									.sendPedometerUserInfo(pedometerUserInfo);
						} else if (deviceTypeCode
								.equals("01")) {
							WeightUserInfo weightUserInfo = (WeightUserInfo) this.weightUserInfoMap
									.get(deviceInfo.getDeviceId());
							this.protocolCenter.sendWeightUserInfo(weightUserInfo);
						}
					}
				}
				String deviceAddress = deviceInfo.getDeviceAddress();
				// An "A2" queue is built with the protocol center's three handlers and tagged
				// DATA_RECEIVE, then passed to requestMeasurement together with the address.
				Queue taskQueue = ProtocolQueues
						.createQueue(
								"A2",
								deviceInfo,
								this.protocolCenter.getPrimaryHandler(),
								this.protocolCenter.getSecondaryHandler(),
								this.protocolCenter.getTertiaryHandler(),
								ManagerStatus.DATA_RECEIVE);
				this.protocolCenter.requestMeasurement(deviceInfo,
						deviceAddress, taskQueue);
				isOk = true;
			}
		}

		return isOk;
	}

	/**
	 * 获取GLUCOSE 测量数据
	 * 
	 * @param deviceInfo
	 * 
	 * @return whether the status is normal
	 */
	public boolean getDeviceMeasurementData(GlucoseDeviceInfo deviceInfo) {
		boolean isOk = false;
		if (this.initFlags
				&& this.getLsBleManagerStatus() == ManagerStatus.FREE) {
			this.isTestOperatingMode = false;
			this.bleStateListener = null;
			this.bleConnectors.setTestCallback(null);

			if (deviceInfo != null && deviceInfo.getDeviceAddress() != null) {
				this.setLsBleManagerStatus(ManagerStatus.DATA_RECEIVE,
						"getDeviceMeasurementData-Glucose");
				String deviceAddress = deviceInfo.getDeviceAddress();
				// The glucose queue takes no handlers, only the protocol name, the device and the
				// status.
				Queue taskQueue = ProtocolQueues.createGlucoseQueue(
						"GLUCOSE_METER_PROTOCOL",
						deviceInfo,
						ManagerStatus.DATA_RECEIVE);
				// requestMeasurement takes an LSDeviceInfo, so name, type and address are copied
				// into a new one; no other glucose fields are copied.
				LSDeviceInfo lsDeviceInfo = new LSDeviceInfo();
				lsDeviceInfo.setDeviceName(deviceInfo.getDeviceName());
				lsDeviceInfo.setDeviceType(deviceInfo.getDeviceType());
				lsDeviceInfo.setDeviceAddress(deviceAddress);
				this.protocolCenter.requestMeasurement(lsDeviceInfo,
						deviceAddress, taskQueue);
				isOk = true;
			}
		}

		return isOk;
	}

	/**
	 * 与设备进行配对
	 * 
	 * @param deviceInfo
	 * 
	 * @return whether the status is normal
	 */
	public boolean toPairDevice(LSDeviceInfo deviceInfo) {
		boolean isOk = false;
		if (this.initFlags
				&& this.getLsBleManagerStatus() == ManagerStatus.FREE) {
			// Like measurement, pairing first clears self-test state and then requires a device
			// with an address.
			this.isTestOperatingMode = false;
			this.bleStateListener = null;
			this.bleConnectors.setTestCallback(null);

			if (deviceInfo != null && deviceInfo.getDeviceAddress() != null) {
				this.setLsBleManagerStatus(ManagerStatus.PAIR_DEVICE,
						"toPairDevice");
				String deviceAddress = deviceInfo.getDeviceAddress();
				// Same "A2" queue as measurement but tagged PAIR_DEVICE, then handed to
				// pairDevice.
				Queue taskQueue = ProtocolQueues
						.createQueue(
								"A2",
								deviceInfo,
								this.protocolCenter.getPrimaryHandler(),
								this.protocolCenter.getSecondaryHandler(),
								this.protocolCenter.getTertiaryHandler(),
								ManagerStatus.PAIR_DEVICE);

				this.protocolCenter.pairDevice(deviceInfo, deviceAddress,
						taskQueue);
				isOk = true;
			}
		}
		return isOk;
	}

	/**
	 * ALL accepts any flag, NORMAL only '0' and PAIR only '1'. Example: with PAIR set, flag '0'
	 * returns false and flag '1' returns true.
	 */
	private boolean broadcastFilters(BroadCastType broadCastType,
			char broadFlag) {
		boolean isOk = false;
		if (broadCastType == BroadCastType.ALL) {
			isOk = true;
		} else if (broadCastType == BroadCastType.NORMAL
				&& broadFlag == '0') {
			isOk = true;
		} else if (broadCastType == BroadCastType.PAIR
				&& broadFlag == '1') {
			isOk = true;
		}
		return isOk;
	}

	final boolean calroviaDeviceFilters(String advertData, List serviceUuids) {
		boolean isOk = false;
		// Data shorter than 6 characters is rejected. Otherwise characters 1 to 5 are looked up as
		// a model code and character 0 is the broadcast flag.
		if (advertData != null && advertData.length() >= 6) {
			// tmepModelNumber is overwritten for every advertisement that long, even one the
			// broadcast filter then rejects.
			tmepModelNumber = this.lsDeviceData.getModelByCode(advertData
					.substring(1, 6)); // 获取对应的Model number
			char broadcastFlag = advertData.charAt(0); // 获得广播标识, '1' 为配对 '0' 为一般广播
			if (this.broadcastFilters(defaultBroadcastType, broadcastFlag)) {
				// With no device type set and scan-all on, the first passing advertisement fills
				// the whitelist with every type. Clearing isScanAllDevice afterwards makes this
				// happen once.
				if (defaultDeviceType == DeviceType.UNKNOWN
						&& this.isScanAllDevice) {
					this.addAllScanDeviceType(true);// 增加所有类型
					this.isScanAllDevice = false;
				}
				isOk = this.findDeviceByServiceUuid(serviceUuids);
			}
		}
		return isOk;

	}

	/**
	 * The first advertised UUID that belongs to the A2 set decides the result. It sets
	 * tempDeviceType and tempProtocolType before the whitelist check, so those fields change even
	 * when the device is then rejected.
	 */
	private boolean findDeviceByServiceUuid(List serviceUuids) {
		boolean isOk = false;
		if (serviceUuids != null && serviceUuids.size() > 0) {
			Iterator iter = serviceUuids.iterator();
			while (iter.hasNext()) {
				UUID pro = (UUID) iter.next();
				// 2代设备 判断是否支持该uuid,是否是a2蓝牙协议
				if (this.lsDeviceData.getServiceUuids(ProtocolType.A2)
						.contains(pro.toString())) {
					String modelNumber = this.lsDeviceData
							.getModelByServiceUuid(pro.toString());
					this.tempDeviceType = this.lsDeviceData
							.getDeviceTypeByModel(modelNumber);
					this.tempProtocolType = "A2";
					isOk = checkScanConditions(pro.toString()); // 判断是否为扫描列表中指定的设备
					break;
				}
			}
		}
		return isOk;
	}

	private String parseBleProtocolType(List serviceUuids) {
		String protocolType = null;
		if (serviceUuids != null && serviceUuids.size() > 0) {
			Iterator iter = serviceUuids.iterator();
			while (iter.hasNext()) {
				UUID pro = (UUID) iter.next();
				if (this.lsDeviceData.getServiceUuids(ProtocolType.A2)
						.contains(pro.toString())) { // 判断是否为2代协议
					protocolType = "A2";
					break;
				}
			}
		}
		return protocolType;
	}

	private void testScanAndConnect(ConnectCallback bleConnectCallback) {
		if (bleConnectCallback != null && this.bleConnectors != null) {
			// The test callback goes in before the scan starts, so the connector can report to it
			// from the first result.
			this.bleConnectors.setTestCallback(bleConnectCallback);
			// Flags are reset before startScan so results that arrive at once see the fresh values
			// rather than those of an earlier test.
			this.hasTestScanResults = false; // 重置该标示
			this.isScanFunctionNormal = false;
			this.isAllowConnectOtherDevice = false;
			this.bleConnectors.startScan(this.scanResultsCallback);
			// Both timers start after the scan; the results timer fires after 30 seconds and the
			// connect timer after 10 seconds.
			this.initReturnScanResultsTimer();
			this.initAllowConnectOtherDeviceTimer();
		}
	}
}
