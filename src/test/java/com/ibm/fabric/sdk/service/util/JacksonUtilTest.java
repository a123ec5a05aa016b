package com.ibm.fabric.sdk.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.ibm.fabric.sdk.service.entity.ErrorList;

public class JacksonUtilTest {

	@Test
	public void extractsTopLevelFieldsAsText() {
		String json = "{\"retCode\":\"00\",\"amount\":10,\"body\":{\"id\":\"a1\"}}";
		assertEquals("00", JacksonUtil.extractJsonValue(json, "retCode"));
		assertEquals("10", JacksonUtil.extractJsonValue(json, "amount"));
		assertEquals("{\"id\":\"a1\"}", JacksonUtil.extractJsonValue(json, "body"));
		assertNull(JacksonUtil.extractJsonValue(json, "id"));
		assertNull(JacksonUtil.extractJsonValue("not json", "id"));
	}

	@Test
	public void extractsAnErrorArrayIntoItsList() {
		ErrorList list = JacksonUtil.extractJsonArray(
				"{\"retCode\":\"11\",\"error\":[{\"code\":\"E1\",\"statement\":\"bad\"}]}", "error", ErrorList.class);
		assertEquals(1, list.getError().size());
		assertEquals("E1", list.getError().get(0).getCode());
		assertEquals("bad", list.getError().get(0).getStatement());
		assertNull(JacksonUtil.extractJsonArray("{\"retCode\":\"00\"}", "error", ErrorList.class));
	}
}
