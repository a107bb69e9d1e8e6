/*
 * Holds one delivery address, set and read only through its accessors. Because it is Serializable,
 * a whole address can travel in an Intent extra.
 */
package com.privilin.breath.entities;

import java.io.Serializable;

/**
 * A delivery address of the user. Passed between screens as an Intent extra.
 */
public class AddressEntity implements Serializable {
	/**
	 * A fixed UID keeps older serialized instances readable after compatible field changes; a
	 * changed field type still breaks them.
	 */
	private static final long serialVersionUID = 1L;
	private String addressId;
	private String name;	//收货人
	private String phoneNo;
	private String province;
	private String detail;	//详细地址
	private String postcode;
	public String getAddressId() {
		return addressId;
	}
	public void setAddressId(String addressId) {
		this.addressId = addressId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhoneNo() {
		return phoneNo;
	}
	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public String getPostcode() {
		return postcode;
	}
	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}
}
