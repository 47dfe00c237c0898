package stubs;

// Stand-in for the door lock's firmware-upgrade (SUOTA) GATT service.

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

/**
 * The lock stand-in (FakeLock)
 * offers {@link #getService()} among its discoverable services and hands every characteristic write
 * to {@link #onWrite}; answers go back as notifications on the status characteristic.
 *
 * Protocol: MEM_DEV 0x13xxxxxx (SPI image, bank in the low byte) starts an upload (status 0x10);
 * PATCH_LEN sets the block size; PATCH_DATA chunks fill a block, a full block is answered 0x02;
 * MEM_DEV 0xFE000000 ends: the lock checks the image and answers 0x02, or 0x04 (checksum) or
 * 0x05 (size); MEM_DEV 0xFD000000 reboots into the checked image and drops the connection.
 *
 * Image accepted: a 64-byte header (0x70 0x51, valid flag, image id, code size uint32 LE,
 * CRC32 of the code uint32 LE, version as ASCII digits in bytes 12..27, NUL padded), the code,
 * then one byte, the XOR of everything before it (added by the phone).
 */
public class FakeLockSuota {
    public static final UUID SERVICE = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    public static final UUID MEM_DEV = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    public static final UUID GPIO_MAP = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651");
    public static final UUID MEM_INFO = UUID.fromString("6c53db25-47a1-45fe-a022-7c92fb334fd4");
    public static final UUID PATCH_LEN = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
    public static final UUID PATCH_DATA = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
    public static final UUID SERV_STATUS = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final int IMG_STARTED = 0x10;
    static final int CMP_OK = 0x02;
    static final int CRC_ERR = 0x04;
    static final int SIZE_ERR = 0x05;
    static final int HEADER_SIZE = 64;

    private final BluetoothGattService service;
    private ByteArrayOutputStream received;
    private ByteArrayOutputStream block = new ByteArrayOutputStream();
    private int patchLen;
    private byte[] checkedImage;
    private byte[] image;
    private Integer firmwareVersion;

    public FakeLockSuota() {
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int props = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        int perms = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        for (UUID uuid : new UUID[] {MEM_DEV, GPIO_MAP, MEM_INFO, PATCH_LEN, PATCH_DATA}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid, props, perms));
        }
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(SERV_STATUS,
                props | BluetoothGattCharacteristic.PROPERTY_NOTIFY, perms);
        status.addDescriptor(new BluetoothGattDescriptor(CCC, perms));
        service.addCharacteristic(status);
    }

    public BluetoothGattService getService() {
        return service;
    }

    /** The version of the image the lock runs after a successful upgrade; null before any. */
    public Integer getFirmwareVersion() {
        return firmwareVersion;
    }

    /** The image the lock runs (header and code, without the phone's XOR byte); null before any. */
    public byte[] getImage() {
        return image;
    }

    /**
     * Takes a write the app made on this service.
     * @return false when the characteristic is not one of this service's
     */
    public boolean onWrite(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic c) {
        if (c.getService() != service) {
            return false;
        }
        byte[] value = c.getValue();
        UUID uuid = c.getUuid();
        if (MEM_DEV.equals(uuid)) {
            int cmd = (value[3] & 0xff);
            if (cmd == 0x13 || cmd == 0x12) {
                received = new ByteArrayOutputStream();
                block.reset();
                checkedImage = null;
                notifyStatus(gatt, app, IMG_STARTED);
            } else if (cmd == 0xfe && received != null) {
                notifyStatus(gatt, app, check(received.toByteArray()));
            } else if (cmd == 0xfd && checkedImage != null) {
                image = checkedImage;
                firmwareVersion = Integer.valueOf(new String(image, 12, 16, StandardCharsets.US_ASCII).trim());
                received = null;
                checkedImage = null;
                shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
            }
        } else if (PATCH_LEN.equals(uuid)) {
            patchLen = (value[0] & 0xff) | ((value[1] & 0xff) << 8);
        } else if (PATCH_DATA.equals(uuid) && received != null) {
            block.write(value, 0, value.length);
            if (block.size() > patchLen) {
                notifyStatus(gatt, app, SIZE_ERR);
                received = null;
            } else if (block.size() == patchLen) {
                received.write(block.toByteArray(), 0, patchLen);
                block.reset();
                notifyStatus(gatt, app, CMP_OK);
            }
        }
        return true;
    }

    /** Checks the uploaded bytes; keeps the image for the reboot when they pass. */
    private int check(byte[] data) {
        byte xor = 0;
        for (byte b : data) {
            xor ^= b;
        }
        if (data.length < HEADER_SIZE + 1 || data[0] != 0x70 || data[1] != 0x51) {
            return SIZE_ERR;
        }
        ByteBuffer header = ByteBuffer.wrap(data, 0, HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        long codeSize = header.getInt(4) & 0xffffffffL;
        if (data.length != HEADER_SIZE + codeSize + 1) {
            return SIZE_ERR;
        }
        CRC32 crc = new CRC32();
        crc.update(data, HEADER_SIZE, (int) codeSize);
        if (xor != 0 || crc.getValue() != (header.getInt(8) & 0xffffffffL)) {
            return CRC_ERR;
        }
        checkedImage = new byte[data.length - 1];
        System.arraycopy(data, 0, checkedImage, 0, checkedImage.length);
        return CMP_OK;
    }

    private void notifyStatus(BluetoothGatt gatt, BluetoothGattCallback app, int status) {
        BluetoothGattCharacteristic c = service.getCharacteristic(SERV_STATUS);
        c.setValue(new byte[] {(byte) status});
        app.onCharacteristicChanged(gatt, c);
    }
}
