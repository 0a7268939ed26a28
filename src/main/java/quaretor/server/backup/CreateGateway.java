/*
 * Builds a WIFIGateway backup model from one tbGatewayList row, copying its fields one to one and
 * adding the app MAC key that Infos stores for the gateway ID.
 */
package quaretor.server.backup;

import android.content.Context;

import com.melrato.quaretor.backup.model.WIFIGateway;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class CreateGateway {
    /**
     * Static, so each construction replaces the context shared by all instances.
     */
    private static Context mContext;

    public CreateGateway(Context mContext) {
        this.mContext = mContext;
    }

    public WIFIGateway makeGateway(Convert_collect.CollectList compare, int count, int requested_index) {
        WIFIGateway gateway = new WIFIGateway();
        String MAC_Key = "";
        try {
            // A failure while reading or converting the key is logged, and the key stays empty
            // instead of aborting the build.
            byte[] temp = Infos.singleton().getGatewayList_APP_MAC_Key(compare.tbGatewayList.get(count).GatewayID);
            MAC_Key = String_Byte.bytArrayToHex(temp);
        } catch (Exception e) {
            new LogException(e);
        }

        gateway.FID_MAC_Key = MAC_Key;
        gateway.code_version = compare.tbGatewayList.get(count).Code_Ver;
        gateway.plan_id = compare.tbGatewayList.get(count).PlainID;
        gateway.ssid = compare.tbGatewayList.get(count).SSID;
        gateway.enroll_token = compare.tbGatewayList.get(count).Token;
        gateway.firmware_version = compare.tbGatewayList.get(count).FW_Ver;
        gateway.roll = compare.tbGatewayList.get(count).GW_Rolling;
        gateway.seq = compare.tbGatewayList.get(count).GW_Seq;
        gateway.device_id = compare.tbGatewayList.get(count).GatewayID;
        gateway.mac_address = compare.tbGatewayList.get(count).MACID;
        gateway.model_name = compare.tbGatewayList.get(count).GatewayModel;
        gateway.name = compare.tbGatewayList.get(count).GatewayNM;
        // is_upgrading_firmware is true only when IsBlock is exactly "1"; null and every other
        // value give false.
        if (compare.tbGatewayList.get(count).IsBlock != null) {
            if (compare.tbGatewayList.get(count).IsBlock.equals("1"))
                gateway.is_upgrading_firmware = true;
            else
                gateway.is_upgrading_firmware = false;
        }else
            gateway.is_upgrading_firmware = false;

        return gateway;
    }
}
