/*
 * Changes one payload byte of the component file while keeping its trailing CRC32 valid, then
 * drives the firmware update, which must answer error 7015.
 */
package com.pririrex.ServicePlugin;

import static org.junit.Assert.assertTrue;


import org.apache.cordova.Bridge;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.zip.CRC32;

/** A firmware payload whose signature does not verify is not sent to the RF head */
@RunWith(RobolectricTestRunner.class)
public class FirmwareSignatureTest {
    @Rule
    public final NtpServerRule ntp = new NtpServerRule();

    @Test
    public void changedPayloadAnswers7015() throws Exception {
        // This is set before Bridge.start so that the head reports an older firmware minor and an
        // update is offered.
        Bridge.standInSetting("rfHeadFirmwareMinor", "0");
        Bridge bridge = Bridge.start();
        // one payload byte changed, the file's CRC32 made to match again
        File componentFile = new File(bridge.activity.getFilesDir(), "sw_update_component_file.bin");
        byte[] file = Files.readAllBytes(componentFile.toPath());
        // Flips the lowest bit of byte 7.
        file[7] ^= 1;
        // The CRC32 covers all but the last 4 bytes and is stored big-endian (ByteBuffer's
        // default) in those 4. For a 1000-byte file, bytes 0-995 are summed into bytes 996-999.
        CRC32 crc = new CRC32();
        crc.update(file, 0, file.length - 4);
        ByteBuffer.wrap(file).putInt(file.length - 4, (int) crc.getValue());
        Files.write(componentFile.toPath(), file);

        bridge.connectRfHead();
        bridge.exec("ServicePluginAsync", "pgap_startServices", "[]");
        bridge.await("SERVICE_STARTED");
        bridge.exec("ServicePluginAsync", "pgap_preInterrogate", "[]");
        bridge.await("UPDATE_FIRMWARE");
        assertTrue(bridge.answer(bridge.exec("ServicePluginAsync", "pgap_updateFirmware", "[]"))
                .contains("{\"status\":\"FIRMWARE_UPDATE_ERROR\",\"value\":7015}"));
    }
}
