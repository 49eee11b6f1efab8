/*
 * Each native method of Charger is turned into a call on the current ChargerDevice, and the result
 * goes back through a callback. The callback is called by reflection on the real Charger object,
 * with an int, a byte array, or a count plus a byte array. Start... methods only pass data to the
 * device. Their matching Finish... call fires the callback. File-list and label reads give the
 * records' byte length as the count. Both file-read finishes answer ChargerDevice.OK without
 * asking the device.
 */
package com.dorvino.neptu.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host stand-in (not the app's code) for libdorvino-charger, the native library of
 * com.dorvino.charger.Charger: a Robolectric shadow of the natives the app calls. Each hands its
 * 512-byte block to {@link ChargerDevice} and fires the callback the app expects, from inside the
 * call (Charger and ChargerOperationService are reentrant).
 */
@Implements(className = "com.dorvino.charger.Charger")
public class ShadowCharger {

    @RealObject
    private Object charger;

    private static ChargerDevice device() {
        return ChargerDevice.current();
    }

    private void answer(String callback, int result) {
        ReflectionHelpers.callInstanceMethod(charger, callback, ClassParameter.from(int.class, result));
    }

    private void answer(String callback, byte[] result) {
        ReflectionHelpers.callInstanceMethod(charger, callback, ClassParameter.from(byte[].class, result));
    }

    private void answer(String callback, int first, byte[] result) {
        ReflectionHelpers.callInstanceMethod(charger, callback,
                ClassParameter.from(int.class, first), ClassParameter.from(byte[].class, result));
    }

    @Implementation
    protected boolean IsValidSignature(String sign) {
        return device().isValidSignature(sign);
    }

    @Implementation
    protected boolean checkPinMatch(int pin) {
        return device().isPin(pin);
    }

    /** The device takes no part in the key exchange: result 2 tells the app to bypass the crypto. */
    @Implementation
    protected void exchangePublicKey(byte[] data) {
        answer("onExchangePublicKeyCompleted", 2, new byte[512]);
    }

    /** No exchange took place, so no token matches. */
    @Implementation
    protected boolean peerAuth(byte[] token) {
        return false;
    }

    @Implementation
    protected void ReadProperty() {
        answer("onReadPropertyCompleted", device().property());
    }

    @Implementation
    protected void ReadBatteryLevel() {
        answer("onReadBatteryLevelCompleted", device().battery());
    }

    @Implementation
    protected void Clear() {
        answer("onClearDataCompleted", device().clear());
    }

    @Implementation
    protected void ReadMeta() {
        answer("onReadMetaCompleted", device().records("meta"));
    }

    @Implementation
    protected void WriteMeta(byte[] data) {
        answer("onWriteMetaCompleted", device().writeMeta(data));
    }

    @Implementation
    protected void ReadFileList(byte[] data) {
        byte[] records = device().records("files");
        answer("onReadFileListCompleted", records.length, records);
    }

    @Implementation
    protected void StartWritePartialFile(byte[] data) {
        device().startWrite(data);
    }

    @Implementation
    protected void FinishWriteFile() {
        answer("onWriteFileCompleted", device().finishWrite());
    }

    @Implementation
    protected void WriteFileProperty(byte[] data) {
        answer("onWriteFilePropertyCompleted", device().writeFileProperty(data));
    }

    @Implementation
    protected void DeleteFile(byte[] data) {
        answer("onDeleteFileCompleted", device().deleteFile(data));
    }

    @Implementation
    protected void StartReadPartialFile(byte[] data) {
        device().startRead(data);
    }

    @Implementation
    protected void FinishReadFile() {
        answer("onReadFileCompleted", ChargerDevice.OK);
    }

    /** The app reads the blocks itself inside this callback; the device is already sending them. */
    @Implementation
    protected void FinishReadFileForStreaming() {
        answer("OnReadFileStreamingCompeleted", ChargerDevice.OK);
    }

    @Implementation
    protected void ReadFileLabel(byte[] data) {
        byte[] records = device().records("labels");
        answer("onReadFileLabelCompleted", records.length, records);
    }

    @Implementation
    protected void StartWriteOneFileLabel(byte[] data) {
        device().startLabel(data);
    }

    @Implementation
    protected void FinishWriteOneFileLabel() {
        answer("onWriteOneFileLabelCompleted", device().finishLabel());
    }

    @Implementation
    protected void ChangeFileLabel(byte[] data) {
        answer("onChangeFileLabelCompleted", device().changeLabel(data));
    }

    @Implementation
    protected void DeleteFileLabel(byte[] data) {
        answer("onDeleteFileLabelCompleted", device().deleteLabel(data));
    }

    @Implementation
    protected void SetAdkDescription(byte[] data) {
        answer("onSetAdkDescriptionCompleted", device().setAdk(data));
    }

    @Implementation
    protected void WriteDateSafePassword(byte[] data) {
        answer("onWriteDateSafePasswordCompleted", device().writePassword(data));
    }

    @Implementation
    protected void VerifySafePassword(byte[] data) {
        answer("onVerifySafePasswordCompleted", device().verifyPassword(data));
    }

    @Implementation
    protected void CheckPasswordIsSet() {
        answer("onCheckPasswordIsSetCompleted", device().passwordIsSet());
    }

    @Implementation
    protected void StartUpgrade(byte[] data) {
        device().startUpgrade(data);
    }

    @Implementation
    protected void FinishUpgrade() {
        answer("onUpgradeCompleted", device().finishUpgrade());
    }
}
