package com.ixrovik.virtuoso.parser;

import com.alibaba.fastjson.JSONObject;

/**
 * Fills the caller's models (params, the models handed to the Connection with a request) from a
 * reply of the cloud. Returns false when the reply could not be read into them.
 */
public interface JsonParser {

	boolean parse(JSONObject json, Object[] params);
}
