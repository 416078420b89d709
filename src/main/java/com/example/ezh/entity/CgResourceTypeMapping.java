/*
 * Links a resource to its category and can travel in an Intent as Parcelable or Serializable. The
 * parcel is written and read field by field, so both sides must keep the same order.
 */
package com.example.ezh.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 资源与分类的对应，可放入 Intent（Parcelable）
 */
public class CgResourceTypeMapping implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private CgResource resource;

	private CgResourceType resourceType;

	public CgResource getResource() {
		return resource;
	}

	public CgResourceType getResourceType() {
		return resourceType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order: id, resource, type; createFromParcel reads back in exactly this order, so both
		// must change together.
		dest.writeString(id);
		dest.writeSerializable(resource);
		dest.writeSerializable(resourceType);
	}

	public static final Creator<CgResourceTypeMapping> CREATOR = new Creator<CgResourceTypeMapping>() {
		@Override
		public CgResourceTypeMapping createFromParcel(Parcel source) {
			CgResourceTypeMapping m = new CgResourceTypeMapping();
			m.id = source.readString();
			// readSerializable rebuilds the nested objects by Java serialization; a null written
			// earlier reads back as null.
			m.resource = (CgResource) source.readSerializable();
			m.resourceType = (CgResourceType) source.readSerializable();
			return m;
		}

		@Override
		public CgResourceTypeMapping[] newArray(int size) {
			return new CgResourceTypeMapping[size];
		}
	};
}
