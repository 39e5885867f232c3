package golden.ble.bean;

import ble.core.protocol.base.ProtocolType;
import golden.ble.commom.DeviceType;

import java.util.ArrayList;
import java.util.List;

/**
 * The device models BleDeviceManager knows: for each, its model number, the five-character model
 * code it advertises, its device type and two-digit type code, its protocol and GATT service UUID
 * (lower case, as UUID.toString gives it).
 */
public class DeviceDataRegistry {
    private static final DeviceDataRegistry instance = new DeviceDataRegistry();

    private static final class Model {
        final String modelNumber;
        final String advertCode;
        final DeviceType type;
        final String typeCode;
        final ProtocolType protocol;
        final String serviceUuid;

        Model(String modelNumber, String advertCode, DeviceType type, String typeCode, ProtocolType protocol, String serviceUuid) {
            this.modelNumber = modelNumber;
            this.advertCode = advertCode;
            this.type = type;
            this.typeCode = typeCode;
            this.protocol = protocol;
            this.serviceUuid = serviceUuid;
        }
    }

    private final List<Model> models = new ArrayList<>();

    private DeviceDataRegistry() {
        models.add(new Model("405A0", "405A0", DeviceType.PEDOMETER, "04", ProtocolType.A2, "0000a200-0000-1000-8000-00805f9b34fb"));
        models.add(new Model("202B0", "202B0", DeviceType.FAT_SCALE, "02", ProtocolType.A2, "0000a210-0000-1000-8000-00805f9b34fb"));
        models.add(new Model("606G0", "606G0", DeviceType.GLUCOSE_METER, "06", ProtocolType.GLUCOSE_METER_PROTOCOL, "00001808-0000-1000-8000-00805f9b34fb"));
    }

    public static DeviceDataRegistry getInstance() {
        return instance;
    }

    public List<String> getServiceUuids(ProtocolType protocol) {
        List<String> uuids = new ArrayList<>();
        for (Model model : models) {
            if (model.protocol == protocol && !uuids.contains(model.serviceUuid)) {
                uuids.add(model.serviceUuid);
            }
        }
        return uuids;
    }

    /** The two-digit code of the type, or null for UNKNOWN. */
    public String getTypeCode(DeviceType type) {
        for (Model model : models) {
            if (model.type == type) {
                return model.typeCode;
            }
        }
        return null;
    }

    /** The service UUIDs of the models with the type code, or null when there are none. */
    public List<String> getServiceUuidsByTypeCode(String typeCode) {
        List<String> uuids = new ArrayList<>();
        for (Model model : models) {
            if (model.typeCode.equals(typeCode) && !uuids.contains(model.serviceUuid)) {
                uuids.add(model.serviceUuid);
            }
        }
        return uuids.isEmpty() ? null : uuids;
    }

    /** The model number advertised as the code, or null. */
    public String getModelByCode(String advertCode) {
        for (Model model : models) {
            if (model.advertCode.equals(advertCode)) {
                return model.modelNumber;
            }
        }
        return null;
    }

    public String getModelByServiceUuid(String serviceUuid) {
        for (Model model : models) {
            if (model.serviceUuid.equals(serviceUuid)) {
                return model.modelNumber;
            }
        }
        return null;
    }

    /** The type of the model, UNKNOWN when the model is not known. */
    public DeviceType getDeviceTypeByModel(String modelNumber) {
        for (Model model : models) {
            if (model.modelNumber.equals(modelNumber)) {
                return model.type;
            }
        }
        return DeviceType.UNKNOWN;
    }
}
