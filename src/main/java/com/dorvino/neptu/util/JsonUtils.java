/*
 * Serialises and deserialises objects with one shared Jackson ObjectMapper, turning failures into
 * logged errors and fallback values. The writers return empty bytes or an empty string on failure,
 * and the readers return null for empty input or any parse, mapping or I/O error. writeJsonFile
 * catches only Jackson processing errors and lets other I/O errors reach its caller.
 */
package com.dorvino.neptu.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

public final class JsonUtils {

	/**
	 * One instance serves every method, so readJsonFile's configuration change applies to all
	 * later calls.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	public final static byte[] toJsonBytes(Object object) {
		try {
			return mapper.writeValueAsBytes(object);
		} catch (JsonProcessingException e) {
			AppLogger.errorWithCause("Jsons", "serialize error: " + e.getMessage() + " " + e.toString(), e);
			e.printStackTrace();
		}
		return new byte[0];
	}

	public final static String toJsonString(Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			AppLogger.errorWithCause("Jsons", "serialize error: " + e.getMessage() + " " + e.toString(), e);
			e.printStackTrace();
		}
		return "";
	}

	public final static void writeJsonFile(File file, Object object) throws IOException {
		try {
			// Only JsonProcessingException is caught here. Other IOExceptions, such as from an
			// unwritable file, propagate.
			mapper.writeValue(file, object);
		} catch (JsonProcessingException e) {
			AppLogger.errorWithCause("Jsons", "serialize error: " + e.getMessage() + " " + e.toString(), e);
			e.printStackTrace();
		}
	}

	public final static <T> T fromJson(String jsonContent, Class<T> tclass) {
		// Null or empty content returns null before the mapper is touched.
		if (CommonUtils.isNullOrEmpty(jsonContent)) {
			return null;
		}
		try {
			return mapper.readValue(jsonContent, tclass);
		} catch (JsonMappingException e) {
			AppLogger.error("Jsons", e.getMessage() + " " + e.toString());
			e.printStackTrace();
		} catch (JsonParseException e) {
			AppLogger.errorWithCause("Jsons", "deserailize error: " + e.getMessage() + " " + e.toString(), e);
			e.printStackTrace();
		} catch (IOException e) {
			AppLogger.errorWithCause("Jsons", "deserailize error: " + e.getMessage() + " " + e.toString(), e);
			e.printStackTrace();
		}
		return null;
	}

	public final static <T> T readJsonFile(File file, Class<T> tclass) {
		try {
			// The feature is set on the shared mapper and stays on, so later fromJson calls also
			// accept raw control characters inside strings.
			mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true); // 允许一些json文件里带一个的非法控制符（比如 \t）
			return mapper.readValue(file, tclass);
		} catch (JsonMappingException e) {
			AppLogger.errorWithCause("Jsons", "deserailize error: " + e.getMessage() + " " + e.toString(), e);
			e.printStackTrace();
		} catch (JsonParseException e) {
			AppLogger.errorWithCause("Jsons", "deserailize error: " + e.getMessage() + " " + e.toString(), e);
			e.printStackTrace();
		} catch (IOException e) {
			AppLogger.errorWithCause("Jsons", "deserailize error: " + e.getMessage() + " " + e.toString(), e);
			e.printStackTrace();
		}
		// Missing or unreadable files also end here, returning null.
		return null;
	}

}
