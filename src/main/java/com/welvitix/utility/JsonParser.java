package com.welvitix.utility;

import com.welvitix.interapp.InterAppDeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class builds and parses JSON strings.
 */
public class JsonParser {
	
	private InterAppUtility logger = new InterAppUtility(JsonParser.class.getName());
	
	/**
	 * Generate a JSON string representation of the object containing the Device Information.
	 * @param deviceInfo - InterApp Device info object; also supplies organization, username, password and UUID.
	 * @return Json - JSON Device Login String
	 * @throws Exception if deviceInfo is null.
	 */
	public String GenerateDeviceLoginJSON(InterAppDeviceInfo deviceInfo) throws Exception {
		// Only this overload checks deviceInfo; the five-argument one dereferences it directly.
		if (deviceInfo == null )
			throw new Exception("Device info parameter cannot be null.");
		// The login fields are taken from deviceInfo itself.
		return GenerateDeviceLoginJSON(deviceInfo, deviceInfo.organization, deviceInfo.username, deviceInfo.password, deviceInfo.getUuid());
	}
	
	/**
	 * Generate a JSON string representation of the object containing the Device Information.
	 * @param deviceInfo - device info object serialized under "DeviceInfo".
	 * @return Json, or null on a JSON error
	 */
	public String GenerateDeviceLoginJSON(InterAppDeviceInfo deviceInfo, String organization, String username, String password, String uuid) {
		JSONObject request = new JSONObject();
		JSONObject deviceAccount = new JSONObject(); 
		try {
			// The inner object is attached before it is filled; the outer object holds the
			// reference, so the later puts still appear in the output.
			request.put("DeviceAccount", deviceAccount);
			// A null value removes the key, so null fields are left out of the JSON rather than
			// written as null.
			deviceAccount.put("organization", organization);
			deviceAccount.put("username", username);
			deviceAccount.put("password", password);
			deviceAccount.put("UUID", uuid);//Device UUID
			// deviceInfo must not be null here.
			deviceAccount.put("DeviceInfo", deviceInfo.getJsonObject());
		} catch (JSONException e) {
			logger.d("InterAppJsonParser Utility", e.getMessage());
			return null;
		}
		// Example shape:
		// {"DeviceAccount":{"organization":..,"username":..,"password":..,"UUID":..,"DeviceInfo":{..}}}.
		// Key order is not guaranteed.
		return request.toString();
	}
	
	/**
	 * Same shape as the device login, but nested under "AutoLogin" and carrying "userid" instead
	 * of "UUID".
	 */
	public String GenerateIdentifiedLoginJSON(InterAppDeviceInfo deviceInfo, String organization, String username, String password, String userId) {
		JSONObject request = new JSONObject();
		JSONObject autoLogin = new JSONObject(); 
		try {
			request.put("AutoLogin", autoLogin);
			autoLogin.put("organization", organization);
			autoLogin.put("username", username);
			autoLogin.put("password", password);
			autoLogin.put("userid", userId);
			autoLogin.put("DeviceInfo", deviceInfo.getJsonObject());
		} catch (JSONException e) {
			logger.d("InterAppJsonParser Utility", e.getMessage());
			return null;
		}
		return request.toString();
	}
	
	/**
	 * Simple error handler to parse JsonObject string and parse and return a message
	 * from the object passed to the function.
	 * 
	 * @param json - full JSON object, not just error message.
	 * @param jsonParse - first target value in JSON Object to access key/value pair for.
	 * @param jsonErrorMessage - key of the message inside the target object.
	 * @return errorMsg - Value associated with the message key, or null.
	 */
	public static String getStringFromJSON(String json, String jsonParse, String jsonErrorMessage) {
		InterAppUtility logger = new InterAppUtility(JsonParser.class.getName());
		String errorMsg = null;
		try {
			// Reads json[jsonParse][jsonErrorMessage]. Example: {"E":{"M":"x"}} with "E","M" gives
			// "x". Unparsable text, missing keys or a non-object level all return null.
			JSONObject jsonObject = new JSONObject(json);
			JSONObject jObj2 = jsonObject.getJSONObject(jsonParse);
			// getString also coerces non-string values; a number 5 comes back as "5".
			errorMsg = jObj2.getString(jsonErrorMessage);
		} catch (JSONException e) {
			logger.e("InterAppJsonParser Utility", e.getMessage());
		} catch (NullPointerException npe) {
			logger.e("InterAppJsonParser Utility", "Error Response was not an APIResposne [NullPointerException]");
		}
		return errorMsg;
	}
	
	/**
	 * Will return the JSON value as a string from the path parameters.
	 * @param jsonObject
	 * @param jsonParse
	 * @param jsonParse2
	 * @param jsonErrorMessage
	 * @return the value, or null if it could not be read.
	 */
	public static String getStringFromJSONSubTarget(JSONObject jsonObject, String jsonParse, String jsonParse2, String jsonErrorMessage) {
		InterAppUtility logger = new InterAppUtility(JsonParser.class.getName());
		String errorMsg = null;
		try {
			// This is a three-level path. A null jsonObject is caught and also yields null.
			JSONObject jObj2 = jsonObject.getJSONObject(jsonParse).getJSONObject(jsonParse2);
			errorMsg = jObj2.getString(jsonErrorMessage);
		} catch (JSONException e) {
			logger.e("InterAppJsonParser Utility", e.getMessage());
		} catch (NullPointerException npe) {
			logger.e("InterAppJsonParser Utility", "Error Response was not an APIResposne [NullPointerException]");
		}
		return errorMsg;
	}
	
}
