package com.teltatec.gte.adapter.idp;

import com.teltatec.gte.adapter.data.DeviceUserProfile;

/** 
 * @brief Saves user device to some storage location
 *
 */
public interface SaveDeviceProfileStrategy {
	/**
	 * Returns true on success; implementations report failure by returning false instead of
	 * throwing.
	 */
	boolean save(DeviceUserProfile userDeviceProfile);
}
