package com.adventnet.sym.adsm.common.server.layout.component;

import org.json.JSONObject;

/**
 * A photo uploaded for the object: the stored upload (FcPhotoFileUploadVals UNIQUE_ID) and the
 * attribute it goes to (thumbnailPhoto, jpegPhoto).
 */
public class FcPhotoFileUpload extends Component {

	private Long uniqueId = null;
	private String photoAttribute = "thumbnailPhoto";

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		uniqueId = fcComponentJsonObject.has("uniqueId") && !fcComponentJsonObject.isNull("uniqueId") ? fcComponentJsonObject.getLong("uniqueId") : null;
		photoAttribute = fcComponentJsonObject.optString("photoAttribute", photoAttribute);
	}

	@Override
	public JSONObject serializeToJSONObject() {
		return new JSONObject().put("uniqueId", uniqueId == null ? JSONObject.NULL : uniqueId).put("photoAttribute", photoAttribute);
	}

	@Override
	public boolean hasEmptyValue() {
		return uniqueId == null;
	}

	public String getPhotoAttribute() {
		return photoAttribute;
	}
}
