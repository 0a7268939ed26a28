/*
 * Holder with public fields for a state string and gateway ID.
 */
package quaretor.wifi.gateway;

public class Gateway_RequestData {

	public String State;
	public String GatewayID;
}
