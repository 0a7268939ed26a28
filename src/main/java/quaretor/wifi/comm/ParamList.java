/*
 * Holds lock model parameters, gateway models and Wi-Fi entries as plain groups of public lists,
 * one list per attribute, each created empty with its holder. Nothing here fills the lists or
 * keeps their lengths equal, so any matching of entries by index across lists depends on the code
 * that fills and reads them.
 */
package quaretor.wifi.comm;

import java.util.ArrayList;

/**
 * ParamList has no members of its own beyond its three static nested classes, so each of them can
 * be created without a ParamList instance.
 */
public class ParamList {
	/**
	 * Every field is its own ArrayList made per instance, so two Param_List objects never share a
	 * list, and clearing one list leaves the others as they are.
	 */
	public static class Param_List{
		public ArrayList<String> VersionID=new ArrayList<String>();
		public ArrayList<String> ModelID=new ArrayList<String>();
		public ArrayList<String> ModelNM=new ArrayList<String>();
		public ArrayList<String> FW_Ver=new ArrayList<String>();
		public ArrayList<String> Mfg_web=new ArrayList<String>();
		public ArrayList<String> ParamID=new ArrayList<String>();
		public ArrayList<String> Model_withFW=new ArrayList<String>();
		/**
		 * Numeric attributes are boxed Integer lists; unboxing a null element into an int throws
		 * NullPointerException.
		 */
		public ArrayList<Integer> code_min_digit=new ArrayList<Integer>();
		public ArrayList<Integer> code_max_digit=new ArrayList<Integer>();
		public ArrayList<Integer> code_min_length=new ArrayList<Integer>();
		public ArrayList<Integer> code_max_length=new ArrayList<Integer>();

		/**
		 * Package-private, unlike the other fields, so it is reachable only from quaretor.wifi.comm.
		 */
		ArrayList<byte[]> ParamNM=new ArrayList<byte[]>();
		/**
		 * Capability holds byte arrays by reference, so changing an array after adding it changes
		 * the stored entry.
		 */
		public ArrayList<byte[]> Capability=new ArrayList<byte[]>();
		/**
		 * Versions are strings; under String.compareTo "10" sorts before "9", so numeric order
		 * needs parsing first.
		 */
		public ArrayList<String> EndVer=new ArrayList<String>();//end version
		public ArrayList<String> StartVer=new ArrayList<String>();//start version

		/**
		 * The yes/no attributes from here on are held as strings rather than booleans, so they
		 * must be compared with equals, not ==.
		 */
		public ArrayList<String> IsWifi=new ArrayList<String>();
		public ArrayList<String> IsGateWay=new ArrayList<String>();
		public ArrayList<String> IsMany_GateWay=new ArrayList<String>();
		public ArrayList<String> IsCode=new ArrayList<String>();
		public ArrayList<String> IsNFC_Card=new ArrayList<String>();
		public ArrayList<String> IsNFC_Phone=new ArrayList<String>();
		public ArrayList<String> IsAutoUnlock=new ArrayList<String>();
		public ArrayList<String> IsBLE=new ArrayList<String>();
		public ArrayList<String> IsNetCode=new ArrayList<String>();
		public ArrayList<String> IsVariCode=new ArrayList<String>();
		public ArrayList<String> netcode_type=new ArrayList<String>();
		public ArrayList<String> IsBLE_dual_antenna=new ArrayList<String>();
		public ArrayList<String> Is_BLE_manual_locking=new ArrayList<String>();
		public ArrayList<String> Is_remote_instant_unlocking=new ArrayList<String>();
		public ArrayList<String> Is_remote_instant_locking=new ArrayList<String>();
		public ArrayList<String> Is_remote_schedule_unlocking=new ArrayList<String>();
		public ArrayList<String> auto_locking_type=new ArrayList<String>();
		public ArrayList<Integer> auto_locking_delay_min=new ArrayList<Integer>();
		public ArrayList<Integer> auto_locking_delay_max=new ArrayList<Integer>();
		public ArrayList<Integer> auto_locking_delay_default=new ArrayList<Integer>();
		public ArrayList<Integer> temp_locking_delay_min=new ArrayList<Integer>();
		public ArrayList<Integer> temp_locking_delay_max=new ArrayList<Integer>();
		public ArrayList<Integer> temp_locking_delay_default=new ArrayList<Integer>();
		public ArrayList<String> Is_emergency_open=new ArrayList<String>();
		public ArrayList<String> Is_locking_status_led=new ArrayList<String>();
		public ArrayList<String> keypad_illumination=new ArrayList<String>();
		public ArrayList<String> Is_lock_down=new ArrayList<String>();
		public ArrayList<String> Access_Right =new ArrayList<String>();
		public ArrayList<String> Is_disable_guest=new ArrayList<String>();
		public ArrayList<String> Is_locate_autoUnlock=new ArrayList<String>();
		public ArrayList<String> manufacturer_code_name=new ArrayList<String>();
		public ArrayList<String> manufacturer_name=new ArrayList<String>();
		public ArrayList<String> netcode_prefix=new ArrayList<String>();
		/**
		 * Gateway_List has its own max_lock_count; the two lists are independent of each other.
		 */
		public ArrayList<Integer> max_lock_count=new ArrayList<Integer>();

		public ArrayList<String> ar_update_with_restore =new ArrayList<String>();
		public ArrayList<String> channel_mode_type=new ArrayList<String>();
		public ArrayList<String> power_reset_before_fwupg=new ArrayList<String>();
		public ArrayList<String> netcode_block_previous=new ArrayList<String>();
		public ArrayList<String> netcode_grace_period=new ArrayList<String>();
		public ArrayList<String> rem_sensors=new ArrayList<String>();
		public ArrayList<String> netcode_version=new ArrayList<String>();

		public ArrayList<String> leashed=new ArrayList<String>();
		public ArrayList<Integer> max_phone_clients_for_leashed_state=new ArrayList<Integer>();

		public ArrayList<Integer> max_phone_clients=new ArrayList<Integer>();
		public ArrayList<Integer> netcode_length=new ArrayList<Integer>();
		public ArrayList<String> popup_for_adding_more_than_50_cards=new ArrayList<String>();
		public ArrayList<String> netcode_schedule=new ArrayList<String>();
		public ArrayList<String> double_auth=new ArrayList<String>();

		public ArrayList<String> ar_without_one_time=new ArrayList<String>();
		public ArrayList<String> is_terminated=new ArrayList<String>();

	}
	/**
	 * Gateway_List follows the same pattern for gateway models, with max_lock_count as its only
	 * Integer list.
	 */
	public static class Gateway_List{
		public ArrayList<String> model_name=new ArrayList<String>();
		public ArrayList<String> version=new ArrayList<String>();
		public ArrayList<String> description=new ArrayList<String>();
		public ArrayList<String> is_1_to_many=new ArrayList<String>();
		public ArrayList<Integer> max_lock_count=new ArrayList<Integer>();
		public ArrayList<String> model_version=new ArrayList<String>();
	}
	/**
	 * Enable is a string like SSID and PassWord, and nothing here ties the three lists together.
	 */
	public static class Wifi_List{
		public  ArrayList<String> Enable=new ArrayList<String>();
		public  ArrayList<String> SSID=new ArrayList<String>();
		public  ArrayList<String> PassWord=new ArrayList<String>();	
	}
}
